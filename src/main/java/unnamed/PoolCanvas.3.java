package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Shot choice and cue ball placement. Positions are 16.16 fixed point and angles are 12-bit values
 * wrapped with 0xFFF. Ball 0 is the cue ball, and loops over 1 to 15 cover the others.
 */
public final class PoolCanvas extends Canvas implements Runnable
{
    public static Pool3 pool;
    public static GameState drawer;
    public static Thread gameThread;
    private static Image tableImage;
    public static int countdown;
    public static Random random;
    public static int frameCount2;

    public int state = 0;

    private static short[] cushionEnds;
    private static int[] cushionLines;
    private static byte cushionCount;

    private static int hitX;
    private static int hitY;

    /**
     * Pocket centres as pixel x, y pairs, pocketCount of them.
     */
    private static short[] ballCoords;
    private static byte pocketCount;
    private static byte cushionSelect = 0;
    public static int matchType;
    public static int difficulty;
    public static int shotPhase;
    private static boolean aiEnabled;

    private static int tableWidth;
    private static boolean ballInHand;

    private static int[][] balls;
    /**
     * Read as x, y pairs after findTargets returns their count.
     */
    private static int[] historyBuffer;

    /**
     * Lowest rating found in the current search; lower is better.
     */
    private static int aimSkill;
    private static int bestDistSq;
    private static int bestDist;
    private static int aimAngle2;
    private static int ballAimed;
    private static int bestCushion;
    private static int bestTargetX;
    private static int bestTargetY;

    private static int flipped;

    public static int[] cueShot;

    private static int isPathBlocked(int ignoreBall, int x0, int y0, int x1, int y1, boolean skipBall, boolean checkHit) {
        int blocked = 0;

        // Optionally trace the straight path first
        if (checkHit) {
            int dx = (x1 - x0) >> 16;
            int dy = (y1 - y0) >> 16;
            int dist = ResourceLoader.squareRoot(dx * dx + dy * dy);
            if (traceSegment(x0, y0, x1, y1, (dx << 16) / dist, (dy << 16) / dist, -1, false) != -1) {
                // A traced hit is tolerated only when it lies within 28 px of the end point on
                // both axes.
                if (Math.abs((x1 - hitX) >> 16) <= 28
                        && Math.abs((y1 - hitY) >> 16) <= 28) {
                    // end point lies close to the hit point
                } else {
                    return 1;
                }
            }
        }

        // Check all other balls: project each onto the path and its perpendicular
        int dx = (x1 - x0) >> 8;
        int dy = (y1 - y0) >> 8;
        int angle = ResourceLoader.angleOf(-dx, dy) & 0xFFF;
        int sinVal = lookupSine(angle) >> 8;
        int cosVal = lookupCosine(angle) >> 8;
        // This is the forward reach of the end point plus 12. A ball blocks when it is ahead of
        // the start, inside this reach and less than 12 to either side. Ball 0 is never tested,
        // and ignoreBall is skipped only when skipBall is set.
        int perpThreshold = ((-dx * sinVal) + dy * cosVal >> 16) + 12;

        for (int i = 1; i < 16; i++) {
            if (balls[i][21] == 1 && (!skipBall || i != ignoreBall)) {
                int rx  = (balls[i][0] - x0) >> 8;
                int ry  = (balls[i][1] - y0) >> 8;
                int cx  = (rx * cosVal + ry * sinVal) >> 16;
                int offset = (-rx * sinVal) + ry * cosVal >> 16;
                if (offset > 0 && offset < perpThreshold && cx > -12 && cx < 12) {
                    return 1;
                }
            }
        }
        return blocked;
    }

