package unnamed;

import com.iplay._3dpool3.Pool3;
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas of the pool game.
 */
public final class PoolCanvas extends Canvas implements Runnable {

  public static Pool3 midlet;
  public static int keyState;
  public static boolean ballInPlay;
  private static Image tableImage;
  public static int logoTimer;
  private static int logoStage;
  public static int countdown;
  public static int menuIndex;
  public static int nextMode;
  public static boolean keyHeld;
  public static Random random;
  private static Image backBuffer;
  private static Graphics backGraphics;
  public static Image boardImage;
  private static int[] menuItems = new int[6];
  private static int ballCount;
  public static int frameCount2;
  private static int cueX;
  private static int hitIndex = -1;
  public static char[] charBuffer;
  public static int idleTicks = 0;
  public int state = 0;
  private static short[] levelData;
  private static short[] cueData;
  private static int[] cushionLines;
  private static byte cushionCount;
  private static int aimOffset;
  private static int hitX;
  private static int hitY;
  private static short[] ballCoords;
  private static byte pocketCount;
  private static short originX = 0;
  private static short originY = 0;
  private static boolean aiming = false;
  private static boolean paused;
  private static int animStep = 5;
  private static int aimX;
  private static int extraCount;
  public static int gameMode;
  public static int matchType;
  public static int difficulty;
  public static int currentKey;
  private static int phase;
  private static int lapCount;
  private static int lastPlayer;
  public static int currentPlayer;
  public static int cameraMode;
  private static int ballColor;
  private static int ballSize;
  public static int level2;
  private static int cueState;
  private static int prevState;
  public static int[] playerStats;
  private static int[] aimSelection = {0, 0};
  private static int aimAngle3;
  private static int spinX;
  private static int cueX2;
  private static int spinY;
  private static int speedY;
  private static int carryX;
  private static int carryY;
  public static int selectedBall = -1;
  public static int menuVariant;
  public static int winner;
  private static short[] ballPositions;
  private static int mapCol;
  private static int mapDepth;
  public static int bonusPercent;
  public static int allowedActions = 6;
  public static byte[][] achievementFlags;
  public static byte[][] attemptCounts;
  private static byte[] levelData2;
  private static int aimReady;
  private static int actionFlag;
  private static int lastAnimState;
  private static int[] angleTable;
  private static int aimAngle;
  private static boolean aiEnabled;
  private static int inHand;
  private static int bonusFlag;
  private static int assistFlag;
  private static boolean bankShot;
  private static boolean ballInHand;
  private static int ballsLeft;
  private static int[] ballIndices;
  private static int[][] balls;
  private static int currentFrame;
  private static int frameIndex;
  private static short[][] frameData;
  private static int[] historyBuffer;
  private static int flipped;
  public static int[] cueShot;
  private static int anyMoving;
  private static Image[] ballImages;
  private static byte[] ballBytes;
  private static Image pocketImage;
  private static byte[] cueClip;
  private static byte[] arrowClip;
  private static byte[] hudClip;
  private static byte[] aimData;
  private static Image ballImageB;
  private static Image ballImageA;
  private static Image ballImage;
  private static Image ballShadowImage;
  private static Image arrowImage;
  private static Image buttonImage;
  private static Image cueStickImage;
  private static Image powerBarImage;
  private static Image numberImage;
  private static Image nineBallsImage;
  private static Image helpImage;
  private static Image bannerImage;
  private static Image hudImage;
  private static Image startImage2;
  private static Image camImage;
  private static short[] challengeData;
  private static int[][] levelSpots;
  private static int[][] cushionLayout2;
  private static int cueDepth;
  private static Figure boardFigure;
  private static FigureLayout boardLayout;
  private static Effect3D boardEffect;
  private static Figure roomFigure;
  private static FigureLayout roomLayout;
  private static Effect3D roomEffect;
  private static Figure[] cushionFigures;
  private static FigureLayout cushionLayout;
  private static Effect3D cushionEffect;
  private static boolean[] cushionHidden;
  private static AffineTrans viewTransform;
  private static AffineTrans cameraTransform;
  private static AffineTrans cueTransform;
  private static AffineTrans aimTransform;
  private static AffineTrans ballTransform;
  private static AffineTrans rotateTransform;
  private static Effect3D playerEffect;
  private static FigureLayout playerLayout;
  private static Figure cueAnimFigure;
  private static ActionTable cueActions;
  private static Figure ballAnimFigure;
  private static ActionTable ballActions;
  private static Figure restAnim;
  private static ActionTable restActions;
  private static Figure cueLongAnim;
  private static ActionTable cueLongActions;
  private static Figure handFigure;
  private static ActionTable handActions;

