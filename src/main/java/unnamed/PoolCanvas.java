package unnamed;

import com.iplay._3dpool3.Pool3;
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that owns the game loop. run advances the current level once per tick and
 * paint draws it; level selects loading, logo, menus, fade-in, game or exit.
 */
public final class PoolCanvas
        extends Canvas implements Runnable {
    public static Pool3 pool;
    public static PoolTable drawer;
    private static boolean gameStarted;
    public static Thread gameThread;
    private static byte[] keyActions;
    public static int keyState;
    public static boolean ballInPlay;
    private static Image tableImage;
    public static int logoTimer;
    private static int logoStage;
    public static int countdown;
    public static int level;
    public static int nextMode;
    public static boolean exitPending = false;
    public static boolean keyHeld;
    public static Random random;
    private static String[] sfxNames = new String[]{"hitcue", "pocket", "select", "cheer"};
    private static String[] musicNames = new String[]{"music"};
    private static int[] dataTable;
    private static Image backBuffer;
    public static boolean wasHidden = false;
    private static Graphics backGraphics;
    public static Image boardImage;
    private static int[] menuItems = new int[6];
    private static int ballCount;
    public static int frameCount2;
    private static int cueX;
    private static int hitIndex = -1;
    public static char[] charBuffer;
    public static int idleTicks = 0;
    public static int ballOverride = -1;
    public int state = 0;
    private static short[] ballPositions;
    public static boolean aimLocked = false;
    public static boolean isWaiting;
    private static short[] ballVelocities;
    private static int[] pocketedBalls;
    private static byte turnFlags;
    private static int cueAngle;
    private static int cuePower;
    private static int spinX;
    private static int spinY;
    private static short[] trajectory;
    private static byte foulType;
    private static byte breakState = 0;
    private static int frameCounter = 0;
    private static short originX = 0;
    private static short originY = 0;
    private static int scrollOffset = 0;
    private static int scrollTarget;
    private static boolean shotInProgress = false;
    private static boolean ballsMoving;
    private static int aimSpeed = 5;
    private static int aimTimer;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTargetX;
    private static int cursorTargetY;
    public static int player1Score;
    public static int player2Score;
    public static int roundCount;
    public static int currentKey;
    public static int shotPhase;
    private static int shotDelay;
    private static int resultDelay;
    public static int difficulty2 = 2;
    public static int power;
    private static int powerStep;
    private static int powerDirection;
    private static int powerTimer;
    public static int currentPlayer;
    public static int opponentType;
    private static int messageTimer;
    private static int messageId;
    public static int score;
    private static int bonusScore;
    private static int comboCount;
    private static int pottedCount;
    public static int[] playerScores;
    private static int[] foulCounts = {0, 0};
    private static int camDistance;
    private static int camHeight;
    private static int camYaw;
    private static int camPitch;
    private static int camTargetX;
    private static int camTargetY;
    private static int camTargetZ;
    private static int camZoom;
    public static int targetBall;
    public static int selectedBall = -1;
    public static int menuVariant;
    private static int menuCursor;
    public static int counter;
    private static int menuScroll;
    private static int menuTimer;
    private static int blinkTimer;
    private static int fadeLevel;
    private static int fadeStep;
    public static boolean replayMode;
    private static int[] ballFlags = new int[32];
    private static short[] pathPoints;
    private static int pathLength;
    private static int replayFrame;
    private static int replayLength;
    public static int[] prizeMoney = {2000, 5000, 7500, 9000, 15000, 20000, 40000, 60000, 150000, 275000, 350000};
    public static int money = 0;
    public static int bet;
    public static boolean unlockedAll;
    public static int allowedActions = 6;
    public static byte[][] achievementFlags;
    public static byte[][] attemptCounts;
    private static byte[] stageTypes = {1, 1, 1, 2, 1, 2, 1, 1, 1, 2, 1, 1, 2, 2, 1};
    public static byte[][] stageIndices;
    public static byte[] ballSlots;
    private static byte[] rackLayouts;
    public static boolean needsRedraw;
    private static int tableLeft;
    private static int tableTop;
    private static int tableRight;
    private static int tableBottom;
    private static int pocketRadius;
    private static int ballRadius;
    private static int cushionWidth;
    private static int viewX;
    private static int viewY;
    private static int viewZoom;
    private static int angleDelta;
    private static boolean aimAssist;
    private static int[] angleTable;
    private static int aimAngle;
    private static boolean aimChanged;
    private static int activeBall;
    private static int tableWidth;
    private static int highlightIndex;
    private static int eventCount;
    private static int eventTimer;
    private static boolean cueBallHit;
    private static boolean cushionHit;
    private static int firstContact;
    private static boolean ballPotted;
    private static int collisionCount;
    private static int collisionBall;
    private static int collisionTime;
    private static int[] ballIndices;
    private static int cueOffset;
    private static int[][] balls;
    private static int currentFrame;
    private static int frameStep;
    private static short[][] ballPaths;
    private static int[] historyBuffer;
    private static int[] projected;
    private static int[] ballOrder;
    private static int bestDistSq;
    private static int bestDist;
    private static int retryCount;
    private static int aiTarget;
    private static int aiPocket;
    private static int aiAngle;
    private static int aiPower;
    private static int aiSpin;
    private static int aiDelay;
    private static int aiThinkTime;
    private static int aiErrorRange;
    private static int aiLevel;
    public static int[] highScores;
    private static int hudOffset;
    private static Image[] ballImages;
    private static byte[] aimData;
    private static Image nineBallsImage;
    private static byte[] arrowClip;
    private static byte[] hudClip;
    private static byte[] fontWidths;
    private static byte[] fontOffsets;
    private static Image bannerImage;
    private static Image hudImage;
    private static Image backImage;
    private static Image camImage;
    private static Image fontImage;
    private static Image arrowImage;
    private static Image powerBarImage;
    private static Image spinImage;
    private static Image cueImage;
    private static Image iconImage;
    private static Image panelImage;
    private static Image titleImage;
    private static Image menuImage;
    private static Image cursorImage;
    private static Image shadowImage;
    private static short[] challengeData;
    private static Graphics3D renderer3D = new Graphics3D();
    private static int[] ballColors = new int[]{49049, 12582912, 3174560, 9466016};
    private static int[][] cushionLayout = new int[][]{{0xfe, 0, 0x01, 0x01, 0, 0xff, 0, 0x01, 0, 0x01, 0x01, 0, 0x01, 0, 0x01, 0}, {254, 0, 1, 1, 0, 255, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1}, {254, 1, 6, 7, 4, 255, 3, 2, 8, 5}};
    private static int[][] cushionLayout2 = new int[][]{{0, 3, 1, 0x01, 3, 8, 3, 1, 3, 0x01, 0x01, 3, 0x01, 3, 0x01, 3}, {0, 0x0f, 3, 2, 10, 8, 12, 6, 1, 11, 0x0d, 9, 5, 14, 7, 4}, {0, 1, 6, 7, 4, 9, 3, 2, 8, 5}};
    private static int[][] cameraLayout = new int[][]{{0, 0, 0, 0, 7208960}, {-92, 0, 0, 0, 1966080}, {-100, 0, 0, 0, 1966080}, {-92, 0, 0, 0, 1966080}, {-100, 0, 0, 0, 1966080}, {-72, 10, 0, -100, 4915200}, {-72, 246, 0, 100, 4915200}, {-60, 10, 0, -100, 4915200}, {-60, 246, 0, 100, 4915200}, {-92, 328, -80, 180, 1966080}, {-92, 392, -80, 0, 1966080}, {-92, 456, -80, -180, 1966080}, {-92, 184, 80, 180, 1966080}, {-92, 120, 80, 0, 1966080}, {-92, 56, 80, -180, 1966080}, {-92, 56, 80, -180, 1966080}, {-92, 56, 80, -180, 1966080}};
    public static int[][] ballLayout = new int[][]{{8, 4, 50, 50, -5, 0, 0, 10000, 25}, {10, 4, 96, 92, 0, 1, 1, 200, 25}, {10, 4, 100, 100, 0, 1, 1, 100, 12}};
    private static int[] cueLayout = new int[]{10, 3, 100, 100, 0, 1, 1, 100, 12};
    private static int lightLevel;
    private static int[] ballStatus = new int[32];
    private static int figureCount;
    private static Figure tableFigure;
    private static FigureLayout tableLayout;
    private static Effect3D tableEffect;
    private static Figure cueFigure;
    private static FigureLayout cueLayout3d;
    private static Effect3D cueEffect;
    private static Figure[] ballFigures;
    private static FigureLayout ballFigureLayout;
    private static Effect3D ballEffect;
    private static boolean[] ballVisible;
    private static byte[][] ballTable = new byte[][]{{6, 1, 2, 3, 4, 5}, {8, 1, 2, 3, 4, 5, 6, 7}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {6, 1, 2, 3, 4, 5}};
    private static AffineTrans viewTrans;
    private static AffineTrans cameraTrans;
    private static AffineTrans rotateTrans;
    private static AffineTrans ballTrans;
    private static AffineTrans cueTrans;
    private static AffineTrans tempTrans;
    private static int projectionWidth;
    private static int projectionHeight;
    private static Figure shadowFigure;
    private static FigureLayout shadowLayout;
    private static Effect3D shadowEffect;
    private static boolean shadowsEnabled;
    private static Effect3D playerEffect;
    private static FigureLayout playerLayout;
    private static Figure playerFigure;
    private static ActionTable playerActions;
    private static Figure player2Figure;
    private static ActionTable player2Actions;
    private static Figure player3Figure;
    private static ActionTable player3Actions;
    private static Figure player4Figure;
    private static ActionTable player4Actions;
    private static Figure player5Figure;
    private static ActionTable player5Actions;
    private static int actionFrame;
    private static boolean cameraFollow = false;
    private static int cueSpeed = -1;
    private static int hintMode = -1;
    private static int hintTimer;
    private static int hintX;
    private static int hintY;
    private static short[] powerTableA = new short[]{10, 40, 50, 80, 90, 120, 140};
    private static short[] powerTableB = new short[]{20, 50, 70, 90, 110, 140, 160};
    private static int powerLevel;
    private static int powerIndex;
    private static int[][] angleLayout = new int[][]{{-100, -200, 200, 400, 0, 0, 0, 0}, {-100, -200, 200, 400, -300, 0, 200, 200}, {-100, -200, 200, 400, 100, 0, 200, 400}, {-100, -90, 200, 346, 0, 0, 0, 0}};

    static {
        byte[][] ballPattern = {{0, 1, 0, 1, 0, 1, 2, 1, 0, 1}, {1, 1, 0, 1, 0, 1, 1, 1, 0, 1}, {1, 1, 1, 0, 1, 0, 1, 0, 1, 1}};
        stageIndices = new byte[][]{{0, 99, 1, 99, 2, 3, 99, 99, 99, 4, 99}, {5, 99, 6, 99, 7, 8, 99, 99, 99, 9, 99},
                {10, 99, 11, 99, 12, 13, 99, 99, 99, 14, 99}};
        ballSlots = new byte[]{0, 4, 9, 6, 14, 7, 3, 11, 5, 12, 1, 2, 10, 8, 13};
        rackLayouts = new byte[]{39, 68, 23, 0, 0, 0, 0, 23, 68, 31, 0, 0, 0, -128, 18, 0, 62, 0, 0, 64, 0, 20, 48, 53, 0, 0, 0,
                0, 25, 68, 29, 0, 0, 0, 0, 20, 48, 31, 0, 0, 64, 0, 7, 76, 31, 0, 0, 0, 0, 22, 80, 31, 0, 0, 64, 0, 4,
                8, 54, 0, 0, 0, 0, 30, 72, 62, -6, 0, 0, 0, 0, 0, 12, 0, 0, 0, -128, 17, 52, 39, 0, 1, 0, 0, 37, 75, 31,
                0, 0, 0, 0, 0, 0, 31, 0, 0, 64, 0, 36, 75, 31, 0, -2, 0, 0};
        angleDelta = 0;
        projected = new int[12];
        ballOrder = new int[8];
        int[] ballPalette = {16777215, 16768273, 3386077, 16711680, 16738047, 16742144, 65331, 6684706, 0, 16768273, 3386077,
                16711680, 16738047, 16742144, 43554, 5570577};
        int[] paletteGroups = {0, 0, 1, 1, 0, 3, 0, 1, 0, 1, 1, 0, 1, 0, 1, 0};
        byte[][] pocketRows = {{2, 8, 28, 16, 1, 12, 30, 12, 0, 13, 32, 6, -1}, {2, 8, 27, 15, 1, 9, 29, 13, 0, 13, 31, 5, -1},
                {2, 7, 26, 16, 1, 9, 28, 12, 0, 12, 30, 6, -1}, {2, 7, 25, 15, 1, 8, 27, 13, 0, 12, 29, 5, -1},
                {2, 7, 24, 14, 1, 8, 26, 12, 0, 12, 28, 4, -1}, {2, 7, 23, 13, 1, 8, 25, 11, 0, 11, 27, 5, -1},
                {2, 7, 22, 12, 1, 8, 24, 10, 0, 10, 26, 6, -1}, {1, 7, 23, 11, 0, 10, 25, 5, -1},
                {1, 7, 22, 10, 0, 9, 24, 6, -1}, {1, 6, 21, 11, 0, 9, 23, 5, -1}, {1, 6, 20, 10, 0, 9, 22, 5, -1},
                {1, 6, 19, 9, 0, 8, 21, 5, -1}, {1, 6, 18, 8, 0, 8, 20, 4, -1}, {1, 5, 17, 9, 0, 7, 19, 5, -1},
                {1, 5, 16, 8, 0, 7, 18, 4, -1}, {1, 5, 15, 7, 0, 6, 17, 5, -1}, {1, 4, 14, 8, 0, 5, 16, 6, -1},
                {1, 4, 13, 7, 0, 5, 15, 5, -1}, {1, 4, 12, 6, 0, 5, 14, 4, -1}, {1, 4, 11, 5, 0, 5, 13, 3, -1},
                {1, 3, 10, 1, 0, 4, 12, 4, -1}, {1, 3, 9, 5, 0, 4, 11, 3, -1}, {1, 3, 8, 4, 0, 4, 10, 2, -1},
                {0, 3, 9, 3, -1}, {1, 2, 6, 1, 0, 3, 8, 2, -1}, {0, 2, 7, 3, -1}, {0, 2, 6, 2, -1}, {0, 1, 5, 3, -1},
                {0, 1, 4, 2, -1}, {0, 1, 3, 1, -1}, {0, 0, 1, 2, -1}, {-1}};
        int[] cueIndices = {1, 2, 3, 0, 1, 2, 2, 3, 0, 3, 2, 0};
    }

    /**
     * Runs full screen. The sound and data helpers are constructed for their effects, and level 0
     * makes the first ticks run loadGame.
     */
    public PoolCanvas(Pool3 pool) {
        setFullScreenMode(true);
        // pool is static, so the most recently constructed canvas sets it for all code that reads
        // it.
        this.pool = pool;
        new SoundManager(pool);
        new Distances(pool);
        gameStarted = true;
        setScreen(0);
    }

    private static void loadGame() {
        // Resources load only once logoTimer has counted down below zero. initArrays runs on every
        // call, before and after loading.
        if (--logoTimer < 0) {
            Font.getFont(32, 1, 16);
            Distances.init();
            dataTable = Distances.loadData();
            random = new Random();
            keyActions = new byte[256];
            SoundManager.load(sfxNames, 4, musicNames, 1);
            drawer = new PoolTable(Pool3.instance);
            // Clears the table before the specific entries are filled in, so any code not listed
            // maps to no action.
            for (int i = 0; i < 255; ++i) {
                keyActions[i] = 0;
            }
            // key codes (masked to a byte) mapped to action bits
            keyActions[50] = 4;
            keyActions[56] = 8;
            keyActions[52] = 1;
            keyActions[54] = 2;
            keyActions[53] = 16;
            keyActions[42] = -128;
            // Codes -3, -4, -1, -2 and -5 mask to 253, 252, 255, 254 and 251. They carry the same
            // action bits as the digit keys '4', '6', '2', '8' and '5' above.
            keyActions[253] = 1;
            keyActions[252] = 2;
            keyActions[255] = 4;
            keyActions[254] = 8;
            keyActions[251] = 16;
            keyActions[250] = 64;
            keyActions[249] = 32;
            System.gc();
            cueX = 2;
            setScreen(3);
            nextMode = 4;
        }
        initArrays();
    }

    /**
     * A new thread is created only when none is set. PoolTable.resume is called on every show.
     */
    public final synchronized void startThread() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
        PoolTable.resume();
    }

    public static synchronized void stopThread() {
        gameThread = null;
    }

    /**
     * Stops sound and the game thread together. wasHidden tells showNotify to reload the sound
     * set.
     */
    public final void hideNotify() {
        ballInPlay = true;
        needsRedraw = true;
        countdown = 5;
        wasHidden = true;
        SoundManager.stopAll();
        stopThread();
    }

    public final void showNotify() {
        startThread();
        keyState = 0;
        needsRedraw = true;
        PoolTable.refreshCounter = 10;
        if (wasHidden) {
            SoundManager.load(sfxNames, 4, musicNames, 1);
        }
        // Music resumes after hiding only in level 4 with sound on. Other screens restart it
        // themselves.
        if (wasHidden && PoolTable.soundSetting == 1
                && level == 4 && SoundManager.hasMusic()) {
            SoundManager.playMusic(0, false);
        }
        wasHidden = false;
    }

    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        keyState = 0;
        keyHeld = false;
    }

    public final void keyPressed(int keyCode) {
        int i;
        // The key code is masked to its low byte, so negative codes index the table too (-3
        // becomes 253). Masking the read with 0xff turns the stored -128 into 128.
        keyState = keyActions[keyCode & 0xff] & 0xff;
        // The action is recorded before this check. A key pressed while loading still sets
        // keyState, but the digit, '#' and text-entry handling below is skipped until loadGame has
        // created the drawer.
        if (drawer == null) {
            return;
        }
        if (keyCode == 49) {
            angleDelta = -1;
        }
        if (keyCode == 51) {
            angleDelta = 1;
        }
        // '#' followed by two digits enters a cheat code
        if (idleTicks == 2 && keyCode >= 48 && keyCode <= 57) {
            this.state += keyCode - 48;
            if (level == 6) {
                if (this.state == 99) {
                    shotDelay = 25;
                    currentPlayer = 0;
                    menuVariant = 2;
                    if (PoolTable.stageIndex != 99 && PoolTable.gameType == 2) {
                        shotPhase = 2;
                        attemptCounts[PoolTable.profileIndex][PoolTable.stageNumber]++;
                        PoolCanvas.showScreen(23);
                    } else {
                        PoolCanvas.showScreen(15);
                    }
                } else if (this.state == 98) {
                    menuVariant = 1;
                    shotDelay = 25;
                    if (PoolTable.stageIndex != 99 && PoolTable.gameType == 2) {
                        shotPhase = 2;
                        attemptCounts[PoolTable.profileIndex][PoolTable.stageNumber]++;
                        PoolCanvas.showScreen(22);
                    } else {
                        currentPlayer = 1;
                        PoolCanvas.showScreen(15);
                    }
                } else if (this.state == 97) {
                    difficulty2 = 2;
                } else if (this.state == 96) {
                    difficulty2 = 1;
                } else if (this.state == 95) {
                    difficulty2 = 0;
                } else if (this.state == 93) {
                    // ballOverride starts at -1, so the first use gives 0. The values 54, 55 and
                    // 56 open their own screens, and anything from 57 up wraps back to 0.
                    ++ballOverride;
                    if (ballOverride == 54) {
                        PoolCanvas.showScreen(44);
                    } else if (ballOverride == 55) {
                        PoolCanvas.showScreen(48);
                    } else if (ballOverride == 56) {
                        PoolCanvas.showScreen(49);
                    } else if (ballOverride > 53) {
                        ballOverride = 0;
                        PoolCanvas.showScreen(51);
                    } else {
                        PoolCanvas.showScreen(51);
                    }
                } else if (this.state == 92) {
                    // Wraps past 55 to 0 before the value is written into the menu.
                    ++ballOverride;
                    if (ballOverride > 55) {
                        ballOverride = 0;
                    }
                    PoolTable.menuValues[117] = ballOverride;
                    PoolTable.openMenu(11);
                    currentKey = 52;
                }
            } else if (this.state > 0 && this.state < 16) {
                PoolTable.stageIndex = ballSlots[this.state - 1];
                PoolTable.gameType = 2;
                PoolTable.playMode = 4;
                power = 31;
                counter = -1;
                shotPhase = 0;
                isWaiting = true;
                PoolTable.startMatch();
            } else if (this.state == 94 && PoolTable.menuId == 14) {
                // All eleven flags are set to 2 first, and then index 6 is overwritten with 1.
                // Swapping these steps would leave index 6 at 2.
                for (i = 0; i < 11; ++i) {
                    achievementFlags[PoolTable.profileIndex][i] = 2;
                }
                achievementFlags[PoolTable.profileIndex][6] = 1;
                PoolTable.openMenu(14);
            }
            // Every two-digit code, recognised or not, ends the sequence. Another '#' is needed to
            // start a new one.
            idleTicks = 0;
        }
        // The first digit after '#' supplies the tens, so '0' followed by a digit reaches the
        // single-digit codes 1..9.
        if (idleTicks == 1 && keyCode >= 48 && keyCode <= 57) {
            this.state = (keyCode - 48) * 10;
            idleTicks = 2;
        }
        if (keyCode == 35) {
            idleTicks = 1;
            this.state = 0;
        }
        if (PoolTable.inputField != null) {
            // keyState 32 comes from table entry 249, which is code -7 after masking. Codes -1, -2
            // or that key end text entry without passing the key on.
            if (keyCode == -1 || keyCode == -2 || keyState == 32) {
                PoolTable.inputActive = false;
                return;
            } else if (PoolTable.inputActive) {
                KeyHandler.handleKey(keyCode, keyState);
                keyState = 0;
                return;
            }
        }
    }

    public final void run() {
        // The loop ends when stopThread clears gameThread, so a hidden canvas stops ticking. The
        // next showNotify starts a fresh thread.
        while (gameThread != null) {
            // Marking the ball in play while hidden makes the level 6 paint skip drawFrame.
            if (!isShown()) {
                ballInPlay = true;
            }
            long l = System.currentTimeMillis();
            switch (level) {
                case 0: {
                    loadGame();
                    break;
                }
                case 2: {
                    updateLogo();
                    break;
                }
                case 3: {
                    updateCountdown();
                    break;
                }
                case 4:
                case 7: {
                    PoolTable.processInput(keyState);
                    keyState = 0;
                    break;
                }
                case 5: {
                    updateFade();
                    break;
                }
                case 6: {
                    if (Pool3.instance == null) break;
                    updateGame();
                    break;
                }
            }
            // A pending action from menu 1 or 2 is replayed as input 8 after this tick's level
            // update. That is the same bit the '8' key and code -2 produce.
            if ((PoolTable.menuId == 1 || PoolTable.menuId == 2) && PoolTable.pendingAction) {
                PoolTable.pendingAction = false;
                PoolTable.processInput(8);
            }
            repaint();
            serviceRepaints();
            long l2 = System.currentTimeMillis();
            // Pads each tick to 100 ms: 30 ms of work sleeps 70 ms, and a tick over budget sleeps
            // 0, so updates run at most about ten times a second.
            if ((l2 = 100L - (l2 - l)) < 0L) {
                l2 = 0L;
            }
            try {
                Thread.sleep(l2);
            } catch (Exception exception) {
            }
            // exitPending is only set by paint in level 9. So the app quits on the tick after a
            // black frame has been painted.
            if (level == 9 && exitPending) {
                pool.quit();
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (gameStarted) {
            switch (level) {
                case 0: {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    break;
                }
                case 9: {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 320);
                    exitPending = true;
                    break;
                }
                case 2: {
                    drawLogo(graphics);
                    break;
                }
                case 3: {
                    drawLoading(graphics);
                    break;
                }
                case 4:
                case 7: {
                    PoolTable.draw(graphics);
                    break;
                }
                case 5: {
                    drawLoading(graphics);
                    break;
                }
                case 6: {
                    try {
                        // Game frames are drawn only while ballInPlay is false. Any exception from
                        // drawFrame drops that frame instead of ending paint.
                        if (!ballInPlay) {
                            drawFrame(graphics);
                        }
                        break;
                    } catch (Exception exception) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Clears keyState so a key read on the previous screen is not applied to the new one.
     */
    public static void setScreen(int nextLevel) {
        keyState = 0;
        level = nextLevel;
        switch (level) {
            case 2: {
                PoolTable.reset();
                tableImage = Distances.loadImage("/logo0.png");
                // Stores the current time truncated to int, so only the low 32 bits of the
                // milliseconds are kept.
                logoTimer = (int) System.currentTimeMillis();
                logoStage = 0;
                break;
            }
            case 3:
            // Level 5 counts down from 4 in updateFade before loading its steps. Level 3 shares
            // the start value.
            case 5: {
                countdown = 4;
                break;
            }
            case 6: {
                break;
            }
            case 4: {
                if (PoolTable.soundSetting == 1) {
                    // Sound is enabled only when bit 0 of allowedActions is set. The default value
                    // 6 has it clear.
                    SoundManager.setEnabled((allowedActions & 1) == 1);
                    // Music starts here only when musicState is 0 and a music track was loaded.
                    if (PoolTable.musicState != 0 || !SoundManager.hasMusic()) break;
                    SoundManager.playMusic(0, false);
                    break;
                }
                break;
            }
            case 12: {
                logoTimer = 5;
                break;
            }
            case 7: {
                break;
            }
            case 8: {
                break;
            }
            case 11: {
                break;
            }
        }
    }

    private static void drawLoading(Graphics graphics) {
        graphics.setColor(14155784);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 320);
        // Progress is passed as -countdown, which rises as the countdown goes negative.
        PoolTable.drawProgress(graphics, -countdown, 8);
    }

    /**
     * Runs one step per tick. Starting from countdown 4, it waits until countdown reaches 0,
     * resets the table once, then loads step -countdown = 0, 1, 2 ... on each later tick.
     */
    private static void updateFade() {
        --countdown;
        if (countdown == 0) {
            PoolTable.reset();
            frameCount2 = 0;
        }
        if (countdown > 0) {
            return;
        }
        PoolCanvas.loadStage(-countdown);
        // If loading the step left frameCount2 non-zero, resources are released and countdown
        // restarts at 5. That gives five idle ticks, another reset, and loading again from step 0.
        if (frameCount2 != 0) {
            PoolCanvas.releaseResources();
            countdown = 5;
            return;
        }
        // Step 12 is the last one. The round is started, one game update runs so the first frame
        // has state, and control passes to nextMode. From countdown 4 this takes 16 ticks, about
        // 1.6 s at the 100 ms pace.
        if (-countdown == 12) {
            PoolCanvas.startRound(true);
            PoolCanvas.updateGame();
            PoolCanvas.setScreen(nextMode);
        }
    }

}
