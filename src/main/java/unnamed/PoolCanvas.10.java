package unnamed;

import com.iplay._3dpool3.Pool3;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PoolCanvas extends Canvas implements Runnable {
    public static Pool3 pool;
    public static PoolTable drawer;
    private static boolean gameStarted;
    public static Thread gameThread;
    public static boolean ballInPlay;
    public static int level;
    public static Image boardImage;
    public static int frameCount2;
    public int state = 0;
    private static int stepCounter;
    private static boolean aiming = false;

    public static int gameMode;
    public static int matchType;
    public static int difficulty;
    public static int currentKey;
    public static int shotPhase;
    private static int pauseFrames;
    private static int cueDelay;
    public static int difficulty2 = 2;
    public static int power;
    private static int lastPlayer;
    public static int currentPlayer;
    public static int menuSelection;

    private static int prevState;
    public static int[] playerStats;
    private static int spinX;
    private static int spinY;
    private static int carryX;
    private static int carryY;
    public static int colorIndex;
    public static int selectedBall = -1;
    public static int resultCode;

    private static short[] ballPositions;
    private static int aimReady;
    private static int[] angleTable;

    private static int aimAngle;
    private static int bonusFlag;
    private static int assistFlag;
    private static boolean ballPocketed;
    private static int highlightIndex;
    private static int eightBallIndex;
    private static int[] ballIndices;

    private static int[][] balls;
    private static short[][] frameData;

    private static int[] historyBuffer;
    private static int retryCount;
    private static Image[] ballImages;
    private static byte[] ballBytes;

    private static Image shadowImage;
    private static byte[] aimData;
    private static byte[] arrowClip;
    private static byte[] cushionData;
    private static byte[] hudClip;

    private static Image ballShadowImage;
    private static Image cueStickImage;
    private static Image spinImage;
    private static Image powerImage;
    private static Image swerveImage;
    private static Image jumpImage;
    private static Image arrowImage;
    private static Image arrowImage2;
    private static Image cueImage;
    private static Image nineBallsImage;
    private static Image helpImage;
    private static Image panelImage;
    private static Image hudImage;
    private static Image cuesImage;
    private static Image cameraImage;
    private static short[] challengeData;

    /**
     * Paints the current screen selected by currentKey. Several screens also count pauseFrames or
     * cueDelay down once per paint and call showScreen, so painting drives their timing.
     */
    private static void paintScreen(Graphics g) {
        int clipX;
        int clipY;
        int frame;
        int dotX;
        int dotY;
        switch (currentKey) {
            case 0:
            case 41:
            case 42:
            case 43:
            case 46:
            case 47:
            case 50:
            default:
                return;

            case 1:
                // In gameMode 1, a screen showing only the loading graphic is drawn while the
                // current player differs from lastPlayer.
                if (gameMode == 1 && currentPlayer != lastPlayer) {
                    PoolTable.drawLoading(g);
                    return;
                }
                break;

            case 11:
                g.setClip(0, 0, 240, 320);
                // When gameMode is 0 and player 1 is current, only the clip is reset and nothing
                // else is drawn.
                if (gameMode == 0 && currentPlayer == 1) {
                    break;
                }

                // Anchor 36 is BOTTOM|LEFT, 40 is BOTTOM|RIGHT, 20 is TOP|LEFT and 10 is
                // VCENTER|RIGHT.
                g.drawImage(ballShadowImage, 2, 319, 36);
                // With aimReady at 0, four stripe triangles bracket the square at balls[0][18..20]
                // (x, y, size). Each sits 3 pixels outside one edge and narrows away from the
                // square.
                if (aimReady == 0) {
                    int x, y, size;

                    x = balls[0][18];
                    y = balls[0][19];
                    size = balls[0][20];

                    g.setGrayScale(255);
                    drawVerticalStripes(g, x - 3, y, size, -1);
                    drawVerticalStripes(g, x + size + 2, y, size, 1);
                    drawHorizontalStripes(g, x, y - 3, size, -1);
                    drawHorizontalStripes(g, x, y + size + 2, size, 1);

                }
                break;

            case 3:
                g.setClip(0, 0, 240, 320);
                g.drawImage(ballShadowImage, 2, 319, 36);
                g.drawImage(cueStickImage, 238, 319, 40);
                return;

            case 4:
                clipX = 0;
                clipY = 0;
                g.setColor(14155784);
                g.setClip(181, 0, 79, 320);
                g.fillRect(181, 0, 59, 320);
                g.drawImage(panelImage, 181, 0, 20);
                // The first draw shows the panel's top 40 rows. Each later 20-pixel slice draws
                // the image 20 pixels higher, so the image's rows 20-39 repeat down to y=320. The
                // image must therefore be at least 40 pixels tall.
                for (int i = 40; i < 320; i += 20)
                {
                    g.setClip(181, i, 20, 20);
                    g.drawImage(panelImage, 181, i - 20, 20);
                }

                g.setClip(0, 0, 240, 320);
                clipX = 203;
                if (carryX != 0) {
                    g.drawImage(swerveImage, 204, 170, 10);
                } else if (carryY != 0) {
                    g.drawImage(jumpImage, 204, 170, 10);
                } else {
                    g.drawImage(spinImage, 204, 170, 10);
                }
                g.drawImage(arrowImage, 203, 108, 20);
                // The clip height leaves out the bottom bar plus one pixel, so the 128-pixel red
                // column cannot paint over it.
                g.setClip(0, 0, 240, 320 - (PoolTable.getBarHeight(1) + 1));
                g.setColor(162, 0, 6);
                g.fillRect(218, 146, 6, 128);
                g.drawImage(cueImage, 216, 142, 20);
                g.setClip(0, 0, 240, 320);
                if (carryX != 0 || carryY != 0) {
                    // cushionData holds three 4-byte records (width, height, x offset, y offset)
                    // at offsets 0, 4 and 8, read unsigned with & 0xff. Record 8 is used when
                    // carryY is set, record 4 when carryX is negative, and record 0 otherwise. The
                    // clip position always uses the height byte of record 0. For example, if that
                    // byte is 20, clipY is 88, clipX is 209 for record 8 and 215 for record 4.
                    clipY = 108 - (cushionData[1] & 0xff);
                    frame = 0;
                    if (carryY != 0) {
                        frame = 8;
                        clipX = 219 - ((cushionData[1] & 0xff) >> 1);
                    } else if (carryX < 0) {
                        frame = 4;
                        clipX = 235 - (cushionData[1] & 0xff);
                    }
                    // The clip cuts one frame out of the helpImage sheet. Drawing the sheet at the
                    // clip origin minus the record's offsets puts that frame's top-left corner at
                    // the clip origin.
                    g.setClip(clipX, clipY, cushionData[frame + 0] & 0xff, cushionData[frame + 1] & 0xff);
                    g.drawImage(helpImage, clipX - (cushionData[frame + 2] & 0xff), clipY - (cushionData[frame + 3] & 0xff), 20);

                } else {
                    // The spin dot is centred on (clipX + 15, 124), which is (218, 124) with clipX
                    // = 203. spinY moves it right and a positive spinX moves it up. For example,
                    // spinY = 3 and spinX = 2 put the 3x3 dot's centre at (221, 122).
                    dotX = clipX + (15 + spinY);
                    dotY = 108 + (16 - spinX);
                    g.setColor(0);
                    g.fillRect(dotX - 1, dotY - 1, 3, 3);
                }
                g.setClip(0, 0, 240, 320);
                PoolTable.drawTable(g, false);
                PoolTable.drawControls(g);
                return;

            case 10:
            case 40:
                if ((PoolTable.viewMode == 2 || PoolTable.viewMode == 1) && (shotPhase == 0 || shotPhase == 1)) {
                    PoolTable.drawTable(g, true);
                }
                return;

            case 5:
                clipX = 0;
                clipY = 0;
                g.setColor(14155784);
                g.setClip(181, 0, 79, 320);
                g.fillRect(181, 0, 59, 320);
                g.drawImage(panelImage, 181, 0, 20);

                for (int j = 40; j < 320; j += 20) {
                    g.setClip(181, j, 20, 20);
                    g.drawImage(panelImage, 181, j - 20, 20);
                }
                g.setClip(0, 0, 240, 320);
                clipX = 0;
                g.drawImage(powerImage, 204, 170, 10);
                g.drawImage(arrowImage, 203, 108, 20);
                // Two 9x6 slices of boardImage. The second is drawn 5 pixels above its clip, so it
                // shows the image's rows 5-10 instead of rows 0-5.
                g.setClip(229, 157, 9, 6);
                g.drawImage(boardImage, 229, 157, 20);
                g.setClip(229, 188, 9, 6);
                g.drawImage(boardImage, 229, 183, 20);
                g.setClip(0, 0, 240, 320 - (PoolTable.getBarHeight(1) + 1));
                g.setColor(0);
                // Three tick marks 31 pixels apart, at y = 142, 173 and 204, beside the power bar.
                g.fillRect(211, 204, 16, 1);
                g.fillRect(211, 173, 16, 1);
                g.fillRect(211, 142, 16, 1);
                g.setColor(162, 0, 6);
                // Power shifts the cue and the red bar down together, with the bar starting 4
                // pixels below the cue's top. Power 2 matches the fixed spin-screen position (cue
                // at 142, bar at 146), and power 32 puts the cue at 172 and the bar at 176.
                g.fillRect(218, 142 + (power - 2) + 4, 6, 128);
                g.drawImage(cueImage, 216, 142 + (power - 2), 20);
                g.setClip(0, 0, 240, 320);
                PoolTable.drawTable(g, false);
                PoolTable.drawControls(g);
                return;

            case 6:
                PoolTable.drawLoading(g);
                // This countdown runs once per paint, and the transition fires only when it lands
                // exactly on 0. It must be set to a positive value before this screen is shown.
                pauseFrames--;
                if (pauseFrames == 0) {
                    showScreen(0);
                }
                return;

            case 13:
                PoolTable.drawLoading(g);
                pauseFrames--;
                if (pauseFrames == 0) {
                    // Before the turn can pass, prevState is stored as the player's best at
                    // playerStats[10] or [11] if it beats the stored value.
                    if (prevState > playerStats[10 + currentPlayer]) {
                        playerStats[10 + currentPlayer] = prevState;
                    }
                    // The turn passes (currentPlayer toggles between 0 and 1) unless gameMode is 3
                    // or matchType is 1. prevState is reset only when the turn passes.
                    if (gameMode != 3 && matchType != 1) {
                        prevState = 0;
                        currentPlayer ^= 1;
                    }
                    if (aimAngle < 5) {
                        if (difficulty == 0) {
                            if (aimAngle == 1 || aimAngle == 2 || aimAngle == 3) {
                                bonusFlag = 1;
                                assistFlag = 0;
                                showScreen(0);
                                return;
                            }
                            if (aimAngle == 4) {
                                // Uses the same condition as the turn change above, so the bonus
                                // flags are set only when the turn actually passed.
                                if (gameMode != 3 && matchType != 1) {
                                    bonusFlag = 1;
                                    assistFlag = 0;
                                }
                                placeCueBall();
                                showScreen(0);
                                return;
                            }

                        } else {
                            placeCueBall();
                            showScreen(0);
                            return;
                        }

                    } else if (aimAngle == 5) {
                        if (difficulty == 2) {
                            positionCueInHand();
                            if (balls[0][21] == 0) {
                                placeCueBall();
                                aimAngle = 4;
                            }
                            showScreen(0);

                        } else {
                            if (gameMode == 1 || (gameMode == 0 && currentPlayer == 0)) {
                                SoundPlayer.play(3, false);
                            }
                            // Waits 50 paints on screen 15 before the result screens.
                            pauseFrames = 50;
                            showScreen(15);
                        }
                        return;
                    }

                }
                return;

            case 14:
                PoolTable.drawLoading(g);
                pauseFrames--;
                if (pauseFrames == 0) {
                    prevState = 0;
                    currentPlayer ^= 1;
                    if (difficulty == 0) {
                        setupStage(false, false);
                        bonusFlag = 1;
                        assistFlag = 0;
                        aimAngle = 4;
                        showScreen(0);

                    } else if (difficulty == 2) {
                        if (balls[5][21] == 0) {
                            positionCueInHand();
                        }
                        placeCueBall();
                        aimAngle = 4;
                        showScreen(0);

                    } else if (gameMode == 0 && currentPlayer == 1) {
                        retryCount++;
                        // retryCount & 3 cycles 1, 2, 3, 0. On 1 the stage is reset and play
                        // resumes. On 2 and 3 the stage is reset and, after lastPlayer is set to
                        // 1, the turn is handed back to player 0 with a 25-frame wait on screen 6.
                        // On 0 play resumes without a reset.
                        if ((retryCount & 3) != 0) {
                            setupStage(false, false);
                            if ((retryCount & 3) == 1) {
                                showScreen(0);

                            } else {
                                lastPlayer = currentPlayer;
                                currentPlayer ^= 1;
                                pauseFrames = 25;
                                showScreen(6);
                            }
                            aimAngle = 4;
                        } else {
                            showScreen(0);
                        }
                    } else {
                        // Resetting aimReady to 0 makes the bracket stripes appear again on screen
                        // 11.
                        menuSelection = 0;
                        showScreen(28);
                        aimReady = 0;
                    }
                }
                return;

            case 45:
                g.setClip(0, 0, 240, 320);
                PoolTable.drawTable(g, false);
                return;

            case 12:
                // Shows only the loading graphic for cueDelay paints before the cue screen is
                // drawn.
                if (cueDelay > 0) {
                    cueDelay--;
                    PoolTable.drawLoading(g);
                    return;
                }
                if (aiming) {
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(cueStickImage, 238, 319, 40);
                    PoolTable.drawTable(g, true);
                    return;
                }
                g.setClip(0, 0, 240, 320);
                if ((PoolTable.viewMode == 2 || PoolTable.viewMode == 1) && shotPhase == 1) {
                    PoolTable.drawTable(g, true);
                }
                g.setClip(0, 0, 240, 320);
                g.drawImage(cueStickImage, 238, 319, 40);
                return;

            case 15:
                if (gameMode != 3) {
                    PoolTable.drawLoading(g);
                }
                pauseFrames--;
                if (pauseFrames == 0) {
                    // resultCode is 2 only when gameMode is 0 and player 0 is current; otherwise
                    // it is 1.
                    if (gameMode == 0 && currentPlayer == 0) {
                        resultCode = 2;
                    } else {
                        resultCode = 1;
                    }

                    // Goes to screen 48 when the highlighted ball is the eight ball and to screen
                    // 49 otherwise. highlightIndex is cleared so the next pass through this screen
                    // goes on to 51 or 16.
                    if (resultCode != 0 && ballPocketed && highlightIndex != -1) {
                        if (highlightIndex == eightBallIndex) {
                            showScreen(48);

                        } else {
                            showScreen(49);
                        }
                        highlightIndex = -1;
                        return;
                    }

                    if (matchType == 2) {
                        showScreen(51);

                    } else {
                        buildMenu();
                        showScreen(16);
                    }
                }
                return;

            case 31:
                PoolTable.drawLoading(g);
                pauseFrames--;
                if (pauseFrames == 0) {
                    showScreen(0);
                }
                return;

            case 16:
                PoolTable.drawLoading(g);
                return;

            case 17:
                PoolTable.drawLoading(g);
                return;

            case 18:
                PoolTable.drawLoading(g);
                // This screen is drawn once, then moves straight to screen 20 with the menu
                // selection reset.
                menuSelection = 0;
                showScreen(20);
                return;

            case 19:
                PoolTable.drawLoading(g);
                menuSelection = 0;
                showScreen(21);
                return;

            case 20:
            case 21:
                PoolTable.drawLoading(g);
                return;

            case 22:
                PoolTable.drawLoading(g);
                return;

            case 23:
                return;

            case 24:
                PoolTable.drawLoading(g);
                return;

            case 25:
                PoolTable.drawLoading(g);
                return;

            case 26:
                PoolTable.drawLoading(g);
                PoolTable.drawTable(g, false);
                return;

            case 27:
                PoolTable.drawLoading(g);
                return;

            case 28:
                PoolTable.drawLoading(g);
                return;

            case 29:
                PoolTable.drawLoading(g);
                return;

            case 30:
                PoolTable.drawLoading(g);
                return;

            case 32:
                g.setClip(0, 0, 240, 320);
                g.drawImage(cameraImage, 2, 319, 36);
                g.drawImage(cueStickImage, 238, 319, 40);
                return;

            case 33:
                PoolTable.drawLoading(g);
                PoolTable.drawTable(g, false);
                return;

            case 34:
                PoolTable.drawLoading(g);
                menuSelection = 0;
                showScreen(35);
                return;

            case 35:
            case 36:
                PoolTable.drawLoading(g);
                return;

            case 37:
            case 52:
                PoolTable.drawLoading(g);
                return;
            case 44:
            case 48:
            case 49:
                PoolTable.drawLoading(g);
                return;

            case 7:
            case 8:
            case 38:
            case 39:
                g.setClip(0, 0, 240, 320);
                if ((PoolTable.viewMode == 2 || PoolTable.viewMode == 1) && shotPhase == 0) {
                     PoolTable.drawTable(g, true);
                }
                g.setClip(0, 0, 240, 320);
                g.drawImage(cueStickImage, 238, 319, 40);
                return;
            case 51:
                PoolTable.drawLoading(g);
        }
    }

    // Draws vertical lines that shrink by two pixels each step, shifting by step horizontally
    private static void drawVerticalStripes(Graphics g, int x, int y, int length, int step) {
        // Each line starts one pixel lower and is two pixels shorter, so the lines stay centred on
        // the first one. Length 10 draws lines of 10, 8, 6, 4 and 2, and an odd length ends with a
        // line of 1.
        for (; length > 0; length -= 2) {
            g.fillRect(x, y, 1, length);
            x += step;
            y++;
        }
    }

    // Draws horizontal lines that shrink by two pixels each step, shifting by step vertically
    private static void drawHorizontalStripes(Graphics g, int x, int y, int length, int step) {
        // Each line starts one pixel further right and is two pixels shorter, so it stays centred
        // on the first line.
        for (; length > 0; length -= 2) {
            g.fillRect(x, y, length, 1);
            y += step;
            x++;
        }
    }

    /**
     * Loads one group of resources per stage, calling the garbage collector first to keep peak
     * memory lower. Any exception abandons the rest of that stage and sets frameCount2 to 1. Stage
     * numbers other than 0-8 only run the collector.
     */
    private static void loadStage(int stage) {
        System.gc();

        try {
            switch (stage) {
                case 0:
                    for (int i = 0; i < 8; i++) {
                        PoolTable.setEntry(3, i, -1);
                    }
                    return;

                case 1: {
                    ballImages = new Image[16];
                    byte[] imageData = ResourceLoader.readBytes("/solid.png", 1929);
                    byte[] palette = ResourceLoader.readBytes("/solidpal.bin", 233);

                    // Entries 0-8 come from the solid sheet and entries 9-15 from the stripe
                    // sheet, filling all 16 slots of ballImages.
                    for (int i = 0; i < 9; i++) {
                        ballImages[i] = ResourceLoader.decodePalettedImage(imageData, palette, 1929, i);
                    }

                    System.gc();
                    imageData = ResourceLoader.readBytes("/stripe.png", 2057);
                    palette = ResourceLoader.readBytes("/stripepal.bin", 225);

                    for (int i = 0; i < 7; i++) {
                        ballImages[i + 9] = ResourceLoader.decodePalettedImage(imageData, palette, 2057, i);
                    }

                    System.gc();
                    ballBytes = ResourceLoader.readBytes("/balls.bin", 128);
                    ballPositions = new short[2800];
                    return;
                }

                case 2:
                    challengeData = ResourceLoader.readShorts("/chals.bin", 960);
                    cueImage = Image.createImage("/cue.png");
                    cuesImage = Image.createImage("/cues.png");
                    cueStickImage = Image.createImage("/gm.png");
                    ballShadowImage = Image.createImage("/gs.png");
                    // Stage 2 loads the spin, power, swerve and jump labels, and stage 4 loads the
                    // HUD set.
                    loadLocalizedImages(PoolTable.language, false);
                    angleTable = new int[64];
                    frameData = new short[24][51];
                    balls = new int[16][27];
                    ballIndices = new int[16];
                    return;

                case 3:
                    setupStage(true, true);
                    return;

                case 5:
                    if (difficulty == 0 || matchType == 1) {

                        arrowImage2 = Image.createImage("/icons.png");
                    } else {
                        arrowImage2 = Image.createImage("/icons2.png");
                    }
                    arrowClip = ResourceLoader.readBytes("/icons.bin", 12);
                    arrowImage = Image.createImage("/cueball.png");
                    if (gameMode == 4) {
                        setupBottles();
                    }
                    return;

                case 6: {
                    byte[] palettes = ResourceLoader.readBytes("/shadpals.bin", 48);
                    byte[] shadowData = ResourceLoader.readBytes("/shadow.png", 288);
                    // selectedBall values 0-3 map to the same colorIndex. Any other value,
                    // including the initial -1, keeps the previous colorIndex.
                    switch (selectedBall) {
                        case 0:
                            colorIndex = 0;
                            break;
                        case 1:
                            colorIndex = 1;
                            break;
                        case 2:
                            colorIndex = 2;
                            break;
                        case 3:
                            colorIndex = 3;
                            break;
                    }
                    shadowImage = ResourceLoader.decodePalettedImage(shadowData, palettes, 288, colorIndex);
                    aimData = ResourceLoader.readBytes("/shadow.bin", 100);
                    return;
                }

                case 7:
                    historyBuffer = new int[300];
                    return;

                case 8:
                    System.gc();
                    return;

                case 4:
                    helpImage = Image.createImage("/spinjump.png");
                    cushionData = ResourceLoader.readBytes("/spinjump.bin", 12);

                    panelImage = Image.createImage("/rip.png");
                    loadLocalizedImages(PoolTable.language, true);
                    boardImage = Image.createImage("/mys.png");
                    nineBallsImage = Image.createImage("/9balls.png");
                    cameraImage = Image.createImage("/cam.png");
                    return;
            }
        } catch (Exception exception) {
            frameCount2 = 1;
            return;
        }
    }

    /**
     * Loads the label images for languages 0-4 by file suffix. The high flag picks the HUD image
     * and its 12-byte clip table instead of the four shot labels. Any other language leaves
     * binSize at 0, so nothing is loaded and the fields keep their previous values.
     */
    private static void loadLocalizedImages(int lang, boolean high) {
        int binSize = 0;
        String s = "_en";
        switch (lang) {
            case 0:
                s = "_en";
                binSize = 12;
                break;

            case 1:
                s = "_fr";
                binSize = 12;
                break;

            case 2:
                s = "_de";
                binSize = 12;
                break;

            case 3:
                s = "_it";
                binSize = 12;
                break;

            case 4:
                s = "_es";
                binSize = 12;
                break;
        }

        try {
            if (binSize != 0) {
                if (!high) {
                    spinImage = Image.createImage(new StringBuffer().append("/spin").append(s).append(".png").toString());
                    powerImage = Image.createImage(new StringBuffer().append("/power").append(s).append(".png").toString());
                    swerveImage = Image.createImage(new StringBuffer().append("/swerve").append(s).append(".png").toString());
                    jumpImage = Image.createImage(new StringBuffer().append("/jump").append(s).append(".png").toString());
                } else {
                    hudImage = Image.createImage(new StringBuffer().append("/hud").append(s).append(".png").toString());
                    hudClip = ResourceLoader.readBytes(new StringBuffer().append("/hud").append(s).append(".bin").toString(), binSize);
                }
            }
        } catch (Exception ex) {
            return;
        }
    }
}
