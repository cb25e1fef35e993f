package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the pool table on a fixed 240 x 320 screen: a cached 3D background, balls sorted by depth,
 * aim and trajectory overlays, and the HUD. All state is static.
 */
public final class PoolCanvas extends Canvas implements Runnable {

    public int state = 0;
    public static int countdown;
    public static int level;
    public static Random random;
    public static Pool3 pool;
    private static byte[] keyActions;
    private static Image tableImage;
    private static Image backBuffer;
    private static Graphics backGraphics;
    public static int frameCount2;
    private static int[][] balls;
    private static short[][] frameData;
    private static int currentFrame;
    private static int ballAimed;
    private static int bestCushion;
    private static int bestTargetX;
    private static int bestTargetY;
    private static int cueOffset;
    private static int cueMode;
    private static short[] ballCoords;
    private static int aimX;
    private static int aimY;
    private static int aimPower = 0;
    private static Image[] ballImages;
    public static int gameMode;
    public static int matchType;
    public static int difficulty;
    public static int currentKey;
    public static int difficulty2 = 2;
    public static int power;
    public static int currentPlayer;
    private static int[] aimSelection = {0, 0};
    private static int aimAngle3;
    public static int colorIndex;
    public static byte[][] attemptCounts;
    public static boolean needsRedraw;
    private static int camAngle;
    private static int camPan;
    private static int camZoom;
    private static int aimReady;
    private static int camX;
    private static int camY;
    private static int[] angleTable;
    private static int bonusFlag;
    private static int assistFlag;
    private static int ballsLeft;
    private static boolean highlightActive;
    private static int highlightIndex;
    private static int[] projected;
    private static int animStep = 5;
    private static boolean aiming = false;
    private static byte[] ballBytes;
    private static Image shadowImage;
    private static byte[] shadowClip;
    private static byte[] hudClip;
    private static byte[] arrowClip;
    private static Image arrowImage2;
    private static Image nineBallsImage;
    private static Image hudImage;
    private static Image backImage;
    private static int[] ballColors;
    private static int[] pathPoints;
    private static int pathPointCount;
    private static boolean cameraFollow;
    private static int hintMode;

    /**
     * Layers go background, highlight marker, balls, cushion tops, hint, aim guide, HUD, so each
     * later layer paints over the earlier ones.
     */
    private static void drawFrame(Graphics g) {
        GameState.screenType = 1;
        g.setClip(0, 0, 240, 320);
        if (cameraFollow) {
            // While the camera follows, the cached background goes stale every frame, so it is
            // rebuilt.
            needsRedraw = true;
        }
        drawBackground(g);

        byte[] sparkle = {
                0, 0, 36, 0,
                27, 10, 49, 32,
                32, 49, 10, 27,
                0, 36, 0, 0
        };

        if (highlightActive && highlightIndex != -1) {
            g.setClip(0, 0, 240, 320);
            int bx = ballCoords[highlightIndex * 2] << 16;
            int by = ballCoords[highlightIndex * 2 + 1] << 16;
            int s1 = (bx > 0) ? -1 : 1;
            int s2 = (by > 0) ? -1 : 1;

            // marker drawn from the highlighted point towards the table centre
            for (int i = 0; i < 7; i++) {
                drawProjectedLine(g,
                        bx + s1 * (sparkle[i * 2] << 16) + s1 * 10 * 65536,
                        by + s2 * (sparkle[i * 2 + 1] << 16) + s2 * 10 * 65536,
                        bx + s1 * (sparkle[i * 2 + 2] << 16) + s1 * 10 * 65536,
                        by + s2 * (sparkle[i * 2 + 3] << 16) + s2 * 10 * 65536,
                        0xffffff, true, false);
            }
        }
        drawBalls(g);

        if (aimReady != 0) {
            // drawBalls leaves the clip on the last sprite, so the full screen is restored before
            // each overlay.
            g.setClip(0, 0, 240, 320);
            drawCushionTops2(g, camAngle, camPan, camX, camY);
        }

        if (hintMode != 0 && cameraFollow) {
            g.setClip(0, 0, 240, 320);
            drawHint(g, camAngle, camPan, camX, camY, true);
        }

        // animStep advances once per frame only in state 12, cycling 5, 4, 3, 2, 1 and back to 5.
        if (aiming && currentKey == 12) {
            animStep--;
            if (animStep == 0) {
                animStep = 5;
            }
        }

        if ((currentKey == 3 ||
                currentKey == 38 || currentKey == 39 || currentKey == 7 ||
                currentKey == 8 || currentKey == 42 || currentKey == 43 ||
                currentKey == 10 || currentKey == 40 || currentKey == 4 ||
                currentKey == 5) && aimPower == 0) {
            // Drawn only while aimPower is zero, with the eye not pushed forward along the view.
            drawAimGuide(g, aimAngle3);
        }
        drawHud(g, 1);
        paintScreen(g);
    }