	private static void updateCountdown() {
		// countdown runs past zero into negatives; -countdown is the loading step handed to
		// GameState.load.
		countdown--;
		if (countdown == 0) {
			try {
				releaseResources();
			} catch (Exception ex) {
			}
			frameCount2 = 0;
		}
		if (countdown <= 0) {
			GameState.load(cueX, -countdown, hitIndex);
			// If frameCount2 is nonzero after a load step, GameState is released and loading
			// starts over five ticks later.
			if (frameCount2 != 0) {
				GameState.release();
				countdown = 5;
				return;
			}
			// Step 12 is the last load step; only then does the screen change.
			if (-countdown == 12) {
				hitIndex = -1;
				setScreen(nextMode);
			}
		}
	}

	private static void drawLogo(Graphics g) {
		g.setGrayScale(0xff);
		g.fillRect(0, 0, 240, 320);
		if ((logoStage < 3) && tableImage != null) {
			// Anchor 3 centres the image on the 240 by 320 screen.
			g.drawImage(tableImage, 120, 160, 3);
			if (logoStage == 0) {
				g.setColor(0);
			} else {
				g.setColor(0xffffff);
			}
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			// The last char of charBuffer is left out; anchor 36 places the text by its
			// bottom-left corner.
			g.drawChars(charBuffer, 0, charBuffer.length - 1, 2, 318, 36);
		}
	}

	private static void updateLogo() {
		if (keyHeld) {
			setScreen(9);
			return;
		}
		if (ballInPlay == true) {
			ballInPlay = false;
			logoTimer = (int) System.currentTimeMillis();
		}
		// Both times are truncated to int the same way, so the small difference stays correct even
		// if the truncated values wrap.
		int i = (int) System.currentTimeMillis() - logoTimer;
		int j = 2000;
		if (logoStage == 2) {
			j = 10000;
		}
		// Either key forces the elapsed time past the limit and jumps to stage 3, skipping the
		// remaining logos.
		if (((keyState & 16) != 0) || ((keyState & 64) != 0))
		{
			i = j + 1;
			logoStage = 3;
		}
		if (i > j) {
			logoTimer = (int) System.currentTimeMillis();
			logoStage++;
			if (logoStage >= 3) {
				if (tableImage != null) {
					tableImage = null; // delete old image
					System.gc();
				}
				cueX = 1;
				hitIndex = -1;
				setScreen(3);
				countdown = 1;
				return;
			}
			// The old image is dropped and collected before the next one loads, so only one logo
			// image is held at a time.
			tableImage = null; // delete old image
			System.gc();
			tableImage = ResourceLoader.loadImage(new StringBuffer().append(
					"/logo").append(logoStage).append(".png").toString());
			return;
		}
		if (tableImage == null) {
			tableImage = ResourceLoader.loadImage(new StringBuffer().append(
					"/logo").append(logoStage).append(".png").toString());
		}
	}

	private static void initArrays() {
		// Twelve entries, matching the loop in clearScores.
		playerStats = new int[3 + 9];
		cueShot = new int[9];
		// Progress arrays survive repeated calls; only the first three entries of row 0 start
		// unlocked.
		if (attemptCounts == null) {
			attemptCounts = new byte[3][11];
		}
		if (achievementFlags == null) {
			achievementFlags = new byte[3][11];
			achievementFlags[0][0] = 1;
			achievementFlags[0][1] = 1;
			achievementFlags[0][2] = 1;
		}
	}

