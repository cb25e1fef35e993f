package unnamed;

import com.iplay._3dpool3.Pool3;

import javax.microedition.lcdui.Canvas;

/**
 * Canvas whose static state holds the table, the balls and the shot record. stepPhysics advances
 * the balls in 16.16 fixed point, with velocities in pixels per frame.
 */
public final class PoolCanvas extends Canvas implements Runnable {

    public static int counter;

    // Cushion line data; entries +2 and +3 hold the cushion normal
    private static int[] cushionLines;

    // Pocket coordinates
    private static short[] ballCoords;

    // Number of pockets
    private static byte pocketCount;

    // Last recorded integer position of each ball
    private static int[] ballPositions2 = new int[16 * 2];

    /**
     * Counted twice in the record-space check of stepPhysics.
     */
    private static int extraCount;

    // Ids of the balls that left the table, in order
    private static int[] ballIndices;

    // First ball touched by the cue ball
    private static int activeBall;

    // Cushion hit position
    private static int hitX;
    private static int hitY;

    /**
     * Turns on aimX tracking and the opening snapshot frame.
     */
    private static boolean aiming = false;

    // Cue ball contact with a ball of type 101: its frame offset and the frame
    private static int hitBallIndex;
    private static int hitFrame;

    // Each ball's data
    private static int[][] balls;

    // Pocket taken by ball 255
    private static int eightBallIndex;

    public static int matchType;
    public static int stageLevel;
    private static int stageId;
    public static int mode;

    // Recorded shot data
    private static short[] ballPositions;
    // Write position in ballPositions
    private static int mapCol;
    /**
     * -1 until the watched ball lands, leaves the table or is pocketed.
     */
    private static int aimX;

    private static int aimY;
    /**
     * Written at the end of every recorded frame; 9 plus the pocket number once a ball heads into
     * or drops into a pocket.
     */
    private static int aimReady;

    // Animation delay
    private static int animDelay;

    // Number of entries in ballIndices
    private static int eventCount;

    private static boolean bankShot;
    private static boolean aiEnabled;

    // Ring buffer frames and its frame index
    private static short[][] frameData;
    /**
     * Below zero before the first step of a shot.
     */
    private static int frameIndex;

    // 1 while any ball is still moving
    private static int anyMoving;

    /**
     * Value 3 changes where a pocketed ball is placed.
     */
    public static int selectedBall = -1;

    public static Pool3 pool;

