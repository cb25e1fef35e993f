package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PoolCanvas extends Canvas implements Runnable {
    public static Pool3 midlet;
    public static int keyState;
    public static boolean enabled;
    private static Image image;
    public static Random random;
    public static int state;
    private static short[] tableData;
    public static boolean previewing = false;
    private static short[] cueData;
    private static int[] cushionLines;
    private static byte cushionCount;
    private static int hitDistance;
    private static int hitX;
    private static int hitY;
    private static int tiedSegment;
    private static byte cushionSelect = 0;
    private static int tableSpan = 0;
    private static boolean shotActive = false;
    private static boolean jumpStarted;
    private static int shotTimer = 5;
    private static int firstHitBall;
    private static int shotTicks;
    private static int firstPocketed;
    public static int shotType = 2;
    public static int powerLevel;
    public static int levelIndex;
    private static int aimAngle;
    private static int spinX;
    private static int spinY;
    private static int curveFlag;
    private static int jumpFlag;
    public static int score;
    public static int tableLayout = -1;
    public static int round;
    private static int hitBall;
    public static int gameMode = 0;
    private static byte[] levelData;
    public static boolean needsRedraw;
    private static int inputActive;
    private static int pendingInput;
    private static int aimStep;
    private static int snapDirection;
    private static boolean angleToggle;
    private static int[][] balls;
    private static int deflectX;
    private static int deflectY;
    private static int[][] cameraLayout;
    private static int dirtyFlags;
    private static int[] pathPoints;
    private static int pathPointCount;

    private static void updateAim() {
        inputActive = pendingInput;
        if (snapDirection > 0) {
            aimAngle -= 512;
            // Angles run from 0 to 4095 and wrap through the mask, so 512 is an eighth of a turn.
            aimAngle &= 4095;
            snapDirection = 0;
            // A redraw is only requested while input is active.
            if (inputActive != 0) {
                needsRedraw = true;
            }
        } else if (snapDirection < 0) {
            aimAngle += 512;
            aimAngle &= 4095;
            snapDirection = 0;
            if (inputActive != 0) {
                needsRedraw = true;
            }
        }
        // Bit 1 turns one way and takes priority over bit 2.
        if ((keyState & 1) != 0) {
            if (!angleToggle) {
                // Holding a key moves the angle per tick by 1, 0, 2, 4 and so on, capped at 128.
                if (aimStep < 128) {
                    if (aimStep == 0) {
                        aimStep = 1;
                    } else {
                        aimStep *= 2;
                    }
                }

                if (aimStep != 0) {
                    aimAngle += aimStep;
                    aimAngle &= 4095;
                    if (aimStep == 1) {
                        // The tick after the first one-unit step is skipped, so a one-tick press
                        // moves exactly one unit.
                        angleToggle = true;
                    }
                }
            } else {
                angleToggle = false;
            }

            if (inputActive != 0) {
                needsRedraw = true;
            }
        } else if ((keyState & 2) != 0) {
            if (!angleToggle) {
                if (aimStep < 128) {
                    if (aimStep == 0) {
                        aimStep = 1;
                    } else {
                        aimStep *= 2;
                    }
                }

                if (aimStep != 0) {
                    aimAngle -= aimStep;
                    aimAngle &= 4095;
                    if (aimStep == 1) {
                        angleToggle = true;
                    }
                }
            } else {
                angleToggle = false;
            }

            if (inputActive != 0) {
                needsRedraw = true;
            }
        } else {
            aimStep = 0;
            angleToggle = false;
        }

    }

    // Each level entry holds 7 bytes: angle (hundreds, units), power, spin x, spin y, jump flag, curve flag.
    private static void loadLevel() {
        int l = levelIndex * 7;
        // Example: bytes 12 and 34 give angle 1234. Bytes are signed, so each stored part is at
        // most 127.
        aimAngle = levelData[l] * 100 + levelData[l + 1];
        powerLevel = levelData[l + 2];
        spinX = levelData[l + 3];
        spinY = levelData[l + 4];
        jumpFlag = levelData[l + 5];
        curveFlag = levelData[l + 6];
    }

    private static void layoutCameras() {
        int l = 0;
        int t = 0;
        int sx = 0;
        int sy = 0;
        int p = 1;

        // Skip the records of the preceding tables to reach the selected one.
        for (int b = 0; b < cushionSelect; ++b) {
            // Each table record starts with a count followed by that many groups of five shorts. p
            // always points just past the count.
            p += 1 + tableData[p - 1] * 5;
        }

        // The four shorts at p are left, top, width and height, with the top values shifted by
        // -100.
        int l2 = tableData[p + 0];
        int l1 = tableData[p + 0] + tableData[p + 2];
        int t1 = tableData[p + 1] - 100;
        int t0 = tableData[p + 1] + tableData[p + 3] - 100;
        // The span is the larger of width and height; 300 by 200 gives 300.
        tableSpan = t0 - t1;
        if (l1 - l2 > tableSpan) {
            tableSpan = l1 - l2;
        }

        int px = l2 + (l1 - l2 >> 1);
        int py = t1 + (t0 - t1 >> 1);

        int b;
        for (b = 0; b <= 8; ++b) {
            cameraLayout[b][2] = px;
            cameraLayout[b][3] = py;
        }

        // tableSpan << 14 equals tableSpan * 16384, so a span of 300 gives 4915200. Layouts 0 to 3
        // then offset cameras 7 and 8 and set their depth from this value.
        cameraLayout[0][4] = tableSpan << 14;
        switch (tableLayout) {
            case 0:
                cameraLayout[7][4] = (tableSpan << 14) - 2293760;
                cameraLayout[7][3] = py - 100;
                cameraLayout[8][4] = (tableSpan << 14) - 2293760;
                cameraLayout[8][3] = py + 100;
                break;
            case 1:
                cameraLayout[7][4] = tableSpan << 14;
                cameraLayout[7][2] = px + 50;
                cameraLayout[7][3] = py - 100;
                cameraLayout[8][4] = (tableSpan << 14) + 327680;
                cameraLayout[8][3] = py + 100;
                cameraLayout[0][4] += 1638400;
                break;
            case 2:
                cameraLayout[7][4] = (tableSpan << 14) - 1638400;
                cameraLayout[7][2] = px - 50;
                cameraLayout[7][3] = py - 100;
                cameraLayout[8][4] = (tableSpan << 14) - 2621440;
                cameraLayout[8][2] = px + 50;
                cameraLayout[8][3] = py + 150;
                break;
            case 3:
                cameraLayout[7][4] = (tableSpan << 14) - 819200;
                cameraLayout[7][2] = px + 20;
                cameraLayout[7][3] = py - 100;
                cameraLayout[8][4] = (tableSpan << 14) - 819200;
                cameraLayout[8][2] = px + 20;
                cameraLayout[8][3] = py + 100;
        }

    }

    private static void setupBall(int angle, int shot, boolean reset) {
        if (reset) {
            if (jumpFlag != 0) {
                // Example: power 60 with shot 0 gives (20 + 2 * 5) << 16 = 30 << 16 here, and
                // power drops by 2 * 15 to 30. With shot 2, power is unchanged and this is 20 <<
                // 16.
                balls[0][5] = (powerLevel / 3 + (2 - shot) * (powerLevel / 12)) << 16;
                powerLevel -= (2 - shot) * (powerLevel / 4);
                shotTimer = 5;
                cameraLayout[5][1] = aimAngle;
                shotTicks = 0;
                firstPocketed = -1;
                firstHitBall = -1;
                jumpStarted = true;
            } else {
                shotActive = false;
            }
        }

        int pp = powerLevel;
        int t = spinY;
        if (t != 0) {
            // Vertical spin is scaled before the curve reduction, so it uses the full power; spinY
            // 1 at power 62 gives 4.
            t = 4 * t * pp / 62;
        }

        if (curveFlag != 0) {
            // Curve cuts the power to 30/62 of itself, e.g. 62 to 30, which affects the velocity
            // and side spin below.
            pp = 30 * pp / 62;
        }

        balls[0][14] = spinX * pp * 64 / 35;
        balls[0][15] = t * pp * 64 / 35;
        balls[0][16] = curveFlag;
        balls[0][9] = lookupSine(angle);
        balls[0][10] = lookupCosine(angle);
        balls[0][3] = pp * balls[0][9];
        balls[0][4] = pp * balls[0][10];
        balls[0][22] = 1;
    }

    // Simulates the cue ball up to the given length and draws its path, plus the direction of the first ball hit.
    private static void drawTrajectory(Graphics g, int maxLength) {
        int color = 16777215;
        int sx = balls[0][0];
        int sy = balls[0][1];
        previewing = true;
        hitBall = -1;
        // With reset false, power, timers and shot flags stay untouched; only the cue ball's spin
        // and velocity are set for the preview.
        setupBall(-aimAngle & 4095, shotType, false);
        int px = sx;
        int py = sy;

        while ((balls[0][3] != 0 || balls[0][4] != 0) && maxLength > 0) {
            int odx = balls[0][0];
            int ody = balls[0][1];
            simulateBalls();
            // Movement is counted in whole units. A step shorter than one unit costs nothing, so
            // the loop then ends only when the velocity reaches zero.
            maxLength -= ResourceLoader.isqrt((balls[0][0] - odx >> 16) * (balls[0][0] - odx >> 16)
                    + (balls[0][1] - ody >> 16) * (balls[0][1] - ody >> 16));
            // With curve on, the path bends, so a segment is drawn every step; otherwise one is
            // drawn only at a hit or when the budget runs out.
            if (hitBall != -1 || maxLength <= 0 || curveFlag != 0) {
                drawProjectedLine(g, px, py, balls[0][0], balls[0][1], color, true, false);
                px = balls[0][0];
                py = balls[0][1];
                // -2 only forces a break in the line and is cleared afterwards.
                if (hitBall == -2) {
                    hitBall = -1;
                }
            }

            if (hitBall > -1) {
                // A struck ball whose field 17 is 100 gets no deflection line.
                if (balls[hitBall][17] == 100) {
                    maxLength = 0;
                    continue;
                }
                color = 0;
                int bx = balls[hitBall][0];
                int by = balls[hitBall][1];
                drawProjectedLine(g, bx, by, bx + 24 * deflectX, by + 24 * deflectY, 0, true, false);
                maxLength = 0;
            }
        }

        balls[0][0] = sx;
        balls[0][1] = sy;
        balls[0][2] = 0;
        previewing = false;
    }

    // Builds the aiming guide: the start point and every cushion bounce up to the given length.
    private static void computePath(int angle, int maxDist) {
        pathPointCount = 0;
        int px = balls[0][0];
        int py = balls[0][1];
        int vx = lookupSine(-angle);
        int vy = lookupCosine(-angle);
        int remaining = maxDist;
        pathPoints[0] = px;
        pathPoints[1] = py;
        int n = 2;

        while (remaining > 0) {
            int ex = px + vx * remaining;
            int ey = py + vy * remaining;
            boolean hit = false;
            int idx;
            if ((idx = traceSegment(px, py, ex, ey, vx, vy, -1, false)) != -1) {
                long nx = cushionLines[idx + 2];
                long ny = cushionLines[idx + 3];
                // Shifting by 15 instead of 16 doubles the dot product. For a normal of length
                // 65536, the next two lines then give v - 2(v·n)n, a mirror reflection off the
                // cushion.
                long dot = vx * nx + vy * ny >> 15;
                vx = (int) ((long) vx - (nx * dot >> 16));
                vy = (int) ((long) vy - (ny * dot >> 16));
                px = hitX;
                py = hitY;
                // When two segments are hit at the same distance, such as at a corner, the
                // direction is mirrored off the second one as well.
                if (tiedSegment != -1) {
                    nx = cushionLines[tiedSegment + 2];
                    ny = cushionLines[tiedSegment + 3];
                    dot = vx * nx + vy * ny >> 15;
                    vx = (int) ((long) vx - (nx * dot >> 16));
                    vy = (int) ((long) vy - (ny * dot >> 16));
                }

                remaining -= hitDistance;
                pathPoints[n + 0] = px;
                pathPoints[n + 1] = py;
                n += 2;
                hit = true;
            }

            // Without a hit the path ends at the full remaining length and the budget is spent.
            if (!hit) {
                pathPoints[n + 0] = ex;
                pathPoints[n + 1] = ey;
                n += 2;
                remaining = 0;
            }
        }

        // Points are stored as x, y pairs, so the count is half the used array length.
        pathPointCount = n >> 1;
        dirtyFlags |= 2;
    }

    // Returns the index of the nearest cushion segment crossed by the move from (x1, y1) to (x2, y2),
    // or -1; a segment only counts when the direction (vx, vy) runs against its normal.
    private static int traceSegment(int x1, int y1, int x2, int y2, int vx, int vy, int onlyIndex, boolean lineMode) {
        int bestDist = Integer.MAX_VALUE;
        int bestIndex = -1;
        tiedSegment = -1;

        // cueData holds four shorts per segment (start x, y, end x, y) in whole units.
        // cushionLines holds slope, intercept, normal x and normal y at the same index, so
        // onlyIndex, when not -1, must be a multiple of 4.
        for (int i = 0; i < cushionCount << 2; i += 4) {
            if (onlyIndex == -1 || onlyIndex != -1 && i == onlyIndex) {
                int sx = cueData[i + 0] << 16;
                int sy = cueData[i + 1] << 16;
                int ex = cueData[i + 2] << 16;
                int ey = cueData[i + 3] << 16;
                // A horizontal segment is skipped when the move has no vertical motion or heads
                // away from its y line. The vertical case below does the same along x.
                if (sy == ey && (y1 == y2 || y1 > sy && y2 > y1 || y1 < sy && y2 < y1)) {
                    continue;
                }

                long slope;
                long intercept;
                long ix;
                long iy;
                if (sx == ex) {
                    if (x1 == x2 || x1 > sx && x2 > x1 || x1 < sx && x2 < x1) {
                        continue;
                    }
                    slope = (int) (((long) y2 - y1 << 16) / (x2 - x1));
                    intercept = y1 - (slope * x1 >> 16);
                    ix = sx;
                    iy = (slope * ix >> 16) + intercept;
                } else if (x1 == x2) {
                    ix = x1;
                    // Vertical move: y comes from the segment's stored slope and intercept, and
                    // the intercept is held in whole units.
                    iy = (cushionLines[i] * ix >> 16) + (cushionLines[i + 1] << 16);
                } else {
                    slope = ((long) y2 - y1 << 16) / (x2 - x1);
                    intercept = y1 - (slope * x1 >> 16);
                    // Parallel lines never meet.
                    if (slope - cushionLines[i] == 0L) {
                        continue;
                    }

                    ix = ((cushionLines[i + 1] << 16) - intercept << 16) / (slope - cushionLines[i]);
                    // On a horizontal segment y is taken exactly, not through the rounded slope.
                    if (sy == ey) {
                        iy = sy;
                    } else {
                        iy = (slope * ix >> 16) + intercept;
                    }
                }

                // The hit must lie ahead of the start in the direction of travel.
                if ((x2 <= x1 || ix >= x1) && (x2 >= x1 || ix <= x1) && (y2 <= y1 || iy >= y1) && (y2 >= y1 || iy <= y1)) {
                    // In line mode the segment and the move are treated as unbounded lines, and
                    // only the check above applies.
                    if (!lineMode) {
                        int k;
                        int dx;
                        k = sx;
                        dx = ex;
                        if (sx > ex) {
                            k = ex;
                            dx = sx;
                        }

                        // An axis with zero extent is not range-checked.
                        if (k != dx && (ix < k || ix > dx)) {
                            continue;
                        }

                        k = sy;
                        dx = ey;
                        if (sy > ey) {
                            k = ey;
                            dx = sy;
                        }

                        if (k != dx && (iy < k || iy > dx)) {
                            continue;
                        }

                        k = x1;
                        dx = x2;
                        if (x1 > x2) {
                            k = x2;
                            dx = x1;
                        }

                        if (k != dx && (ix < k || ix > dx)) {
                            continue;
                        }

                        k = y1;
                        dx = y2;
                        if (y1 > y2) {
                            k = y2;
                            dx = y1;
                        }

                        if (k != dx && (iy < k || iy > dx)) {
                            continue;
                        }
                    }

                    // Only segments whose normal has a positive dot product with (vx, vy) count.
                    // After a reflection that product turns negative, so the segment just hit is
                    // not picked again.
                    if ((long) vx * cushionLines[i + 2] + (long) vy * cushionLines[i + 3] >> 16 > 0L) {
                        // Offsets are cut to whole units before squaring, so the distance is an
                        // integer in whole units.
                        int dist = ResourceLoader.isqrt((int) ((ix - x1 >> 16) * (ix - x1 >> 16) + (iy - y1 >> 16) * (iy - y1 >> 16)));
                        if (dist < bestDist) {
                            bestDist = dist;
                            bestIndex = i;
                            hitX = (int) ix;
                            hitY = (int) iy;
                            tiedSegment = -1;
                        } else if (dist == bestDist) {
                            tiedSegment = i;
                        }
                    }
                }
            }
        }

        hitDistance = bestDist;
        return bestIndex;
    }
}