    private static void evaluateShot(int[] shotParams, int targetBall, int pocketX, int pocketY, int pocketIndex) {
        int score = 0;
        int shotAngle = 0;
        int cueDistSq = 0;
        int distSq = 0;
        boolean isBank = false;
        boolean isValid = false;

        int cueToBallX = balls[targetBall][0] - balls[0][0];
        int cueToBallY = balls[targetBall][1] - balls[0][1];
        int ballToPocketX = pocketX - balls[targetBall][0];
        int ballToPocketY = pocketY - balls[targetBall][1];

        int blocked;
        // The target ball must reach the pocket unobstructed
        if ((blocked = isPathBlocked(targetBall, balls[targetBall][0], balls[targetBall][1],
                                     pocketX, pocketY, true, true)) == 0) {
            distSq = (ballToPocketX >> 16) * (ballToPocketX >> 16) + (ballToPocketY >> 16) * (ballToPocketY >> 16);
            score = (cueToBallX >> 10) * (ballToPocketX >> 10) + (cueToBallY >> 10) * (ballToPocketY >> 10);

            int pocketDist = ResourceLoader.squareRoot((ballToPocketX >> 10) * (ballToPocketX >> 10)
                                                       + (ballToPocketY >> 10) * (ballToPocketY >> 10));
            int dirX = (ballToPocketX << 6) / pocketDist;
            int dirY = (ballToPocketY << 6) / pocketDist;
            // Point the cue ball has to reach to send the target ball towards the pocket
            int aimX = balls[targetBall][0] - (dirX * 48 >> 2);
            int aimY = balls[targetBall][1] - (dirY * 48 >> 2);

            if (score > 0 && (blocked = isPathBlocked(targetBall, balls[0][0], balls[0][1],
                                                      aimX, aimY, true, true)) == 0) {
                cueDistSq = (cueToBallX >> 16) * (cueToBallX >> 16) + (cueToBallY >> 16) * (cueToBallY >> 16);
                int cueDist = ResourceLoader.squareRoot((cueToBallX >> 10) * (cueToBallX >> 10)
                                                        + (cueToBallY >> 10) * (cueToBallY >> 10));
                // Each unit vector is cut to 256 before the product, so this is the cosine of the
                // cut angle times 65536. A straight shot gives about 65536 and a 60-degree cut
                // about 32768.
                score = ((cueToBallX << 6) / cueDist >> 8) * (dirX >> 8)
                      + ((cueToBallY << 6) / cueDist >> 8) * (dirY >> 8);
                shotAngle = ResourceLoader.angleOf(-(aimX - balls[0][0] >> 8), aimY - balls[0][1] >> 8);
                isValid = true;
            }

            // Otherwise try to reach the aim point off a cushion
            if ((score <= 0 || blocked == 1) && shotParams[6] != 0) {
                int bounceCount = findTargets(aimX, aimY);
                score = 0;
                for (int i = 0; i < bounceCount; i++) {
                    score = 0;
                    int bankBlocked;
                    // The first leg does not skip the target ball; the second leg below does.
                    if ((bankBlocked = isPathBlocked(targetBall, balls[0][0], balls[0][1],
                                                     historyBuffer[i * 2 + 0], historyBuffer[i * 2 + 1],
                                                     false, false)) == 0) {
                        int toAimX = aimX - historyBuffer[i * 2 + 0];
                        int toAimY = aimY - historyBuffer[i * 2 + 1];
                        int legDist = ResourceLoader.squareRoot((toAimX >> 10) * (toAimX >> 10)
                                                                + (toAimY >> 10) * (toAimY >> 10));
                        if ((score = ((toAimX << 6) / legDist >> 8) * (dirX >> 8)
                                   + ((toAimY << 6) / legDist >> 8) * (dirY >> 8)) > 0) {
                            bankBlocked = isPathBlocked(targetBall, historyBuffer[i * 2 + 0], historyBuffer[i * 2 + 1],
                                                        aimX, aimY, true, false);
                        }
                    }
                    if (score > 0 && bankBlocked == 0) {
                        int legX = historyBuffer[i * 2 + 0] - balls[0][0];
                        int legY = historyBuffer[i * 2 + 1] - balls[0][1];
                        shotAngle = ResourceLoader.angleOf(-(legX >> 8), legY >> 8) & 0xFFF;
                        int firstLeg = ResourceLoader.squareRoot((legX >> 16) * (legX >> 16) + (legY >> 16) * (legY >> 16));
                        int secondX = balls[targetBall][0] - historyBuffer[i * 2 + 0];
                        int secondY = balls[targetBall][1] - historyBuffer[i * 2 + 1];
                        int totalDist = firstLeg + ResourceLoader.squareRoot((secondX >> 16) * (secondX >> 16)
                                                                             + (secondY >> 16) * (secondY >> 16));
                        // For a bank this is the square of both leg lengths added together, in
                        // pixels.
                        cueDistSq = totalDist * totalDist;
                        isBank = true;
                        isValid = true;
                        break;
                    }
                }
            }
        }

        int rating;
        if (!isValid) {
            rating = Integer.MAX_VALUE;
        } else {
            // Lower is better: a straight pot rates near 0 and a bank adds 48000. The noise spans
            // shotParams[7] values around zero, so 100 gives -50..49. Integer.MAX_VALUE never
            // passes the strict test below, because chooseShot resets aimSkill to that value.
            rating = 65536 - score + (isBank ? 48000 : 0)
                   + ((random.nextInt() & 0xFFFF) % shotParams[7] - shotParams[7] / 2);
        }

        if (rating < aimSkill) {
            aimSkill = rating;
            aimAngle2 = shotAngle;
            ballAimed = targetBall;
            bestCushion = pocketIndex;
            bestTargetX = pocketX;
            bestTargetY = pocketY;
            bestDistSq = cueDistSq;
            bestDist = distSq;
        }
    }