	private static void updateGame() {
		if (ballInPlay == true) {
			keyState = 0;
			if (currentKey != 10) {
				ballInPlay = false;
				if (currentKey != 16 && currentKey != 25 && currentKey != 19
						&& currentKey != 21 && currentKey != 17) {
					if (currentKey == 32) {
						currentFrame--;
						// Frames form a ring of 24; stepping back from 0 wraps to 23.
						if (currentFrame < 0) {
							currentFrame = 23;
						}
					} else {
						lapCount = currentKey;
					}
					buildMenu();
					showScreen(16);
				}
			}
		}
		updateState();
		if (currentKey != 12) {
			if (currentKey == 33) {
				cueDepth |= 2;
			} else if (currentKey == 32) {
				parseShotData();
			} else if (currentKey == 3 || currentKey == 4 || currentKey == 5) {
				// Key bit 128 toggles bit 2 of allowedActions; keyState is cleared so one press
				// toggles once.
				if ((keyState & 128) != 0) {
					allowedActions ^= 2;
					keyState = 0;
				}
				if ((allowedActions & 2) == 2) {
					cueDepth |= 2;
				}
			}
		}
		if (currentKey == 12
				|| ((currentKey == 42 || currentKey == 43) && phase == 24))
		{
			if (aiming == false || (aiming == true && animStep == 5)
					|| (currentKey == 42 && phase == 24)) {
				if (anyMoving != 0) {
					stepPhysics();
				}
				if (currentKey != 42 && currentKey != 43) {
					currentFrame++;
					if (currentFrame == 24) {
						currentFrame = 0;
					}
					// processTurn runs only when playback catches up with the frame being
					// recorded.
					if (currentFrame == frameIndex) {
						processTurn();
					}
				}
			}
			if (currentKey != 42 && currentKey != 43 && aiming == true
					&& currentFrame == aimX) {
				aiming = false;
				aimReady = 7;
			}
		}
		if (currentKey != 10 && currentKey != 42 && currentKey != 43
				&& currentKey != 16) {
			updateCamera();
		}
		if (aimReady != 0) {
			updateCushionTops2();
		}
	}

	private static void buildMenu() {
		cameraMode = 0;
		if (menuVariant != 0) {
			int i = 0;
			if ((matchType == 2 || matchType == 1) && menuVariant == 1) {
				menuItems[0] = 6;
				i++;
			}
			if ((gameMode == 0) || matchType == 2 || matchType == 1) {
				menuItems[i] = 0;
			} else {
				menuItems[i] = 7;
			}
			i++;
			if (matchType == 2 || matchType == 1) {
				menuItems[i] = 4;
				i++;
				if (GameState.state == 99) {
					menuItems[i] = 1;
					i++;
				}
				ballCount = i;
			} else {
				menuItems[1] = 30;
				menuItems[2] = 4;
				menuItems[3] = 1;
				ballCount = 4;
			}
			return;
		}
		// Every path fills at most five of the six menuItems slots; ballCount receives the number
		// filled.
		menuItems[0] = 0;
		if (matchType == 1) {
			menuItems[1] = 2;
			menuItems[2] = 3;
			int i = 3;
			if ((ballPositions[0] & 0xffff) != 32897) {
				menuItems[3] = 4;
				i++;
			}
			menuItems[i] = 5;
			ballCount = i + 1;
			return;
		}
		int j;
		if (GameState.state == 99) {
			menuItems[1] = 1;
			j = 2;
		} else {
			j = 1;
		}
		if (GameState.mode == 2 && GameState.state != 99) {
			menuItems[j] = 3;
			j++;
		}
		if ((ballPositions[0] & 0xffff) != 32897) {
			menuItems[j] = 4;
			j++;
		}
		if (gameMode == 1) {
			menuItems[j] = 2;
			j++;
		}
		menuItems[j] = 5;
		ballCount = j + 1;
	}