    private static void drawBackground(Graphics g) {
        // In this state the scene goes straight to the screen. The cached buffer keeps its old
        // content and needsRedraw is left unchanged.
        if (aimReady != 0 && currentKey == 3) {
            draw3DRoom2(g, camAngle, camPan, camX, camY);
            draw3DModel2(g, camAngle, camPan, camX, camY);
            return;
        }
        // backBuffer caches the room and table. They are rendered again only when needsRedraw is
        // set or the camera follows.
        if (needsRedraw) {
            needsRedraw = false;
            draw3DRoom2(backGraphics, camAngle, camPan, camX, camY);
            draw3DModel2(backGraphics, camAngle, camPan, camX, camY);
        } else if (cameraFollow) {
            draw3DModel2(backGraphics, camAngle, camPan, camX, camY);
        }
        // Anchor 20 is TOP | LEFT.
        g.drawImage(backBuffer, 0, 0, 20);
    }

    private static void drawProjectedLine(Graphics g, int wx1, int wy1, int wx2, int wy2, int color, boolean drawLine, boolean drawDot) {
        int clipMask = 0;
        int camCos = (lookupCosine(camAngle) >> 1) >> 7;
        int camSin = (lookupSine(camAngle) >> 1) >> 7;
        int pitchCos = lookupCosine(camPan) >> 2;
        int pitchSin = lookupSine(camPan) >> 2;

        // eye position moved along the view direction by aimPower
        int offX = (aimPower * (lookupSine(camPan + 1024) >> 2) >> 14);
        int offY = (aimPower * (lookupCosine(camPan + 1024) >> 2) >> 14);

        // World coordinates are 16.16 fixed point; adding 32768 before the shift rounds to the
        // nearest unit.
        int dx = ((wx1 + 32768) >> 16) - (camX + offX);
        int dy = ((wy1 + 32768) >> 16) - (camY + offY);

        int z = (dx * pitchCos - dy * pitchSin) >> 8;
        int cx = (z * camCos + camZoom) >> 7;
        int cy = (dx * pitchSin + dy * pitchCos) >> 7;
        int cz = (z * camSin) >> 7;

        projected[2] = cx;
        projected[0] = cy;
        projected[1] = cz;
        // point lies behind the near plane
        if (projected[2] <= 4096) {
            clipMask = 1;
        }

        dx = ((wx2 + 32768) >> 16) - (camX + offX);
        dy = ((wy2 + 32768) >> 16) - (camY + offY);

        z = (dx * pitchCos - dy * pitchSin) >> 8;
        cx = (z * camCos + camZoom) >> 7;
        cy = (dx * pitchSin + dy * pitchCos) >> 7;
        cz = (z * camSin) >> 7;

        projected[5] = cx;
        projected[3] = cy;
        projected[4] = cz;
        if (projected[5] <= 4096) {
            clipMask |= 2;
        }

        int x2 = dx;
        int y2 = dy;
        g.setColor(color);
        // Bit 1 marks the first end and bit 2 the second end behind the plane. Mask 3 draws no
        // line.
        switch (clipMask) {
            case 0 -> {
                // The screen centre is (120, 160) with a focal length of 240 pixels.
                int x1 = (projected[0] * 240 / projected[2]) + 120;
                int y1 = (projected[1] * 240 / projected[2]) + 160;
                x2 = (projected[3] * 240 / projected[5]) + 120;
                y2 = (projected[4] * 240 / projected[5]) + 160;
                if (drawLine) {
                    g.drawLine(x1, y1, x2, y2);
                }
            }
            case 1 -> {
                int diffZ = projected[2] - projected[5];
                // The hidden end is moved along the segment to depth 4096 and projected there.
                // diffZ is never zero because one end is above 4096 and the other at or below it.
                int x1 = (projected[0] + (4096 - projected[2]) * (projected[0] - projected[3]) / diffZ) * 240 / 4096 + 120;
                int y1 = (projected[1] + (4096 - projected[2]) * (projected[1] - projected[4]) / diffZ) * 240 / 4096 + 160;
                x2 = (projected[3] * 240 / projected[5]) + 120;
                y2 = (projected[4] * 240 / projected[5]) + 160;
                if (drawLine) {
                    g.drawLine(x1, y1, x2, y2);
                }
            }
            case 2 -> {
                int diffZ = projected[5] - projected[2];
                int x1 = (projected[0] * 240 / projected[2]) + 120;
                int y1 = (projected[1] * 240 / projected[2]) + 160;
                x2 = (projected[3] + (4096 - projected[5]) * (projected[3] - projected[0]) / diffZ) * 240 / 4096 + 120;
                y2 = (projected[4] + (4096 - projected[5]) * (projected[4] - projected[1]) / diffZ) * 240 / 4096 + 160;
                if (drawLine) {
                    g.drawLine(x1, y1, x2, y2);
                }
            }
        }

        // The dot sits on the second end, so it is drawn only when that end is in front. Its depth
        // is then over 4096, so projected[5] >> 7 is at least 32 and r is at most 90.
        if (drawDot && clipMask < 2) {
            int r = (2880 / (projected[5] >> 7)) * 1;
            g.setColor(ballColors[colorIndex]);
            g.fillArc(x2 - (r >> 1), y2 - (r >> 1), r, r, 0, 360);
            g.setColor(color);
            g.drawArc(x2 - (r >> 1), y2 - (r >> 1), r, r, 0, 360);
        }
    }