    private static void evaluateCutShot(int ball) {
        int side = 0;
        int blocked = 0;

        int dx = balls[ball][0] - balls[0][0] >> 8;
        int dy = balls[ball][1] - balls[0][1] >> 8;
        int distSq = (dx >> 8) * (dx >> 8) + (dy >> 8) * (dy >> 8);

        int angle1    = ResourceLoader.angleOf(-dx, dy) & 0xFFF;
        int shotAngle = angle1;

        int sin1 = lookupSine(angle1) >> 8;
        int cos1 = lookupCosine(angle1) >> 8;
        // Forward distance to the target ball; unlike isPathBlocked, there is no margin past it.
        int cutPerpThreshold = (-dx * sin1) + dy * cos1 >> 16;

        for (int i2 = 1; i2 < 16; i2++) {
            if (balls[i2][21] == 1 && i2 != ball) {
                int dx2  = balls[i2][0] - balls[0][0] >> 8;
                int dy2  = balls[i2][1] - balls[0][1] >> 8;
                int hz2  = (dx2 * cos1 + dy2 * sin1) >> 16;
                int loc2 = (-dx2 * sin1) + dy2 * cos1 >> 16;
                if (loc2 > 0 && loc2 < cutPerpThreshold && hz2 > -12 && hz2 < 12) {
                    // Aim past the obstructing ball on its other side
                    if (hz2 > 0) {
                        side = -10;
                    } else {
                        side = 10;
                    }
                    blocked = 1;
                    break;
                }
            }
        }

        if (blocked == 1) {
            blocked = 0;
            // The aim point moves 10 along (cos1, -sin1), with the 256 scale restored, on the side
            // picked above. The new line is then tested again and kept only if clear.
            int sideX = balls[ball][0] + side * (cos1 << 8) - balls[0][0] >> 8;
            int sideY = balls[ball][1] - side * (sin1 << 8) - balls[0][1] >> 8;
            distSq = (sideX >> 8) * (sideX >> 8) + (sideY >> 8) * (sideY >> 8);
            int angle2 = ResourceLoader.angleOf(-sideX, sideY) & 0xFFF;
            shotAngle = angle2;
            int sin2 = lookupSine(angle2) >> 8;
            int cos2 = lookupCosine(angle2) >> 8;
            int sidePerpThreshold = (-sideX * sin2) + sideY * cos2 >> 16;
            for (int i2 = 1; i2 < 16; i2++) {
                if (balls[i2][21] == 1 && i2 != ball) {
                    int dx2  = balls[i2][0] - balls[0][0] >> 8;
                    int dy2  = balls[i2][1] - balls[0][1] >> 8;
                    int hz2  = (dx2 * cos2 + dy2 * sin2) >> 16;
                    int loc2 = (-dx2 * sin2) + dy2 * cos2 >> 16;
                    if (loc2 > 0 && loc2 < sidePerpThreshold && hz2 > -12 && hz2 < 12) {
                        blocked = 1;
                        break;
                    }
                }
            }
        }

        // shotAngle is the shifted angle when a sidestep was used.
        if (traceSegment(balls[0][0], balls[0][1], balls[ball][0], balls[ball][1],
                         lookupCosine(-shotAngle), lookupSine(-shotAngle), -1, true) != -1) {
            blocked = 1;
        }

        if (blocked == 0) {
            // The result is written without comparing it to aimSkill, always with a rating of
            // 65536. chooseShot calls this only while ballAimed is negative and stops at the first
            // ball that sets it.
            aimSkill    = 65536;
            aimAngle2   = shotAngle;
            ballAimed   = ball;
            bestCushion = -1;
            bestDistSq  = distSq;
            bestDist    = 0;
        }
    }