	private static void startRound(boolean b) {
		currentFrame = 0;
		frameIndex = 0;
		clearScores();
		setupStage(false, b);
		// All 64 entries are reset to -1 for the new round.
		for (int i = 0; i < 64; i++) {
			angleTable[i] = -1;
		}
		if ((matchType == 1 || matchType == 2) && gameMode == 4) {
			currentPlayer = 0;
			// Each level takes seven bytes; the first two combine as hundreds and units, so 3 and
			// 45 give 345.
			int j = level2 * 7;
			aimAngle3 = (levelData2[j] * 100 + levelData2[j + 1]);
			aimReady = 1;
			beginShot(0, balls[0][0] >> 16, balls[0][1] >> 16,
					aimAngle3);
			if (matchType == 2) {
				showScreen(51);
			} else {
				showScreen(34);
			}
		} else {
			if (matchType == 2) {
				showScreen(51);
			} else
			{
				if (gameMode == 3) {
					showScreen(11);
				} else {
					// Picks one bit of a random int to choose who breaks.
					currentPlayer = (random.nextInt() >> 5) & 1;
					showScreen(26);
				}
			}
		}
		lastPlayer = currentPlayer;
		phase = 25;
		System.gc();
	}

	private static void clearScores() {
		for (int i = 0; i < 12; i++) {
			playerStats[i] = 0;
		}
	}

	private static void releaseResources() {
		GameState.release();
		backGraphics = null;
		backBuffer = null;
		if (ballImages != null) {
			for (int i = 0; i < 16; i++) {
				ballImages[i] = null;
			}
		}
		ballImages = null;
		ballBytes = null;
		challengeData = null;
		numberImage = null;
		startImage2 = null;
		ballImageA = null;
		ballImageB = null;
		ballImage = null;
		ballShadowImage = null;
		arrowImage = null;
		buttonImage = null;
		helpImage = null;
		hudClip = null;
		bannerImage = null;
		hudImage = null;
		aimData = null;
		boardImage = null;
		nineBallsImage = null;
		camImage = null;
		powerBarImage = null;
		arrowClip = null;
		cueStickImage = null;
		pocketImage = null;
		cueClip = null;
		historyBuffer = null;
		angleTable = null;
		frameData = null;
		balls = null;
		ballIndices = null;
		ballPositions = null;
		cueData = null;
		cushionLines = null;
		ballCoords = null;
		levelData = null;
		boardFigure = null;
		boardLayout = null;
		boardEffect = null;
		roomFigure = null;
		roomLayout = null;
		roomEffect = null;
		viewTransform = null;
		cameraTransform = null;
		cueTransform = null;
		aimTransform = null;
		ballTransform = null;
		rotateTransform = null;
		// Only the entries of cushionFigures are cleared; the array itself is kept.
		for (int i = 0; i < cushionCount; i++) {
			cushionFigures[i] = null;
		}
		cushionLayout = null;
		cushionEffect = null;
		cushionHidden = null;
		playerEffect = null;
		playerLayout = null;
		cueAnimFigure = null;
		ballAnimFigure = null;
		cueActions = null;
		ballActions = null;
		restAnim = null;
		restActions = null;
		cueLongAnim = null;
		cueLongActions = null;
		handFigure = null;
		handActions = null;
		// After this, balls, frameData and the other arrays are null until the stage is loaded
		// again.
		System.gc();
	}