    private static void drawBalls(Graphics g) {
        // Slot 48, after the 16 x, y, z triples, is a one-shot sound flag. Clearing it keeps the
        // sound from repeating when the same frame is drawn again.
        if (frameData[currentFrame][48] != 0) {
            if (frameData[currentFrame][48] == 1) {
                SoundPlayer.play(1, false);
            }
            frameData[currentFrame][48] = 0;
        }

        int camCos = (lookupCosine(camAngle) >> 1) >> 7;
        int camSin = (lookupSine(camAngle) >> 1) >> 7;
        int pitchCos = lookupCosine(camPan) >> 2;
        int pitchSin = lookupSine(camPan) >> 2;

        int offX = (aimPower * (lookupSine(camPan + 1024) >> 2) >> 14);
        int offY = (aimPower * (lookupCosine(camPan + 1024) >> 2) >> 14);

        int minZ = 0;
        int minBucket = 64;

        for (int j = 0; j < 16; j++) {
            // A first coordinate of -32768 marks a ball that is absent from this frame.
            if ((frameData[currentFrame][j * 3 + 0] & 65535) == 32768) continue;

            int ballX = frameData[currentFrame][j * 3 + 0];
            int ballY = frameData[currentFrame][j * 3 + 1];
            short zOffset = frameData[currentFrame][j * 3 + 2];

            // interpolate between the previous and the current frame
            if ((j == 0 || balls[j][17] == 101) && aiming) {
                int prevStep = currentFrame - 1;
                if (prevStep < 0) prevStep = 23;
                if (prevStep != aimX) {
                    int targetX = ballX;
                    int targetY = ballY;
                    ballX = frameData[prevStep][j * 3 + 0] + (targetX - frameData[prevStep][j * 3 + 0]) * (5 - animStep) / 5;
                    ballY = frameData[prevStep][j * 3 + 1] + (targetY - frameData[prevStep][j * 3 + 1]) * (5 - animStep) / 5;
                }
            }

            int dx = ballX - (camX + offX);
            int dy = ballY - (camY + offY);
            if (balls[j][17] == 100) {
                balls[j][5] = frameData[currentFrame][j * 3 + 2];
            }
            int z = (dx * pitchCos - dy * pitchSin) >> 8;
            int px = z * camCos + camZoom;
            int py = dx * pitchSin + dy * pitchCos;
            int pz = z * camSin;

            // px is not shifted down by 7 as in drawProjectedLine, so 524288 (4096 << 7) is the
            // same near plane. Balls nearer than it are neither drawn nor listed.
            if (px > 524288) {
                // This matches the dot radius in drawProjectedLine. For example, px = 1474560
                // gives 1474560 >> 14 = 90, and 2880 / 90 = 32. Adding one gives 33, which is
                // clamped to 32.
                int ballSize = 2880 / (px >> 14);
                ballSize++;
                if (ballSize > 32) ballSize = 32;
                if (ballSize < 2) ballSize = 2;

                int ballScreenX;
                int ballScreenY;
                if (j == 0 || balls[j][17] == 101) {
                    // these balls can be lifted above the cloth by their z offset
                    int zOfsCap = zOffset << 6;
                    if (aiming && currentFrame != aimX) {
                        int prevFrame = currentFrame - 1;
                        if (prevFrame < 0) prevFrame = 23;
                        zOfsCap = (frameData[prevFrame][j * 3 + 2] << 6) + ((zOffset << 6) - (frameData[prevFrame][j * 3 + 2] << 6)) * (5 - animStep) / 5;
                        // aiming ends once the ball whose triple starts at aimY shows lift between
                        // frames but zero lift in the current frame.
                        if (j * 3 == aimY && zOfsCap > 0 && zOffset << 6 == 0) {
                            aiming = false;
                        }
                    }
                    int dzScreen = pz + zOfsCap * camCos;
                    int pxScreen = px - zOfsCap * camSin;
                    balls[j][18] = py * 240 / pxScreen + 120 - (ballSize >> 1);
                    int ofsLift = (-lookupCosine(camAngle) * ballSize >> 17) + (ballSize >> 1);
                    balls[j][19] = dzScreen * 240 / pxScreen + 160 - ofsLift;
                    // These use the unlifted position, so the shadow stays on the cloth, while
                    // balls[j][18..19] take the lifted position.
                    ballScreenX = py * 240 / px + 120 - (ballSize >> 1);
                    ballScreenY = pz * 240 / px + 160 - ofsLift;
                } else {
                    ballScreenX = py * 240 / px + 120 - (ballSize >> 1);
                    int ofsLift = (-lookupCosine(camAngle) * ballSize >> 17) + (ballSize >> 1);
                    ballScreenY = pz * 240 / px + 160 - ofsLift;
                    balls[j][18] = ballScreenX;
                    balls[j][19] = ballScreenY;
                }

                balls[j][20] = ballSize;
                balls[j][23] = px;

                if (ballSize > 8 && aimReady != 0 && zOffset > -1) {
                    // This is (32 - ballSize) << 2, since - binds tighter than <<. There are four
                    // bytes per size (width, height, sheet x, sheet y): size 32 is at offset 0 and
                    // size 2 is at 120.
                    int sOff = 32 - ballSize << 2;
                    int shadowY = ballScreenY + (ballSize - (shadowClip[sOff + 1] & 0xff) + 2);
                    g.setClip(ballScreenX, shadowY, shadowClip[sOff + 0] & 0xff, shadowClip[sOff + 1] & 0xff);
                    g.drawImage(shadowImage, ballScreenX - (shadowClip[sOff + 2] & 0xff), shadowY - (shadowClip[sOff + 3] & 0xff), 20);
                }

                int bucket;
                if (aimReady == 0) {
                    // In the top view, balls are listed by index, one per bucket, and each sprite
                    // is drawn one pixel larger.
                    bucket = j;
                    balls[j][20]++;
                } else {
                    bucket = px >> 19;
                }

                // insert into the bucket's list, ordered from far to near
                int i = angleTable[bucket];
                int lastIndex = -1;
                while (i >= 0 && balls[i][23] > px) {
                    lastIndex = i;
                    i = balls[i][26];
                }
                if (lastIndex < 0) {
                    balls[j][26] = angleTable[bucket];
                    angleTable[bucket] = j;
                } else {
                    balls[j][26] = balls[lastIndex][26];
                    balls[lastIndex][26] = j;
                }
                if (bucket > minZ) minZ = bucket;
                if (bucket < minBucket) minBucket = bucket;
            }
        }

        // Bit 2 of cueMode is a one-shot request: the path is drawn once and then the bit is
        // cleared.
        if ((cueMode & 0x2) != 0) {
            g.setClip(0, 0, 240, 320);
            if (currentKey == 33) {
                g.setColor(0xffffff);
                // pathPointCount points make pathPointCount - 1 segments, so fewer than two points
                // draw nothing.
                for (int m = 0; m < pathPointCount - 1; m++) {
                    drawProjectedLine(g,
                            pathPoints[m * 2 + 0], pathPoints[m * 2 + 1],
                            pathPoints[m * 2 + 2], pathPoints[m * 2 + 3],
                            0xffffff, true, false);
                }
            } else {
                drawTrajectory(g, power * 12);
            }
            cueMode &= ~0x2;
        }
        if (currentKey == 33 && bestCushion >= 0) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xffffff);
            for (int j = 0; j < pathPointCount - 1; j++) {
                drawProjectedLine(g,
                        pathPoints[j * 2 + 0], pathPoints[j * 2 + 1],
                        pathPoints[j * 2 + 2], pathPoints[j * 2 + 3],
                        0xffffff, false, true);
            }
            g.setColor(0xff0000);
            drawProjectedLine(g,
                    balls[ballAimed][0], balls[ballAimed][1],
                    bestTargetX, bestTargetY,
                    0xff0000, true, true);
        }
        // minZ holds the largest bucket seen. Buckets are drawn from farthest to nearest, so
        // nearer balls paint over farther ones.
        for (int j = minZ; j >= minBucket; j--) {
            if (angleTable[j] < 0) continue;
            int ball = angleTable[j];
            // Emptying each slot as it is drawn restores the -1 that insertion expects on the next
            // call.
            angleTable[j] = -1;
            do {
                int bx = balls[ball][18];
                int by = balls[ball][19];
                int bSz = balls[ball][20];
                short z = frameData[currentFrame][ball * 3 + 2];
                int bIdx = balls[ball][25];
                if (balls[ball][17] == 100) {
                    g.setClip(0, 0, 240, 320);
                    drawBottle2(g, camAngle, camPan, camX, camY, ball);
                } else {
                    // a ball below the cloth is cut off at the table edge
                    if (z < 0) {
                        by -= z - 6;
                        g.setClip(bx, by, bSz, bSz + z);
                    } else {
                        g.setClip(bx, by, bSz, bSz);
                    }
                    int bOff = 32 - bSz << 2;
                    g.drawImage(ballImages[bIdx], bx - (ballBytes[bOff + 2] & 0xff), by - (ballBytes[bOff + 3] & 0xff), 20);
                }
                ball = balls[ball][26];
            } while (ball >= 0);
        }
    }

    private static void drawAimGuide(Graphics g, int angle) {
        g.setClip(0, 0, 240, 320);
        if (aimReady == 0) {
            int size = balls[0][20];
            int cx = balls[0][18] + (size >> 1);
            int cy = balls[0][19] + (size >> 1);
            // Top view: the guide starts one ball size out from the cue ball's centre and runs 150
            // pixels further along the angle. Three offset lines make it two pixels thick.
            int dx1 = cx + (lookupCosine(angle) * size >> 16);
            int dy1 = cy + (lookupSine(angle) * size >> 16);
            int dx2 = dx1 + (lookupCosine(angle) * 150 >> 16);
            int dy2 = dy1 + (lookupSine(angle) * 150 >> 16);
            g.setColor(0x997722);
            g.drawLine(dx1, dy1, dx2, dy2);
            g.drawLine(dx1 + 1, dy1, dx2 + 1, dy2);
            g.drawLine(dx1, dy1 + 1, dx2 + 1, dy2 + 1);
            return;
        }
        // In these states no gauge is drawn; the camera is set to follow instead.
        if (gameMode == 0 && currentPlayer == 1 || gameMode == 4 &&
                (currentKey == 34 || currentKey == 35 || currentKey == 37 ||
                        currentKey == 38 || currentKey == 39 || currentKey == 40 || currentKey == 43)) {
            cameraFollow = true;
            return;
        }

        g.translate(0, cueOffset);
        int rowAdj = 0;
        g.setClip(114, 161 + rowAdj, 12, 160);
        // difficulty2 selects which 12-pixel-wide column of backImage shows through the 12 x 160
        // clip.
        g.drawImage(backImage, 114 - difficulty2 * 12, 161 + rowAdj, 20);
        g.translate(0, -cueOffset);
    }

    private static void drawHud(Graphics g, int y) {
        int x = 0;
        int x2 = 0;
        int x3 = 0;
        int leftWidth = 0;
        int leftHeight = 0;
        boolean simple;
        if (matchType == 1 || matchType == 2 && gameMode == 4) {
            simple = true;
        } else {
            simple = false;
        }
        if (gameMode == 3) {
            return;
        }

        if (matchType == 2) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xffffff);
            GameState.backGraphics = g;
            GameState.drawText(1, y - 6, 0, GameState.prizeMoney, 0, GameState.prizeMoney.length, 0, 20);

            // ignore trailing blanks when measuring
            int count = 3;
            while (count > 0 && GameState.prizeMoney[count - 1] <= ' ') {
                count--;
            }
            leftWidth = GameState.textWidth(0, GameState.prizeMoney, 0, count);
            leftHeight = GameState.lineHeight(0) - 10;
        } else {
            // hudClip holds four bytes per sprite (width, height, sheet x, sheet y): the left
            // panel is at 0, the right panel at 4 and the turn marker at 8.
            g.setClip(1, y, hudClip[0] & 255, hudClip[1] & 255);
            g.drawImage(hudImage, 1 - (hudClip[2] & 255), y - (hudClip[3] & 255), 20);
            leftWidth = hudClip[0] & 255;
            leftHeight = hudClip[1] & 255;
        }

        if (simple || difficulty != 2) {
            int arrow = aimSelection[0];
            if (bonusFlag != 0 && assistFlag == 0 && currentPlayer == 0) {
                arrow = 2;
            }
            // arrowClip has three entries, and any other value draws no arrow. bonusFlag without
            // assistFlag forces entry 2 for the player whose turn it is.
            if (arrow >= 0 && arrow < 3) {
                x2 = 1 + leftWidth + 2;
                x3 = y;
                arrow <<= 2;
                g.setClip(x2, x3, arrowClip[arrow + 0] & 255, arrowClip[arrow + 1] & 255);
                g.drawImage(arrowImage2, x2 - (arrowClip[arrow + 2] & 255), x3 - (arrowClip[arrow + 3] & 255), 20);
            }
        }

        if (!simple) {
            x = 240 - ((hudClip[4] & 255) + 1);
            g.setClip(x, y, hudClip[4] & 255, hudClip[5] & 255);
            g.drawImage(hudImage, x - (hudClip[6] & 255), y - (hudClip[7] & 255), 20);
            if (difficulty != 2) {
                int arrow = aimSelection[1];
                if (bonusFlag != 0 && assistFlag == 0 && currentPlayer == 1) {
                    arrow = 2;
                }
                if (arrow >= 0 && arrow < 3) {
                    x2 = arrow << 2;
                    // The right arrow sits just left of the right panel, with a 2-pixel gap.
                    x3 = 1 + (hudClip[4] & 255) + (arrowClip[x2 + 0] & 255) + 2;
                    x = 240 - x3;
                    g.setClip(x, y, arrowClip[x2 + 0] & 255, arrowClip[x2 + 1] & 255);
                    g.drawImage(arrowImage2, x - (arrowClip[x2 + 2] & 255), y - (arrowClip[x2 + 3] & 255), 20);
                }
            }
        } else if (matchType != 1) {
            GameState.backGraphics = g;
            GameState.musicNames[200] = attemptCounts[GameState.selectedRow][GameState.selectedCol];
            int m = GameState.wrapText(GameState.sfxNames, 0, 1, 54);
            // Anchor 24 is TOP | RIGHT, so the text ends at x = 238.
            GameState.drawText(238, y, 1, GameState.sfxNames, 0, m, 0, 24);
        }

        if (currentPlayer == 0) {
            x2 = 1;
        } else {
            x2 = 240 - ((hudClip[8] & 255) + 1);
        }
        g.setClip(x2, y + leftHeight - 4, hudClip[8] & 255, hudClip[9] & 255);
        g.drawImage(hudImage, x2 - (hudClip[10] & 255), y + leftHeight - (hudClip[11] & 255) - 3, 20);
        if (!simple && difficulty == 2 && gameMode != 3) {
            x3 = 93;
            g.setClip(92, 0, 55, 320);
            g.setGrayScale(255);
            // Balls in the strip are 18 pixels apart. Up to 7, the box stays left and the image
            // scrolls: ballsLeft 3 puts the image at 93 - 36 = 57. Above 7, the image stays at -15
            // and the box moves right: ballsLeft 9 puts the box at 128.
            if (ballsLeft > 7) {
                g.fillRect(92 + (ballsLeft - 7) * 18, y - 1, 19, 19);
                x3 = 93 + (ballsLeft - 7) * 18;
            } else {
                g.fillRect(92, y - 1, 19, 19);
            }
            g.drawImage(nineBallsImage, x3 - (ballsLeft - 1) * 18, y, 20);
        }
    }
}