    private static void evaluateIndirectShot(int ball) {
        int shotAngle = 0;
        int distSq = 0;
        // This starts blocked, so nothing is stored when findTargets returns no points. The first
        // cushion point with both legs clear wins.
        int blocked = 1;
        int bounceCount = findTargets(balls[ball][0], balls[ball][1]);
        for (int t = 0; t < bounceCount; t++) {
            blocked = 0;

            // First leg: cue ball to the cushion point
            int dx = historyBuffer[t * 2 + 0] - balls[0][0] >> 8;
            int dy = historyBuffer[t * 2 + 1] - balls[0][1] >> 8;
            int angle1 = ResourceLoader.angleOf(-dx, dy) & 0xFFF;
            int sin1 = lookupSine(angle1) >> 8;
            int cos1 = lookupCosine(angle1) >> 8;
            int reach1 = -dx * sin1 + dy * cos1 >> 16;
            for (int other = 1; other < 16; other++) {
                if (balls[other][21] == 1 && other != ball) {
                    int ox = balls[other][0] - balls[0][0] >> 8;
                    int oy = balls[other][1] - balls[0][1] >> 8;
                    int along = ox * cos1 + oy * sin1 >> 16;
                    int ahead = -ox * sin1 + oy * cos1 >> 16;
                    if (ahead > 0 && ahead < reach1 && along > -12 && along < 12) {
                        blocked = 1;
                        break;
                    }
                }
            }

            // Second leg: cushion point to the target ball
            if (blocked == 0) {
                int dx2 = balls[ball][0] - historyBuffer[t * 2 + 0] >> 8;
                int dy2 = balls[ball][1] - historyBuffer[t * 2 + 1] >> 8;
                int angle2 = ResourceLoader.angleOf(-dx2, dy2) & 0xFFF;
                int sin2 = lookupSine(angle2) >> 8;
                int cos2 = lookupCosine(angle2) >> 8;
                int reach2 = -dx2 * sin2 + dy2 * cos2 >> 16;
                for (int other = 1; other < 16; other++) {
                    if (balls[other][21] == 1 && other != ball) {
                        int ox = balls[other][0] - historyBuffer[t * 2 + 0] >> 8;
                        int oy = balls[other][1] - historyBuffer[t * 2 + 1] >> 8;
                        int along = ox * cos2 + oy * sin2 >> 16;
                        int ahead = -ox * sin2 + oy * cos2 >> 16;
                        if (ahead > 0 && ahead < reach2 && along > -12 && along < 12) {
                            blocked = 1;
                            break;
                        }
                    }
                }
            }

            if (blocked == 0) {
                int legX = historyBuffer[t * 2 + 0] - balls[0][0];
                int legY = historyBuffer[t * 2 + 1] - balls[0][1];
                shotAngle = ResourceLoader.angleOf(-(legX >> 8), legY >> 8) & 0xFFF;
                int firstLeg = ResourceLoader.squareRoot((legX >> 16) * (legX >> 16) + (legY >> 16) * (legY >> 16));
                int secondX = balls[ball][0] - historyBuffer[t * 2 + 0];
                int secondY = balls[ball][1] - historyBuffer[t * 2 + 1];
                int totalDist = firstLeg + ResourceLoader.squareRoot((secondX >> 16) * (secondX >> 16)
                                                                     + (secondY >> 16) * (secondY >> 16));
                distSq = totalDist * totalDist;
                break;
            }
        }

        if (blocked == 0) {
            aimSkill    = 65536;
            aimAngle2   = shotAngle;
            ballAimed   = ball;
            bestCushion = -1;
            bestDistSq  = distSq;
            bestDist    = 0;
        }
    }