	private static void parseShotData() {
		int j;
		int i;
		// At mapCol 0 the record holds absolute positions, two shorts per ball; past that each
		// ball takes one short of packed byte deltas.
		if ((j = mapCol) == 0) {
			lastAnimState = -1;
			i = 0;
		} else {
			i = 1;
		}
		for (int k = 0; k < 16; k++) {
			if ((ballPositions[j + 0] & 0xffff) == 32896) {
				// An x of -32768 marks a ball as hidden, the same value setupStage writes for
				// unplaced balls.
				frameData[currentFrame][k * 3 + 0] = -32768;
			} else {
				if (i == 0) {
					frameData[currentFrame][k * 3 + 0] = ballPositions[j + 0];
					frameData[currentFrame][k * 3 + 1] = ballPositions[j + 1];
				} else {
					// Shifting left 24 then right 24 sign-extends the low byte, so 0xFE adds -2.
					frameData[currentFrame][k * 3 + 0] += ((ballPositions[j] & 0xff) << 24) >> 24;
					// Same for the high byte; 0xFF00 gives -1.
					frameData[currentFrame][k * 3 + 1] += ((ballPositions[j] & 0xff00) << 16) >> 24;
				}
			}
			if (i == 0) {
				j += 2;
			} else {
				j++;
			}
			// For ordinary object balls the third value is not read from the stream; it drops by 4
			// each time the ball sits on a pocket coordinate.
			if (k != 0 && balls[k][17] != 100 && balls[k][17] != 101) {
				frameData[currentFrame][k * 3 + 2] = 0;
				for (int l = 0; l < pocketCount; l++) {
					if (frameData[currentFrame][k * 3 + 0] == ballCoords[l << 1]
							&& frameData[currentFrame][k * 3 + 1] == ballCoords[(l << 1) + 1]) {
						balls[k][2] -= 4;
						frameData[currentFrame][k * 3 + 2] = (short) (balls[k][2]);
					}
				}
			} else {
				frameData[currentFrame][k * 3 + 2] = ballPositions[j];
				j++;
			}
		}
		frameData[currentFrame][48] = 0;
		j++;
		// While mapDepth is positive mapCol is not advanced, so the next call reads the same
		// record again.
		if (mapDepth > 0) {
			mapDepth--;
		} else {
			mapCol = j;
		}
		// At this value reading restarts from the beginning, which is then repeated ten times.
		if ((ballPositions[j + 0] & 0xffff) == 32897)
		{
			mapCol = 0;
			mapDepth = 10;
			// Undoes the pocket drops that went below zero before the next pass.
			for (int i1 = 0; i1 < 16; i1++) {
				if (balls[i1][2] < 0) {
					balls[i1][2] = 0;
				}
			}
		}
	}