    /**
     * Advances the shot by one frame, or by up to 21 on the first call. It fills the ring buffer
     * and appends to the shot record.
     */
    private static void stepPhysics() {
        // Result will be stored to arrays:
        //   frameData, ballIndices, ballPositions, ballPositions2

        int ba = aimY / 3;
        // The first frame of a record stores absolute integer positions. Later frames store byte
        // deltas against ballPositions2. An off-table ball stores -32640 as x. A z entry exists
        // only for ball 0 and types 100/101, so every frame has the same layout.
        if (mapCol == 0) {
            int ballPositionIdx = 0;
            for (int ballIdx = 0; ballIdx < 16; ++ballIdx) {
                final int[] ball = balls[ballIdx];
                PoolCanvas.ballPositions2[(ballIdx << 1) + 0] = ball[0] >> 16;
                PoolCanvas.ballPositions2[(ballIdx << 1) + 1] = ball[1] >> 16;
                if (ball[21] != 0) {
                    PoolCanvas.ballPositions[ballPositionIdx + 0] = (short) (ball[0] >> 16);
                } else {
                    PoolCanvas.ballPositions[ballPositionIdx + 0] = -32640;
                }
                PoolCanvas.ballPositions[ballPositionIdx + 1] = (short) (ball[1] >> 16);
                ballPositionIdx += 2;
                if (ballIdx == 0 || PoolCanvas.balls[ballIdx][17] == 100 || PoolCanvas.balls[ballIdx][17] == 101) {
                    PoolCanvas.ballPositions[ballPositionIdx] = (short) (ball[2] >> 16);
                    ++ballPositionIdx;
                }
            }
            PoolCanvas.ballPositions[ballPositionIdx] = (short) aimReady;
            ++ballPositionIdx;
            PoolCanvas.mapCol = ballPositionIdx;
            // The terminator -32639 is written past mapCol without advancing it. The next frame
            // overwrites it, so the record always ends with one.
            PoolCanvas.ballPositions[PoolCanvas.mapCol + 0] = -32639;
        }
        int hit20 = 0;
        // A negative frameIndex marks the first call. The loop then runs 21 frames (hit20 from 20
        // down to 0) instead of one. When aiming, a snapshot of the current positions goes in
        // first.
        if (PoolCanvas.frameIndex < 0) {
            hit20 = 20;
            if (PoolCanvas.aiming) {
                ++PoolCanvas.frameIndex;
                if (PoolCanvas.frameIndex == 24) PoolCanvas.frameIndex = 0;
                PoolCanvas.frameData[PoolCanvas.frameIndex][48] = 0;
                for (int ballId = 0; ballId < 16; ++ballId) {
                    if (PoolCanvas.balls[ballId][21] != 0 || PoolCanvas.balls[ballId][17] == 100) {
                        // Adding 32768 before the shift rounds to the nearest pixel.
                        PoolCanvas.frameData[PoolCanvas.frameIndex][ballId * 3 + 0] = (short) ((PoolCanvas.balls[ballId][0] + 32768) >> 16);
                        PoolCanvas.frameData[PoolCanvas.frameIndex][ballId * 3 + 1] = (short) ((PoolCanvas.balls[ballId][1] + 32768) >> 16);
                        PoolCanvas.frameData[PoolCanvas.frameIndex][ballId * 3 + 2] = (short) ((PoolCanvas.balls[ballId][2] + 32768) >> 16);
                    }
                }
            }
        }
        // One ring-buffer frame per pass, 24 frames in the ring. Slot 48 is the frame's event
        // flag: 0 for none, 1 for a pocketed ball, 2 for a ball leaving the table.
        for (; hit20 >= 0; hit20--) {
            ++PoolCanvas.frameIndex;
            if (PoolCanvas.frameIndex == 24) PoolCanvas.frameIndex = 0;
            PoolCanvas.frameData[PoolCanvas.frameIndex][48] = 0;
            for (int sub_updateCount = 3; sub_updateCount >= 0; --sub_updateCount) {
                for (int ballIdx2 = 0; ballIdx2 < 16; ++ballIdx2) {
                    final int[] ball = PoolCanvas.balls[ballIdx2];
                    // A sinking ball counts z down in raw units, not 16.16, from -6. After 7
                    // substeps it goes past -12 and becomes state 0 with z back at 0.
                    if (ball[21] == 2) {
                        --ball[2];
                        if (ball[2] < -12) {
                            ball[21] = (ball[2] = 0);
                        }
                    }
                    if (ball[21] == 1) {
                        // The per-substep move is a quarter of the velocity with its low 8 bits
                        // dropped, and four substeps make one frame. Example: velocity 0x10380
                        // gives (0x103 * 256) >> 2 = 0x40C0.
                        ball[6] = (ball[3] >> 8) * 256 >> 2;
                        ball[7] = (ball[4] >> 8) * 256 >> 2;
                        ball[8] = (ball[5] >> 8) * 256 >> 2;
                        // Start-of-substep position, used by traceSegment and by the rewind to
                        // rebuild the move.
                        ball[11] = ball[0];
                        ball[12] = ball[1];
                        ball[13] = ball[2];
                        if (ball[22] != 0) {
                            ball[0] += ball[6];
                            ball[1] += ball[7];
                            ball[2] += ball[8];
                            // The frame in which ball ba first lands while falling is kept once;
                            // -1 means not yet.
                            if (ballIdx2 == ba && PoolCanvas.aiming && PoolCanvas.aimX == -1 && ball[2] <= 0 && ball[5] <= 0) {
                                PoolCanvas.aimX = PoolCanvas.frameIndex;
                            }

                            // Keep the ball on the table surface
                            if (ball[2] < 0) {
                                // Land the ball and stop vertical motion. Set the z move to the
                                // real change, so a later rewind does not push the ball below the
                                // surface.
                                ball[8] = (ball[5] = (ball[2] = 0)) - ball[13];
                            }

                            // Detect pocket-in
                            for (int pocket = 0; pocket < PoolCanvas.pocketCount * 2; pocket += 2) {
                                // These offsets keep 6 fraction bits (16.16 shifted right by 10),
                                // so squared limits are in 1/4096 px². 3211264 is 28 px, 802816 is
                                // 14 px, and 589824 below is 12 px, the centre distance at which
                                // two balls touch.
                                final int dxp = (ball[0] - (PoolCanvas.ballCoords[pocket] << 16)) >> 10;
                                final int dyp = (ball[1] - (PoolCanvas.ballCoords[pocket + 1] << 16)) >> 10;
                                final int pocketDistSq;
                                // Only the first approach is taken, while aimReady is still below
                                // 9. It counts only when the velocity points toward the pocket on
                                // both axes. Pocket numbers start at 9, so they never clash with
                                // lower values.
                                if ((pocketDistSq = dxp * dxp + dyp * dyp) < 3211264 && PoolCanvas.aimReady < 9) {
                                    if ((ball[3] >= 0 && dxp < 0 || ball[3] < 0 && dxp > 0) && (ball[4] >= 0 && dyp < 0 || ball[4] < 0 && dyp > 0)) {
                                        PoolCanvas.aimReady = 9 + (pocket >> 1);
                                        PoolCanvas.animDelay = 34;
                                    }
                                }
                                if (pocketDistSq < 802816) {
                                    if (PoolCanvas.selectedBall == 3) {
                                        final short s1 = PoolCanvas.ballCoords[pocket];
                                        final int s2 = PoolCanvas.ballCoords[pocket + 1] - PoolCanvas.ballCoords[3];
                                        final int len = ResourceLoader.sqrt(s1 * s1 + s2 * s2);
                                        // stepX and stepY are 16.16 unit components, so the factor
                                        // of 12 places the ball 12 px from the pocket centre.
                                        final int stepX = (s1 << 16) / len;
                                        final int stepY = (s2 << 16) / len;
                                        ball[0] = (PoolCanvas.ballCoords[pocket] << 16) + stepX * 12;
                                        ball[1] = (PoolCanvas.ballCoords[pocket + 1] << 16) + stepY * 12;
                                    } else {
                                        ball[0] = PoolCanvas.ballCoords[pocket] << 16;
                                        ball[1] = PoolCanvas.ballCoords[pocket + 1] << 16;
                                    }
                                    PoolCanvas.frameData[PoolCanvas.frameIndex][48] = 1;
                                    // Pocketed ids go into ballIndices in order. The pocket taken
                                    // by type 255 is kept.
                                    PoolCanvas.ballIndices[PoolCanvas.eventCount] = ball[17];
                                    ++PoolCanvas.eventCount;
                                    if (ball[17] == 255) {
                                        PoolCanvas.eightBallIndex = pocket >> 1;
                                    }
                                    // Start the sink countdown. Clearing ball[22] stops its
                                    // movement and its cushion traces.
                                    ball[21] = 2;
                                    ball[2] = -6;
                                    ball[22] = 0;
                                    PoolCanvas.aimReady = 9 + (pocket >> 1);
                                    PoolCanvas.animDelay = 34;
                                    PoolCanvas.aiEnabled = false;
                                    if (PoolCanvas.aiming) {
                                        PoolCanvas.aimX = PoolCanvas.frameIndex;
                                    }
                                }
                            }
                        }
                    } //if(ball[21] == 1)
                }
                // Collision search. Each pass finds the contact that happened earliest in this
                // substep, rewinds every moving ball to just before it, and repeats until no
                // overlap is left. Only the last contact found is resolved below. A score is the
                // rewind as a fraction of the substep in 1/2048 units, shifted left by 5. So 65536
                // is a full substep, and a larger score means an earlier contact.
                int hitType = -1;
                int hitFirst = 0;
                int hitSecond = 0;
                int hitHint = -1;
                int again;
                do {
                    again = 0;
                    int bestScore = -1;
                    int bestType = -1;
                    int bestFirst = 0;
                    int bestSecond = 0;
                    int bestHint = -1;
                    for (int ballA = 0; ballA < 16; ++ballA) {
                        final int[] ballFirst = PoolCanvas.balls[ballA];
                        if (ballFirst[21] == 1) {
                            if (ballFirst[22] != 0) {
                                final long moveX = (long) ballFirst[6];
                                final long moveY = (long) ballFirst[7];
                                long dirX = 0L;
                                long dirY = 0L;
                                final int len;
                                if ((len = ResourceLoader.sqrt((int) (moveX * moveX + moveY * moveY >> 16))) != 0) {
                                    dirX = moveX / len;
                                    dirY = moveY / len;
                                }
                                final int hit;
                                if ((hit = traceSegment(ballFirst[11], ballFirst[12], ballFirst[0], ballFirst[1], (int) dirX, (int) dirY, -1, false)) != -1) {
                                    final int cushionTime;
                                    if (Math.abs(ballFirst[7]) > Math.abs(ballFirst[6])) {
                                        // Fraction of this substep's move that lies past the
                                        // cushion, in 1/2048 units. It divides along the axis with
                                        // the larger move to keep precision and to avoid a
                                        // near-zero divisor.
                                        cushionTime = (ballFirst[1] - (hitY << 16) << 11) / ballFirst[7];
                                    } else {
                                        cushionTime = (ballFirst[0] - (hitX << 16) << 11) / ballFirst[6];
                                    }
                                    // Never zero, so a cushion contact always gives a score of at
                                    // least 32. The score is capped at one full substep.
                                    final int nonZeroTime = (cushionTime != 0) ? cushionTime : 1;
                                    final int absTime = (nonZeroTime >= 0) ? nonZeroTime : -nonZeroTime;
                                    int score;
                                    if ((score = absTime << 5) > 65536) {
                                        score = 65536;
                                    }
                                    if (score > bestScore) {
                                        bestScore = score;
                                        bestFirst = ballA;
                                        bestType = 0;
                                        bestHint = hit;
                                    }
                                }
                            }
                            for (int ballB = ballA + 1; ballB < 16; ++ballB) {
                                // A pair is tested only if at least one ball is moving, the second
                                // is on the table, and the first is not type 100.
                                if (ballFirst[22] + PoolCanvas.balls[ballB][22] != 0 && PoolCanvas.balls[ballB][21] == 1 && ballFirst[17] != 100) {
                                    int flat = 0;
                                    // When the cue ball is below 36 px (2359296 = 36 << 16), a
                                    // type-100 ball is tested in x and y only.
                                    if (ballA == 0 && PoolCanvas.balls[ballB][17] == 100 && ballFirst[2] < 2359296) {
                                        flat = 1;
                                    }
                                    final int dy;
                                    if ((dy = (ballFirst[1] - PoolCanvas.balls[ballB][1]) >> 10) < 768 && dy > -768) {
                                        if (ballA != 0 && PoolCanvas.balls[ballA][17] != 101) {
                                            int dz = ((ballFirst[0] - PoolCanvas.balls[ballB][0]) >> 10);
                                            if (dz * dz + dy * dy < 589824){
                                                // Calculate precise hit time
                                                int lo = 0;
                                                int hi = 0;
                                                int upper = 2048;
                                                int next = 2048;
                                                int tolerance = 10;
                                                // The tolerance is in 1/4096 px². It is 0 only for
                                                // stage 403, match type 1, level 8.
                                                if (PoolCanvas.stageId == 403 && PoolCanvas.matchType == 1 && PoolCanvas.stageLevel == 8) tolerance = 0;
                                                // Bisection over a rewind of 0..2048. An overlapping
                                                // position moves lo up; a clear one moves upper
                                                // down. It stops when the midpoint repeats, after
                                                // about 11 halvings, leaving upper as the smallest
                                                // tested rewind that has the balls apart.
                                                while (next != hi) {
                                                    hi = next;
                                                    next =  (lo + ((upper - lo) >> 1));
                                                    int px = ((ballFirst[0] - (ballFirst[6] * next >> 11)) - (PoolCanvas.balls[ballB][0] - (PoolCanvas.balls[ballB][6] * next >> 11))) >> 10;
                                                    int py = ((ballFirst[1] - (ballFirst[7] * next >> 11)) - (PoolCanvas.balls[ballB][1] - (PoolCanvas.balls[ballB][7] * next >> 11))) >> 10;
                                                    if (px * px + py * py < 589824 + tolerance) {
                                                        lo = next;
                                                    } else {
                                                        upper = next;
                                                    }
                                                }
                                                // Keep the earliest hit
                                                int score;
                                                if ((score = upper << 5) > bestScore) {
                                                    bestFirst = ballA;
                                                    bestScore = score;
                                                    bestType = 4;
                                                    bestSecond =  ballB;
                                                }
                                            }
                                        } else {
                                            // Used to determine whether two balls hit each other or not
                                            final int dx = ((ballFirst[0] - PoolCanvas.balls[ballB][0]) >> 10);
                                            final int dz = ((ballFirst[2] - PoolCanvas.balls[ballB][2]) >> 10);
                                            final int distSq;
                                            if (flat != 0) {
                                                distSq = dx * dx + dy * dy;
                                            } else {
                                                distSq = dx * dx + dy * dy + dz * dz;
                                            }
                                            if (distSq < 589824){
                                                if (ballA == 0 && PoolCanvas.activeBall < 0) {
                                                    PoolCanvas.activeBall = ballB;
                                                }

                                                // Calculate precise hit time of two balls.
                                                int lo = 0;
                                                int hi = 0;
                                                int upper = 2048;
                                                int next = 2048;
                                                while (next != hi) {
                                                    hi = next;
                                                    next =  (lo + ((upper - lo) >> 1));
                                                    int px = ((ballFirst[0] - (ballFirst[6] * next >> 11)) -
                                                            (PoolCanvas.balls[ballB][0] - (PoolCanvas.balls[ballB][6] * next >> 11))) >> 10;
                                                    int py = ((ballFirst[1] - (ballFirst[7] * next >> 11)) -
                                                            (PoolCanvas.balls[ballB][1] - (PoolCanvas.balls[ballB][7] * next >> 11))) >> 10;
                                                    int pz = ((ballFirst[2] - (ballFirst[8] * next >> 11)) -
                                                            (PoolCanvas.balls[ballB][2] - (PoolCanvas.balls[ballB][8] * next >> 11))) >> 10;
                                                    // Used to determine whether two balls hit each other or not
                                                    final int stepDistSq;
                                                    if (flat != 0) {
                                                        stepDistSq = px * px + py * py;
                                                    }
                                                    else {
                                                        stepDistSq = px * px + py * py + pz * pz;
                                                    }
                                                    if (stepDistSq < 589824) {
                                                        lo = next;
                                                    }
                                                    else {
                                                        upper = next; // time when the two balls hit
                                                    }
                                                }
                                                // upper: physics time when two balls hit
                                                if ((upper = upper << 5) > bestScore) {
                                                    bestFirst = ballA; // first ball
                                                    bestScore = upper;
                                                    bestType = 4;
                                                    bestSecond =  ballB; // second ball
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Rewind each moving ball by (bestScore >> 5)/2048 of its move. Then reset the
                    // move to the distance actually covered since the substep began, so the next
                    // pass bisects and traces only the shortened segment.
                    if (bestType != -1) {
                        for (int ballA = 0; ballA < 16; ++ballA) {
                            final int[] ballFirst = PoolCanvas.balls[ballA];
                            if (ballFirst[21] == 1 && ballFirst[22] != 0) {
                                ballFirst[0] -= (ballFirst[6] * (bestScore >> 5) >> 11);
                                ballFirst[1] -= (ballFirst[7] * (bestScore >> 5) >> 11);
                                ballFirst[2] -= (ballFirst[8] * (bestScore >> 5) >> 11);
                                ballFirst[6] = (ballFirst[0] - ballFirst[11]);
                                ballFirst[7] = (ballFirst[1] - ballFirst[12]);
                                ballFirst[8] = (ballFirst[2] - ballFirst[13]);
                            }
                        }
                        hitHint = bestHint;
                        hitFirst = bestFirst;
                        hitSecond = bestSecond;
                        hitType = bestType;
                        again = 1;
                    }
                } while (again == 1);

                // hitType 0: a ball hit a cushion, 4: two balls hit each other
                if (hitType != -1) {
                    final int firstBall = hitFirst;
                    final int secondBall = hitSecond;
                    // A ball that meets a cushion more than 12 px up (786432 = 12 << 16) leaves
                    // the table. It is logged with flag 2, gets no bounce, and its aimX frame is
                    // the one before.
                    if (hitType == 0 && PoolCanvas.balls[firstBall][2] > 786432) {
                        PoolCanvas.frameData[PoolCanvas.frameIndex][48] = 2;
                        PoolCanvas.ballIndices[PoolCanvas.eventCount] = PoolCanvas.balls[firstBall][17];
                        ++PoolCanvas.eventCount;
                        PoolCanvas.balls[firstBall][21] = 0;
                        PoolCanvas.aiEnabled = false;
                        hitType = -1;
                        if (firstBall == ba && PoolCanvas.aiming && PoolCanvas.aimX == -1) {
                            PoolCanvas.aimX = PoolCanvas.frameIndex - 1;
                        }
                    }

                    switch (hitType) {
                        case 0: {
                            // Cushion parts
                            if (PoolCanvas.bankShot || !PoolCanvas.bankShot && PoolCanvas.activeBall >= 0) PoolCanvas.balls[firstBall][24] = 1;
                            final long normalX = cushionLines[hitHint + 2];
                            final long normalY = cushionLines[hitHint + 3];
                            // Reflect the velocity off the cushion normal
                            final long dot = (PoolCanvas.balls[firstBall][3] * normalX >> 16) + (PoolCanvas.balls[firstBall][4] * normalY >> 16) << 1;
                            PoolCanvas.balls[firstBall][3] -= (int) (normalX * dot >> 16);
                            PoolCanvas.balls[firstBall][4] -= (int) (normalY * dot >> 16);

                            // Cushion damping
                            PoolCanvas.balls[firstBall][3] = PoolCanvas.balls[firstBall][3] * 54 >> 6;
                            PoolCanvas.balls[firstBall][4] = PoolCanvas.balls[firstBall][4] * 54 >> 6;
                            break;
                        }
                        case 4: {
                            // The offset divided by 12 is about a unit normal in 16.16, because
                            // centres sit about 12 px apart at contact. For example, 12 << 16 / 12
                            // = 65536. The impulse is n·dv scaled back to 16.16 (4+4 and 4+4 bits,
                            // then >> 8). It is added to one ball and taken from the other, and
                            // only x and y change.
                            final int ivx = (PoolCanvas.balls[firstBall][0] - PoolCanvas.balls[secondBall][0]) / 12;
                            final int ivy = (PoolCanvas.balls[firstBall][1] - PoolCanvas.balls[secondBall][1]) / 12;
                            final int ivz = (PoolCanvas.balls[firstBall][2] - PoolCanvas.balls[secondBall][2]) / 12;
                            final int dvx = PoolCanvas.balls[firstBall][3] - PoolCanvas.balls[secondBall][3];
                            final int dvy = PoolCanvas.balls[firstBall][4] - PoolCanvas.balls[secondBall][4];
                            final int dvz = PoolCanvas.balls[firstBall][5] - PoolCanvas.balls[secondBall][5];
                            // The squared relative speed is in px² per frame². The value 128 means
                            // about 11.3 px per frame.
                            if (PoolCanvas.aiEnabled && (((dvx >> 8) * (dvx >> 8) + (dvy >> 8) * (dvy >> 8) + (dvz >> 8) * (dvz >> 8)) >> 16) >= 128) {
                                PoolCanvas.aiEnabled = false;
                            }
                            final int impulse = ((ivx >> 4) * (dvx >> 4) + (ivy >> 4) * (dvy >> 4) + (ivz >> 4) * (dvz >> 4)) >> 8;
                            PoolCanvas.balls[secondBall][3] += (ivx >> 4) * (impulse >> 4) >> 8;
                            PoolCanvas.balls[secondBall][4] += (ivy >> 4) * (impulse >> 4) >> 8;
                            if (PoolCanvas.balls[secondBall][17] != 100) {
                                PoolCanvas.balls[secondBall][22] = 1;
                                if (firstBall == 0 && PoolCanvas.activeBall < 0) PoolCanvas.activeBall = PoolCanvas.balls[secondBall][17];
                            } else if (PoolCanvas.balls[secondBall][17] == 100) {
                                PoolCanvas.balls[secondBall][21] = 0;
                                PoolCanvas.balls[secondBall][5] = Math.abs(PoolCanvas.balls[secondBall][3]) + Math.abs(PoolCanvas.balls[secondBall][4]);
                                // 2228224 is 34 << 16. A slower hit lifts the ball 2 px; a faster
                                // one lifts it 1 px and can set activeBall to 100.
                                if (PoolCanvas.balls[secondBall][5] < 2228224) {
                                    PoolCanvas.aiEnabled = true;
                                    PoolCanvas.balls[secondBall][2] = 131072;
                                } else {
                                    if (PoolCanvas.activeBall < 0) {
                                        PoolCanvas.activeBall = 100;
                                    }
                                    PoolCanvas.balls[secondBall][2] = 65536;
                                }

                                // Resting type-101 balls at exactly the same x and y start moving
                                // with a quarter of this velocity.
                                for (int k = 0; k < 16; ++k) {
                                    if (secondBall != k && PoolCanvas.balls[k][17] == 101) {
                                        if (PoolCanvas.balls[k][22] == 0) {
                                            if (PoolCanvas.balls[k][0] == PoolCanvas.balls[secondBall][0]) {
                                                if (PoolCanvas.balls[k][1] == PoolCanvas.balls[secondBall][1]) {
                                                    PoolCanvas.balls[k][3] = PoolCanvas.balls[secondBall][3] >> 2;
                                                    PoolCanvas.balls[k][4] = PoolCanvas.balls[secondBall][4] >> 2;
                                                    PoolCanvas.balls[k][22] = 1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            PoolCanvas.balls[firstBall][3] -= (ivx >> 4) * (impulse >> 4) >> 8;
                            PoolCanvas.balls[firstBall][4] -= (ivy >> 4) * (impulse >> 4) >> 8;
                            if (PoolCanvas.balls[firstBall][17] != 100) {
                                PoolCanvas.balls[firstBall][22] = 1;
                            } else {
                                PoolCanvas.balls[firstBall][21] = 0;
                                PoolCanvas.balls[firstBall][2] = 98304;
                            }
                            if (firstBall == 0) {
                                if (PoolCanvas.balls[secondBall][17] == 101) {
                                    // The slot offset uses the same three-entries-per-ball stride
                                    // as frameData.
                                    PoolCanvas.hitBallIndex = secondBall * 3;
                                    PoolCanvas.hitFrame = PoolCanvas.frameIndex;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    // The cue ball's stored spin (14, 15), combined with ball[9] and ball[10], is
                    // applied at its first contact and then cleared, so it applies only once.
                    if (firstBall == 0) {
                        if (PoolCanvas.balls[firstBall][14] != 0 || PoolCanvas.balls[firstBall][15] != 0) {
                            PoolCanvas.balls[firstBall][3] += PoolCanvas.balls[firstBall][9] * PoolCanvas.balls[firstBall][14] + PoolCanvas.balls[firstBall][10] * PoolCanvas.balls[firstBall][15] >> 6;
                            PoolCanvas.balls[firstBall][4] += PoolCanvas.balls[firstBall][10] * PoolCanvas.balls[firstBall][14] - PoolCanvas.balls[firstBall][9] * PoolCanvas.balls[firstBall][15] >> 6;
                            PoolCanvas.balls[firstBall][14] = (PoolCanvas.balls[firstBall][15] = 0);
                        }
                    }
                }
            }
            // enable to write record data.
            boolean memo_a = true;

            // Stop recording when the buffer would overflow
            if (PoolCanvas.mapCol + 15 + 2 + PoolCanvas.extraCount * 2 >= 2800) {
                memo_a = false;
            }

            // Moving balls check
            PoolCanvas.anyMoving = 0;

            for (int ballIdx3 = 0; ballIdx3 < 16; ++ballIdx3) {
                final int[] ball = PoolCanvas.balls[ballIdx3];
                // pack the x/y deltas into one short
                if (memo_a) {
                    if (ball[21] == 0 && ball[17] != 100) {
                        PoolCanvas.ballPositions[PoolCanvas.mapCol + 0] = -32640;
                    } else {
                        final int dxr = (ball[0] >> 16) - PoolCanvas.ballPositions2[(ballIdx3 << 1) + 0];
                        final int dyr = (ball[1] >> 16) - PoolCanvas.ballPositions2[(ballIdx3 << 1) + 1];
                        // Pixel deltas are packed as y in the high byte and x in the low byte, so
                        // each must fit in 8 bits. Example: dx = -3, dy = 2 gives 0x02FD.
                        PoolCanvas.ballPositions[PoolCanvas.mapCol + 0] = (short) ((dyr & 255) << 8 | (dxr & 255) << 0);
                    }
                    ++PoolCanvas.mapCol;
                    if (ballIdx3 == 0 || ball[17] == 100 || ball[17] == 101) {
                        PoolCanvas.ballPositions[PoolCanvas.mapCol + 0] = (short) (ball[2] >> 16);
                        ++PoolCanvas.mapCol;
                    }
                }

                // The reference is updated even when recording has stopped.
                PoolCanvas.ballPositions2[(ballIdx3 << 1) + 0] = ball[0] >> 16;
                PoolCanvas.ballPositions2[(ballIdx3 << 1) + 1] = ball[1] >> 16;
                if (ball[21] == 0 && ball[17] != 100) {
                    // Only the x slot gets the marker; y and z keep old values.
                    PoolCanvas.frameData[PoolCanvas.frameIndex][ballIdx3 * 3 + 0] = -32768;
                } else {
                    PoolCanvas.frameData[PoolCanvas.frameIndex][ballIdx3 * 3 + 0] = (short) ((ball[0] + 32768) >> 16);
                    PoolCanvas.frameData[PoolCanvas.frameIndex][ballIdx3 * 3 + 1] = (short) ((ball[1] + 32768) >> 16);
                    // A negative z is the raw sink countdown and is stored as is. Otherwise z is
                    // stored in rounded pixels.
                    if (ball[2] < 0) {
                        PoolCanvas.frameData[PoolCanvas.frameIndex][ballIdx3 * 3 + 2] = (short) ball[2];
                    } else {
                        PoolCanvas.frameData[PoolCanvas.frameIndex][ballIdx3 * 3 + 2] = (short) ((ball[2] + 32768) >> 16);
                    }

                    if (ball[22] != 0 || ball[21] == 2) {
                        if (ballIdx3 == 0) {
                            // Always add spin for cue ball
                            final int spinA = ball[3] * ball[16] >> 12;
                            final int spinB = ball[4] * ball[16] >> 12;
                            ball[3] = ball[3] - spinA + spinB;
                            ball[4] = ball[4] - spinB - spinA;
                            ball[16] = (ball[16] * 125 >> 7);
                        }
                        // Rolling friction keeps 125/128, about 97.7% per frame.
                        ball[3] = ball[3] * 125 >> 7;
                        ball[4] = ball[4] * 125 >> 7;
                        // Gravity while off the table surface
                        if (ball[2] != 0) {
                            // Gravity is 294912 = 4.5 px per frame², added only while z is
                            // nonzero.
                            ball[5] -= 294912;
                        }

                        int vx = ball[3];
                        int vy = ball[4];
                        if (vx < 0) vx = -vx;
                        if (vy < 0) vy = -vy;
                        // A ball stops below 1 px per frame on both axes when on the surface.
                        // Sinking balls never stop here, so they keep anyMoving at 1.
                        if (vx < 65536 && vy < 65536 && ball[2] == 0 && ball[21] != 2) {
                            ball[3] = 0;
                            ball[4] = 0;
                            ball[22] = 0;
                        } else {
                            PoolCanvas.anyMoving = 1;
                        }
                    }
                }
            }
            // Terminate the record
            if (memo_a) {
                PoolCanvas.ballPositions[PoolCanvas.mapCol + 0] = (short) PoolCanvas.aimReady;
                ++PoolCanvas.mapCol;
                PoolCanvas.ballPositions[PoolCanvas.mapCol + 0] = -32639;
            }

            // Both fields move toward zero by 2 per frame and never cross it.
            if (PoolCanvas.balls[0][14] > 0) {
                PoolCanvas.balls[0][14] -= 2;
                if (PoolCanvas.balls[0][14] < 0) PoolCanvas.balls[0][14] = 0;
            } else if (PoolCanvas.balls[0][14] < 0) {
                PoolCanvas.balls[0][14] += 2;
                if (PoolCanvas.balls[0][14] > 0) PoolCanvas.balls[0][14] = 0;
            }
            if (PoolCanvas.balls[0][15] > 0) {
                PoolCanvas.balls[0][15] -= 2;
                if (PoolCanvas.balls[0][15] < 0) PoolCanvas.balls[0][15] = 0;
            } else if (PoolCanvas.balls[0][15] < 0) {
                PoolCanvas.balls[0][15] += 2;
                if (PoolCanvas.balls[0][15] > 0) PoolCanvas.balls[0][15] = 0;
            }
            // Once all balls rest, the first-call batch of frames ends early.
            if (PoolCanvas.anyMoving == 0) {
                return;
            }
        }
    }

}