    private static boolean aimAtPocket() {
        int target;
        // Difficulties other than 0 and 1 always aim at ball 1. At 0 and 1 the ball depends on
        // flipped, and with cushionSelect 2 on the sign of the cue ball's x.
        if (difficulty != 0 && difficulty != 1) {
            target = 1;
        } else {
            if (flipped != 0) {
                target = 4;
            } else {
                target = 6;
            }
            if (cushionSelect == 2) {
                if (balls[0][0] < 0) {
                    target = 8;
                } else {
                    target = 9;
                }
            }
        }

        int dx0   = balls[target][0] - balls[0][0];
        int dy0   = balls[target][1] - balls[0][1];
        int dist0 = (dx0 >> 16) * (dx0 >> 16) + (dy0 >> 16) * (dy0 >> 16);

        // topPenalty is 0 or minus the horizontal gap in 16.16, so it is never positive. For ball
        // 4 it goes negative when the cue ball is left of or level with it; for other targets,
        // when the cue ball is right of or level with them.
        int topPenalty;
        if (target == 4) {
            if (balls[0][0] <= balls[4][0]) {
                topPenalty = -dx0;
            } else {
                topPenalty = 0;
            }
        } else if (balls[0][0] >= balls[target][0]) {
            topPenalty = -(-dx0);
        } else {
            topPenalty = 0;
        }

        int angle0 = ResourceLoader.angleOf(-(dx0 >> 8), dy0 >> 8) & 0xFFF;

        if (difficulty == 0 || difficulty == 1) {
            // The angle is skewed by 1 to 4 units, with the direction set by flipped.
            if (flipped != 0)
                angle0 += (random.nextInt() & 3) + 1;
            else
                angle0 -= (random.nextInt() & 3) + 1;
        }

        if (traceSegment(balls[0][0], balls[0][1],
                balls[target][0], balls[target][1],
                lookupCosine(-angle0), lookupSine(-angle0), -1, true) != -1) {
            evaluateIndirectShot(target);
        }

        if (topPenalty < aimSkill) {
            aimSkill    = topPenalty;
            aimAngle2   = angle0;
            ballAimed   = target;
            bestCushion = -1;
            bestDistSq  = dist0;
            bestDist    = 0;
        }
        return true;
    }

    private static int chooseShot(int[] shotParams) {
        aimSkill  = Integer.MAX_VALUE;
        ballAimed = -1;

        // aimAtPocket always returns true, so with matchType not 1 and aiEnabled set, its target
        // is returned and no other shot is tried.
        if (matchType != 1 && aiEnabled && aimAtPocket())
            return ballAimed;

        int side = tableWidth;

        // Direct shots: every legal ball toward every pocket
        for (int i = 1; i < 16; i++) {
            // A ball qualifies when slot 21 is 1 and either slot 17 equals side, or side is
            // negative and slot 17 is not 255.
            if (balls[i][21] == 1 && (side < 0 && balls[i][17] != 255 || balls[i][17] == side)) {
                for (int p = 0; p < pocketCount; p++)
                    evaluateShot(shotParams, i, ballCoords[p * 2] << 16, ballCoords[p * 2 + 1] << 16, p);
            }
        }

        // Cut shot fallback
        if (ballAimed < 0) {
            for (int i = 1; i < 16; i++) {
                if (balls[i][21] == 1 && (side < 0 && balls[i][17] != 255 || balls[i][17] == side)) {
                    evaluateCutShot(i);
                    if (ballAimed >= 0) break;
                }
            }
        }

        // Indirect shot fallback
        if (shotParams[5] != 0 && ballAimed < 0) {
            for (int i = 1; i < 16; i++) {
                if (balls[i][21] == 1 && (side < 0 && balls[i][17] != 255 || balls[i][17] == side)) {
                    evaluateIndirectShot(i);
                    if (ballAimed >= 0) break;
                }
            }
        }

        // Accuracy threshold: add aiming error when the roll exceeds it
        int threshold = bestDistSq > 40000
                ? shotParams[3] : shotParams[2];
        int roll;
        if ((roll = (random.nextInt() & 0xFFFF) % 100) > threshold) {
            int jitter = roll > threshold - 10 ? 4 : 8;
            if ((random.nextInt() & 1) != 0) {
                aimAngle2 = aimAngle2 - jitter & 0xFFF;
            } else {
                aimAngle2 = aimAngle2 + jitter & 0xFFF;
            }
        }

        // aimAngle2 keeps whatever value it last had.
        if (ballAimed < 0) {
            aimSkill    = 65536;
            ballAimed   = -1;
            bestCushion = -1;
            bestDistSq  = 200;
            bestDist    = 0;
        }
        return ballAimed;
    }