	private static void setupStage(boolean bl, boolean b) {
		int[] ai = {0, 0, 0, 0, 0, 0, 0};
		if (bl) {
			backBuffer = null;
			backGraphics = null;
			System.gc();
		}
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 27; j++) {
				balls[i][j] = 0;
			}
		}
		if ((matchType == 1 || (matchType == 2 && gameMode == 4)) == false) {
			int k, l, ii, iii, jj, jjj, i2, spotIdx;
			loadTable(selectedBall, bl);
			for (k = 0; k < 16; k++) {
				balls[k][21] = 1;
			}
			balls[0][0] = 0;
			// Coordinates are 16.16 fixed point, so this places the cue ball 100 units from the
			// origin.
			balls[0][1] = -100 * 65536;
			balls[0][17] = 0xfe;
			balls[0][25] = 0;
			ii = 1;
			if (difficulty == 2) {
				// Draws seven distinct values from 2 to 8 by rejection, redrawing any value
				// already taken.
				for (int mmm = 0; mmm < 7; mmm++) { // draw spots without duplicates
					i2 = 1;
					spotIdx = 0;
					while (i2 != 0) {
						spotIdx = ((random.nextInt() & 0xff) % 7) + 2;
						i2 = 0;
						for (l = 0; l < mmm; l++) {
							if (spotIdx == ai[l]) {
								i2 = 1;
							}
						}
					}
					ai[mmm] = spotIdx;
				}
				for (jjj = 0; jjj < 3; jjj++)
				{
					levelSpots[difficulty][2 + jjj] = ai[jjj];
					cushionLayout2[difficulty][2 + jjj] = ai[jjj];
				}
				for (jjj = 0; jjj < 4; jjj++)
				{
					levelSpots[difficulty][+6 + jjj] = ai[jjj + 3];
					cushionLayout2[difficulty][+6 + jjj] = ai[jjj + 3];
				}
				// Rows of 1, 2, 3, 2 and 1 make a nine-ball diamond; ii ends at 10, so balls 10 to
				// 15 stay disabled.
				for (jjj = 0; jjj < 5; jjj++) {
					if (jjj < 3) {
						jj = jjj + 1;
					} else {
						jj = 5 - jjj;
					}
					for (iii = 0; iii < jj; iii++) {
						// + and - bind tighter than <<, so the whole sum is shifted; subtracting
						// jj*6 centres each row on originX with 13-unit spacing.
						balls[ii][0] = originX + iii * 13 - jj * 6 << 16;
						balls[ii][1] = originY + jjj * 13 << 16;
						balls[ii][17] = levelSpots[difficulty][ii];
						balls[ii][25] = cushionLayout2[difficulty][ii];
						ii++;
					}
				}
				for (k = ii; k < 16; k++) {
					balls[k][21] = 0; // disable all unplaced balls
				}
				ballColor = balls[5][0];
				ballSize = balls[5][1];
			} else {
				for (jjj = 0; jjj < 5; jjj++) {
					for (iii = 0; iii < jjj + 1; iii++) {
						// 425984 is 6.5 units in fixed point, half the 13-unit spacing, so each
						// longer row shifts left by half a ball.
						balls[ii][0] = (originX + iii * 13 << 16)
								- jjj * 425984;
						// (jjj - 2) puts the middle row of the five-row triangle on originY.
						balls[ii][1] = originY + (jjj - 2) * 13 << 16;
						balls[ii][17] = levelSpots[difficulty][ii];
						balls[ii][25] = cushionLayout2[difficulty][ii];
						ii++;
					}
				}
			}
			ballInHand = true;
			aimSelection[0] = -1;
			aimSelection[1] = -1;
			aimAngle3 = 0;
		}
		else {
			int i1 = 0;
			// Each level record is three header shorts plus three per ball, so count*3+3 skips one
			// record.
			for (int lvl = 0; lvl != level2; lvl++) {
				i1 += challengeData[i1] * 3 + 3;
			}
			if (b) {
				selectedBall = challengeData[i1 + 1];
			}
			loadTable(selectedBall, bl);
			aimAngle3 = challengeData[i1 + 2] << 3;
			short ballTotal = challengeData[i1];
			int j1 = ballTotal;
			i1 += 3;
			extraCount = 0;
			for (int k1 = 0; k1 < ballTotal; k1++) {
				balls[k1][0] = challengeData[i1 + 0] << 16;
				balls[k1][1] = challengeData[i1 + 1] << 16;
				balls[k1][17] = challengeData[i1 + 2];
				if (challengeData[i1 + 2] == 2) {
					balls[k1][17] = 0xfe;
				}
				if (challengeData[i1 + 2] == 3) {
					balls[k1][17] = 0xff;
				}
				if (challengeData[i1 + 2] == 4 || challengeData[i1 + 2] == 5) {
					balls[k1][17] = 100;
					extraCount++;
				}
				// A type 5 ball also adds a copy as type 101 in the next free slot, but only while
				// that slot index is below 15.
				if (challengeData[i1 + 2] == 5 && j1 < 15) {
					balls[j1][17] = 101;
					balls[j1][25] = 1;
					balls[j1][0] = balls[k1][0];
					balls[j1][1] = balls[k1][1];
					balls[j1][2] = 3194880;
					balls[j1][21] = 1;
					j1++;
					extraCount++;
				}
				if (challengeData[i1 + 2] == 0) {
					balls[k1][25] = 3;
				}
				if (challengeData[i1 + 2] == 1) {
					balls[k1][25] = 1;
				}
				if (challengeData[i1 + 2] == 2) {
					balls[k1][25] = 0;
				}
				if (challengeData[i1 + 2] == 3) {
					balls[k1][25] = 8;
				}
				balls[k1][21] = 1;
				i1 += 3;
			}
			aimSelection[0] = 1;
			aimSelection[1] = -1;
			ballInHand = true;
			difficulty = 0;
		}
		for (int j2 = 0; j2 < 16; j2++) {
			if (balls[j2][21] == 1) {
				// Adding 32768 before the shift rounds to the nearest unit; 1.5 in fixed point
				// becomes 2.
				frameData[frameIndex][j2 * 3 + 0] = (short) (balls[j2][0] + 32768 >> 16);
				frameData[frameIndex][j2 * 3 + 1] = (short) (balls[j2][1] + 32768 >> 16);
				frameData[frameIndex][j2 * 3 + 2] = (short) (balls[j2][2] + 32768 >> 16);
			} else {
				frameData[frameIndex][j2 * 3 + 0] = -32768; // hide unplaced balls
			}
		}
		currentFrame = frameIndex;
		aimAngle = 0;
		bonusFlag = 0;
		assistFlag = 0;
		aiEnabled = true;
		bankShot = true;
		inHand = 0;
		prevState = 0;
		ballsLeft = 1;
		spinX = 0;
		spinY = 0;
		cueX2 = 0;
		speedY = 0;
		carryX = 0;
		carryY = 0;
		menuVariant = 0;
		aiming = false;
		aimX = -1;
		bonusPercent = 0;
		flipped = (random.nextInt() >> 9) & 1;
		lastAnimState = -1;
		aimReady = 1;
		actionFlag = 1;
		// -32639 read as an unsigned 16-bit value is 32897, so buildMenu leaves out item 4 until
		// this slot changes.
		ballPositions[0] = -32639;
		cueState = 1;
		ballInPlay = false;

		// The back buffer was freed before setup and is recreated only after the stage data is
		// built.
		if (bl) {
			backBuffer = Image.createImage(240, 320);
			backGraphics = backBuffer.getGraphics();
		}
	}

	/**
	 * Collects the points on the cushions through which the cue ball can be
	 * banked onto the given target; stores them in historyBuffer and returns
	 * how many were found.
	 */
	private static int findTargets(int targetX, int targetY)
	{
		int found = 0;
		int startX = balls[0][0];
		int startY = balls[0][1];
		for (int seg = 0; seg < (cushionCount << 2); seg += 4) {
			int dx = cushionLines[seg + 2] * 2400;
			int dy = cushionLines[seg + 3] * 2400;
			// traceSegment reports its hit through hitX, hitY and aimOffset, so those are copied
			// out before the second trace overwrites them.
			if (traceSegment(startX, startY, startX + dx, startY + dy, cushionLines[seg + 2], cushionLines[seg + 3], seg, true) != seg) {
				continue;
			}
			int ax = hitX;
			int ay = hitY;
			int aOffset = aimOffset;
			if (traceSegment(targetX, targetY, targetX + dx, targetY + dy, cushionLines[seg + 2], cushionLines[seg + 3], seg, true) == seg) {
				int bx = hitX;
				int by = hitY;
				int bOffset = aimOffset;
				// Positions are 16.16 fixed point; shifting down before squaring keeps the
				// products in int range, so the distance comes out in whole units.
				int reflectDist = ResourceLoader
						.sqrt((((ax - bx) >> 16) * ((ax - bx) >> 16)) + (((ay - by) >> 16) * ((ay - by) >> 16)));
				// Splits the gap between the two cushion hits in proportion to their offsets; a
				// gap of 100 with offsets 30 and 10 puts the bank point 75 from the cue ball's
				// hit.
				int midDist = (reflectDist * aOffset) / (aOffset + bOffset);
				if (midDist != 0) {
					// Dividing a fixed-point difference by a whole-unit length gives a fixed-point
					// step per unit, which times midDist lands back in fixed point.
					int dirX = (bx - ax) / reflectDist;
					int dirY = (by - ay) / reflectDist;
					int midX = ax + dirX * midDist;
					int midY = ay + dirY * midDist;
					int camDist = ResourceLoader
							.sqrt((((midX - startX) >> 16) * ((midX - startX) >> 16))
									+ (((midY - startY) >> 16) * ((midY - startY) >> 16)));
					if (camDist != 0) {
						int camDirX = (midX - startX) / camDist;
						int camDirY = (midY - startY) / camDist;
						// The bank point only counts if the straight line from the cue ball toward
						// it strikes this same cushion first.
						if (traceSegment(startX, startY, startX + camDirX * 2400,
								startY + camDirY * 2400, camDirX, camDirY,
								-1, false) == seg) {
							int targetDist = ResourceLoader
									.sqrt((((midX - targetX) >> 16) * ((midX - targetX) >> 16))
											+ (((midY - targetY) >> 16) * ((midY - targetY) >> 16)));
							// A result of -1 means nothing lies between the bank point and the
							// target.
							if (targetDist != 0
									&& traceSegment(midX, midY, targetX, targetY,
											(targetX - midX) / targetDist,
											(targetY - midY) / targetDist, -1,
											false) == -1) {
								// Points are stored as x,y pairs, so slot found occupies two
								// entries.
								historyBuffer[found << 1]     = midX;
								historyBuffer[(found << 1) + 1] = midY;
								found++;
							}
						}
					}
				}
			}
		}
		return found;
	}

}