    private static void placeCueBall() {
        int bestPixX;
        int bestPlY;
        if (aiEnabled) {
            // The shift applies to the whole sum, giving x = ±42 px (±2752512) and y = -100 px.
            bestPixX = (random.nextInt() & 1) * 42 * 2 - 42 << 16;
            bestPlY = -6553600;
        } else {
            int bestSkillCue = Integer.MAX_VALUE;
            int columns;
            int rows;
            int originY;
            if (ballInHand) {
                columns  = cueShot[0] + 1;
                rows     = cueShot[1];
                bestPixX = 0;
                bestPlY  = originY = balls[0][1] + (12 + 12 * (random.nextInt() & 0xF) >> 3);
            } else {
                columns  = 4;
                rows     = 12;
                bestPixX = 0;
                originY  = 0;
                bestPlY  = 0;
            }
            // Try a grid of positions and keep the one giving the best shot
            for (int v = 0; v < rows; v++) {
                for (int h = 0; h < columns; h++) {
                    int targetX;
                    int targetY;
                    if (ballInHand) {
                        // Columns span -76 to +76 px as h runs 0..cueShot[0]. Rows are 12 px
                        // apart, centred on originY.
                        targetX = 152 * h / cueShot[0] - 100 + 24 << 16;
                        targetY = originY + (12 * v - 12 * (cueShot[1] >> 1) << 16);
                    } else {
                        // This is a 4 × 12 grid: x at -88, -44, 0 and 44 px, and y from -188 to
                        // 156 px in steps of about 31.
                        targetX = 176 * h / columns - 100 + 12 << 16;
                        targetY = originY + (376 * v / rows - 200 + 12 << 16);
                    }
                    if (isPointBlocked(0, targetX, targetY) == 0) {
                        // The cue ball moves to each candidate so chooseShot rates from there,
                        // with cueShot as its parameters. aimAngle2, ballAimed and the other aim
                        // fields are left from the last candidate tried, not from the one kept.
                        balls[0][0] = targetX;
                        balls[0][1] = targetY;
                        chooseShot(cueShot);
                        if (aimSkill < bestSkillCue) {
                            bestSkillCue = aimSkill;
                            bestPixX = targetX;
                            bestPlY = targetY;
                        }
                    }
                }
            }
        }
        // If no candidate was free, the initial values stay: x 0, and y 0 or originY.
        balls[0][0] = bestPixX;
        balls[0][1] = bestPlY;
    }

    private static boolean moveCueBall(int worldX, int worldY) {
        // With ball in hand, y is clamped to at most -100 px.
        if (ballInHand && worldY > -6553600)
            worldY = -6553600;
        if (difficulty == 0) {
            // Keep the cue ball within a radius of 42 around the spot
            int dbx = worldX >> 16;
            int dby = (worldY >> 16) - -100;
            int distSq;
            if ((distSq = dbx * dbx + dby * dby) > 1764) {
                int dist = ResourceLoader.squareRoot(distSq);
                worldX = dbx * 42 / dist << 16;
                worldY = (dby * 42 / dist << 16) - 6553600;
            }
        }
        // Any nonzero result leaves the cue ball where it was and returns false.
        if (isPointBlocked(0, worldX, worldY) == 0) {
            balls[0][0] = worldX;
            balls[0][1] = worldY;
            return true;
        }
        return false;
    }

    /**
     * Returns 0 for a free point on the table. It returns 1 outside the cushions, within a pocket
     * or past a flagged cushion, and 2 when overlapping a ball in play other than ignoreBall.
     */
    private static int isPointBlocked(int ignoreBall, int worldX, int worldY) {
        int minCush = Integer.MAX_VALUE;
        int bestCush = -1;
        int minTop = Integer.MAX_VALUE;
        int bestTop = -1;
        int py = worldY >> 16;
        int px = worldX >> 16;
        // Both arrays hold 4 entries per cushion. cushionEnds holds the endpoints x0, y0, x1, y1
        // in pixels. cushionLines holds a 16.16 slope, an intercept, and two flags read below.
        int cushLimit = cushionCount << 2;
        // Find the nearest cushion to the left and above the point
        for (int i = 0; i < cushLimit; i += 4) {
            if ((py >= cushionEnds[i + 1] && py < cushionEnds[i + 3])
                || (py < cushionEnds[i + 1] && py >= cushionEnds[i + 3])) {
                int hDist;
                if (cushionLines[i] == 0) {
                    hDist = cushionEnds[i];
                } else {
                    // This inverts y = (x * slope >> 16) + intercept to find where the cushion
                    // crosses row py. A zero slope uses the first endpoint's x.
                    hDist = (py - cushionLines[i + 1] << 16) / cushionLines[i];
                }
                if (hDist <= px && px - hDist < minCush) {
                    minCush = px - hDist;
                    bestCush = i;
                }
            }
            int vDist;
            if (((px >= cushionEnds[i] && px < cushionEnds[i + 2])
              || (px < cushionEnds[i] && px >= cushionEnds[i + 2]))
                    && (vDist = (px * cushionLines[i] >> 16) + cushionLines[i + 1]) <= py
                    && py - vDist < minTop) {
                minTop = py - vDist;
                bestTop = i;
            }
        }
        int limit = pocketCount * 2;
        for (int j = 0; j < limit; j += 2) {
            int ppx = worldX - (ballCoords[j] << 16) >> 10;
            int ppy = worldY - (ballCoords[j + 1] << 16) >> 10;
            // Offsets are in 1/64 px, and 1638400 = 1280², so anything within 20 px of a pocket
            // centre is rejected.
            if (ppx * ppx + ppy * ppy <= 1638400)
                return 1;
            int offX = (worldX >> 16) - ballCoords[j];
            int offY = (worldY >> 16) - ballCoords[j + 1];
            // With no cushion found on that side, a pocket within 14 px on the other axis counts
            // as the boundary (-2). Points in front of a pocket mouth therefore still have one.
            if (bestCush == -1 && offY >= -14 && offY <= 14
                && worldX >> 16 > ballCoords[j]) {
                bestCush = -2;
            }
            if (bestTop == -1 && offX >= -14 && offX <= 14
                && worldY >> 16 < ballCoords[j + 1]) {
                bestTop = -2;
            }
        }
        // A point needs both a left and a top boundary; missing either means it is outside.
        if (bestCush != -1 && bestTop != -1) {
            // A positive flag in slot 2 (left) or 3 (top) of a real cushion rejects the point;
            // pocket boundaries skip this.
            if (bestCush > -1 && cushionLines[bestCush + 2] > 0)
                return 1;
            if (bestTop > -1 && cushionLines[bestTop + 3] > 0)
                return 1;
            for (int k = 0; k < 16; k++) {
                if (k != ignoreBall && balls[k][21] == 1) {
                    int dx = worldX - balls[k][0] >> 10;
                    int dy = worldY - balls[k][1] >> 10;
                    // 589824 = 768², and 768 / 64 = 12 px, so centres closer than 12 px overlap.
                    if (dx * dx + dy * dy < 589824)
                        return 2;
                }
            }
            return 0;
        }
        return 1;
    }
}
