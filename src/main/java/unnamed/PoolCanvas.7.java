package unnamed;

import com.iplay._3dpool3.Pool3;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class PoolCanvas extends Canvas implements Runnable {

	public int state = 0;
	
	private static short[] levelData;
	
	private static Figure ballFigure;
	private static FigureLayout ballFigureLayout;
	private static Effect3D ballEffect;
	private static Figure cueFigure;
	private static FigureLayout roomLayout;
	private static Effect3D cueEffect;
	private static Figure[] cushionFigures;
	private static FigureLayout cushionLayout;
	private static Effect3D cushionEffect;
	private static AffineTrans ballTransform;
	private static AffineTrans ballTransform2;
	private static AffineTrans ballTransform3;
	private static AffineTrans pocketTransform;
	private static AffineTrans cameraTransform;
	private static AffineTrans aimTransform;
	
	private static int[] dataTable;

	private static Image tableImage;
	
	private static boolean tablesLoaded;
	private static short originX = 0;
	private static short originY = 0;
	private static int camOffsetX;
	private static int camOffsetY;
	
	private static int ballWidth;
	private static int cueX;
	private static int auxCounter;
	
	private static int ballHeight;
	private static int hitX;
	private static int hitY;
	
	private static int activeBall;
	private static int eightBallIndex;
	private static int firstHitBall;
	
	private static int[][] cameraLayout;
	public static int[][] ballLayout;
	public static int[] cueShot;
	
	private static boolean[] cushionHidden;
	private static byte[][] ballTable;
	private static int[][] balls;
	
	private static byte cushionCount;
	private static byte pocketCount;
	private static int[] cushionLines;
	private static short[] cueData;
	private static short[] ballCoords;

	private static byte cushionSelect = 0;
	
	private static boolean bankShot;

	public static boolean isWaiting;
	public static int gameMode;
	public static int difficulty;
	public static int matchType;
	public static int level2;
	private static int logoStage;
	private static boolean ballPocketed;
	private static int highlightIndex;
	public static int menuVariant;
	public static int[] prizeMoney = {
			2000, 5000, 7500, 9000, 15000, 20000, 40000, 60000, 150000, 275000, 350000
	};
	public static int mode = 0;
	public static boolean bonusReady;
	public static int bonusPercent;
	public static boolean bonusReady2;
	public static byte[][] achievementFlags;
	public static byte[][] attemptCounts;
	public static Pool3 pool;
	public static int allowedActions = 6;
	public static int countdown;
	public static int frameCount2;
	public static Random random;
	
	/**
	 * Advances the cue ball in up to four substeps. Positions and velocities are 16.16 fixed
	 * point. Only ball 0 is moved here, and the first contact found ends the call.
	 */
	private static void simulateBalls() {
		for (int i = 0; i >= 0; --i) {
			for (int j = 3; j >= 0; --j) {
				int[] cue;
				if ((cue = balls[0])[21] == 1) {
					cue[6] = ((cue[3] >> 8) * 256) >> 2;
					cue[7] = ((cue[4] >> 8) * 256) >> 2;
					cue[11] = cue[0];
					cue[12] = cue[1];
					if (cue[22] != 0) {
						cue[0] += cue[6];
						cue[1] += cue[7];
						for (int h = 0; h < pocketCount * 2; h += 2) {
							int dx = (cue[0] - (ballCoords[h] << 16)) >> 10;
							int dy = (cue[1] - (ballCoords[h + 1] << 16)) >> 10;
							// A shift of 10 leaves 6 fraction bits, and 802816 is 896 squared. So
							// a ball within 14 table units of a pocket centre stops there.
							if (dx * dx + dy * dy < 802816) {
								balls[0][3] = 0;
								balls[0][4] = 0;
								firstHitBall = -2;
							}
						}
					}
				}
				int collisionType = -1;
				int cueEntity = 0;
				int hitEntity = 0;
				int collisionEdge = -1;
				int moved;
				do {
					moved = 0;
					int bestCollisionTime = -1;
					int candidateType = -1;
					int entity1 = 0;
					int entity2 = 0;
					int bankSegment = -1;
					for (int b = 0; b < 1; ++b) {
						int[] ball;
						if ((ball = balls[b])[21] == 1) {
							if (ball[22] != 0) {
								long velX = ball[6];
								long velY = ball[7];
								int speed;
								long ux;
								long uy;
								// The squares are taken in long to avoid int overflow. With v =
								// V*65536 the root is V*256, so ux and uy are a direction where
								// 256 means 1.0. A speed of zero gives a zero direction instead of
								// a division by zero.
								if ((speed = ResourceLoader.intSqrt((int) ((velX * velX + velY * velY) >> 16))) != 0) {
									ux = velX / speed;
									uy = velY / speed;
								} else {
									ux = 0L;
									uy = 0L;
								}
								int cushionIndex;
								if ((cushionIndex = traceSegment(ball[11], ball[12], ball[0], ball[1], (int) ux, (int) uy, -1, false)) != -1) {
									int t;
									// The larger velocity component is the divisor, so the step
									// fraction never comes from a small or zero divisor.
									if (Math.abs(ball[7]) > Math.abs(ball[6])) {
										t = ((ball[1] - (hitY << 16)) << 11) / ball[7];
									} else {
										t = ((ball[0] - (hitX << 16)) << 11) / ball[6];
									}
									// The fraction is forced positive and non-zero, then scaled by
									// 32 and clamped to 65536. This matches the ball-ball scale,
									// where 2048 << 5 = 65536.
									if (t == 0) {
										t = 1;
									}
									if (t < 0) {
										t = -t;
									}
									int time;
									if ((time = t << 5) > 65536) {
										time = 65536;
									}
									// A larger time means a longer rewind, so the contact reached
									// earliest in the step wins.
									if (time > bestCollisionTime) {
										bestCollisionTime = time;
										entity1 = b;
										candidateType = 0;
										bankSegment = cushionIndex;
										firstHitBall = -2;
									}
								}
							}
							for (int other = b + 1; other < 16; ++other) {
								int dy;
								if (ball[22] + balls[other][22] != 0 && balls[other][21] == 1 && ball[17] != 100
										&& (dy = (ball[1] - balls[other][1]) >> 10) < 768 && dy > -768) {
									int dx = (ball[0] - balls[other][0]) >> 10;
									if (dx * dx + dy * dy < 589824) {
										if (b == 0 && firstHitBall < 0) {
											firstHitBall = other;
										}
										// binary search for the moment the two balls first touch
										int lo = 0;
										// mid is the rewind in 1/2048 of a step. lo stays
										// overlapping and hi stays apart. The loop stops once mid
										// repeats, leaving hi as the smallest tested rewind that
										// parts the balls.
										int prev = 0;
										int hi = 2048;
										int mid = 2048;
										while (mid != prev) {
											prev = mid;
											mid = lo + ((hi - lo) >> 1);
											int sx = ((ball[0] - ((ball[6] * mid) >> 11))
													- (balls[other][0] - ((balls[other][6] * mid) >> 11))) >> 10;
											int sy = ((ball[1] - ((ball[7] * mid) >> 11))
													- (balls[other][1] - ((balls[other][7] * mid) >> 11))) >> 10;
											if (sx * sx + sy * sy < 589824) {
												lo = mid;
												continue;
											}
											hi = mid;
										}
										int time;
										if ((time = hi << 5) > bestCollisionTime) {
											bestCollisionTime = time;
											entity1 = b;
											candidateType = 4;
											entity2 = other;
										}
									}
								}
							}
						}
					}
					if (candidateType != -1) {
						int[] cueBall;
						if ((cueBall = balls[0])[21] == 1 && cueBall[22] != 0) {
							// Moves the cue ball back by time/65536 of its step. Its step velocity
							// then becomes the real displacement from the saved position.
							cueBall[0] -= (cueBall[6] * (bestCollisionTime >> 5)) >> 11;
							cueBall[1] -= (cueBall[7] * (bestCollisionTime >> 5)) >> 11;
							cueBall[6] = cueBall[0] - cueBall[11];
							cueBall[7] = cueBall[1] - cueBall[12];
						}
						cueEntity = entity1;
						collisionType = candidateType;
						hitEntity = entity2;
						collisionEdge = bankSegment;
						moved = 1;
					}
				} while (moved == 1);
				if (collisionType != -1) {
					switch (collisionType) {
						case 0: {
							if (bankShot || !bankShot && activeBall >= 0) {
								balls[cueEntity][24] = 1;
							}
							// reflect the velocity off the cushion normal
							long nx = cushionLines[collisionEdge + 2];
							long ny = cushionLines[collisionEdge + 3];
							// The << 1 doubles the dot product, so v - n*dot mirrors the velocity
							// across the cushion.
							long dot = (((balls[cueEntity][3] * nx) >> 16) + ((balls[cueEntity][4] * ny) >> 16)) << 1;
							balls[cueEntity][3] = (int) (balls[cueEntity][3] - ((nx * dot) >> 16));
							balls[cueEntity][4] = (int) (balls[cueEntity][4] - ((ny * dot) >> 16));
							// 54/64 keeps about 84% of the speed after a cushion hit.
							balls[cueEntity][3] = (balls[cueEntity][3] * 54) >> 6;
							balls[cueEntity][4] = (balls[cueEntity][4] * 54) >> 6;
							break;
						}
						case 4: {
							// Dividing the centre gap by 12, the touching distance, gives roughly
							// a 16.16 unit vector from the cue ball toward the struck ball.
							int dx = (balls[cueEntity][0] - balls[hitEntity][0]) / 12;
							int dy = (balls[cueEntity][1] - balls[hitEntity][1]) / 12;
							ballWidth = -dx;
							ballHeight = -dy;
							break;
						}
						default:
							break;
					}
					// The spin in slots 14 and 15 is rotated by slots 9 and 10 and added once, at
					// the first contact. It is then cleared.
					if (cueEntity == 0 && (balls[cueEntity][14] != 0 || balls[cueEntity][15] != 0)) {
						balls[cueEntity][3] += ((balls[cueEntity][9] * balls[cueEntity][14] + balls[cueEntity][10] * balls[cueEntity][15]) >> 6);
						balls[cueEntity][4] += ((balls[cueEntity][10] * balls[cueEntity][14] - balls[cueEntity][9] * balls[cueEntity][15]) >> 6);
						balls[cueEntity][14] = 0;
						balls[cueEntity][15] = 0;
					}
					return;
				}
			}
			int[] ball;
			if ((ball = balls[0])[22] != 0) {
				// Side spin in slot 16 bends the velocity sideways and decays by 125/128 each
				// call.
				int spinX = (ball[3] * ball[16]) >> 12;
				int spinY = (ball[4] * ball[16]) >> 12;
				ball[3] = ball[3] - spinX + spinY;
				ball[4] = ball[4] - spinY - spinX;
				ball[16] = (ball[16] * 125) >> 7;
			}
			// Friction keeps 125/128, about 97.7%, of the velocity per call.
			ball[3] = (ball[3] * 125) >> 7;
			ball[4] = (ball[4] * 125) >> 7;
			int velX = ball[3];
			int velY = ball[4];
			if (velX < 0) {
				velX = -velX;
			}
			if (velY < 0) {
				velY = -velY;
			}
			// When both components are under 1.0 the ball stops and slot 22 marks it idle.
			if (velX < 65536 && velY < 65536) {
				ball[3] = 0;
				ball[4] = 0;
				ball[22] = 0;
			}
		}
	}
	
	public static void syncFromState() {
		difficulty = GameState.difficulty;
		gameMode = GameState.gameMode;
		matchType = GameState.matchType;
		level2 = GameState.level;
		ballPocketed = false;
		highlightIndex = -1;
		eightBallIndex = -2;
		if (gameMode == 0 && (difficulty == 0 || difficulty == 2)) {
			for (int i = 0; i < 9; ++i) {
				cueShot[i] = ballLayout[GameState.venue][i];
			}
		}
		// The byte counter stops at 100, below the byte limit of 127.
		if (difficulty == 2 && GameState.level == 99
				&& attemptCounts[GameState.venue][GameState.stage] < 100) {
			++attemptCounts[GameState.venue][GameState.stage];
		}
	}
	
	/**
	 * A flag of 1 marks an open, unwon stage and 2 a won one. A pending isWaiting uses up one call
	 * with no award.
	 */
	private static void awardAchievement() {
		int i = 0;
		if (isWaiting == true) {
			isWaiting = false;
			return;
		}
		bonusReady = false;
		if (GameState.difficulty == 2) {
			if (achievementFlags[GameState.venue][GameState.stage] == 1) {
				switch (GameState.stage) {
					case 0: {
						i = 0;
						break;
					}
					case 2: {
						i = 1;
						break;
					}
					case 4: {
						i = 2;
						break;
					}
					case 5: {
						i = 3;
						break;
					}
					case 6: {
						if (GameState.venue == 0) {
							i = 8;
						}
						if (GameState.venue == 1) {
							i = 9;
						}
						if (GameState.venue == 2) {
							i = 10;
						}
						break;
					}
					case 9: {
						i = 4;
						break;
					}
					default: {
						if (GameState.venue == 0) {
							i = 5;
						}
						if (GameState.venue == 1) {
							i = 6;
						}
						if (GameState.venue == 2) {
							i = 7;
						}
						break;
					}
				}
				int j = prizeMoney[i];
				if (gameMode == 4) {
					int k;
					// The prize shrinks with attempts. 0 attempts gives k = 10, paying 10/8. 1
					// gives 8/8, 2 gives 6/8, 5 gives 1/8, and 6 or more pay nothing.
					if ((k = 11 - attemptCounts[GameState.venue][GameState.stage] * 2) == 10) {
						--k;
					}
					if (k > 1) {
						--k;
					}
					if (k > 0) {
						j = k * j / 8;
					} else {
						j = 0;
					}
				}
				// The bonus percentage is added on top, truncated by integer division. A prize of
				// 5000 with 10 percent adds 5500.
				mode += j + j * bonusPercent / 100;
			}
			if (GameState.stage == 6
					&& achievementFlags[GameState.venue][GameState.stage] == 1) {
				bonusReady = true;
			}
			// The stage is marked won before counting, so it is included in the total below.
			achievementFlags[GameState.venue][GameState.stage] = 2;
			int k;
			k = 0;
			for (int l = 0; l < 11; ++l) {
				if (achievementFlags[GameState.venue][l] == 2) {
					++k;
				}
			}
			// Exactly 3, 7 and 10 won stages each unlock a further group. Counts in between unlock
			// nothing.
			if (k == 3) {
				achievementFlags[GameState.venue][3] = 1;
				achievementFlags[GameState.venue][4] = 1;
				achievementFlags[GameState.venue][5] = 1;
				achievementFlags[GameState.venue][7] = 1;
				bonusReady2 = true;
				return;
			}
			if (k == 7) {
				achievementFlags[GameState.venue][8] = 1;
				achievementFlags[GameState.venue][9] = 1;
				achievementFlags[GameState.venue][10] = 1;
				bonusReady2 = true;
				return;
			}
			if (k == 10) {
				achievementFlags[GameState.venue][6] = 1;
				bonusReady2 = true;
			}
		}
	}
	
	// interpolates between neighbouring entries of the 512-entry table
	private static int lookupSine(int angle) {
		// angle is in eighths of a table step. For example, 20 gives index 2 and offset 4, halfway
		// toward entry 3. The & 0x1ff wraps past entry 511.
		int offset = angle % 8;
		int index = angle / 8;
		int a = dataTable[index & 0x1ff];
		int b = dataTable[(index + 1) & 0x1ff];
		return a + ((b - a) / 8) * offset;
	}
	
	private static int lookupCosine(int angle) {
		int offset = angle % 8;
		int index = angle / 8;
		// 128 entries is a quarter of the 512-entry table, which turns the sine lookup into
		// cosine.
		int a = dataTable[(index + 128) & 0x1ff];
		int b = dataTable[(index + 1 + 128) & 0x1ff];
		return a + ((b - a) / 8) * offset;
	}
	
	/**
	 * The file holds groups. Each group is a count followed by that many 5-short records. The high
	 * byte of the fifth short is the record type: 32 cushion, 34 pocket, 33 camera point, 5
	 * origin.
	 */
	private static void loadTable(int index, boolean useTransition) {
		if (useTransition == false) {
			resetTablesLoaded();
			return;
		}
		cushionCount = 0;
		pocketCount = 0;
		cushionSelect = (byte) index;
		try {
			levelData = ResourceLoader.loadShorts("/tables_mascot.bin", 838);
			short offset = 1;
			for (int i = 0; i < index; ++i) {
				// Each pass skips count*5 record shorts plus the next count, so offset - 1 always
				// holds the current group's count.
				offset += (levelData[offset - 1]) * 5 + 1;
			}
			int j = ((levelData[offset - 1]) * 5);
			// This first pass only counts cushions and pockets so the arrays can be sized exactly.
			for (int i = 0; i < j; i += 5) {
				int a;
				if ((a = (levelData[offset + i + 4]) >> 8) == 32) {
					++cushionCount;
				} else if (a == 34) {
					++pocketCount;
					// Bit 16 marks a record that holds a second pocket in its last two
					// coordinates.
					if ((levelData[offset + i + 4] & 16) != 0) {
						++pocketCount;
					}
				}
			}
			cueData = new short[cushionCount << 2];
			cushionLines = new int[cushionCount << 2];
			int k = 0;
			int l = 0;
			ballCoords = new short[pocketCount << 1];
			int m = 0;
			for (int i2 = 0; i2 < j;) {
				int a;
				if ((a = (levelData[offset + i2 + 4]) >> 8) == 32) {
					cueData[k] = levelData[offset + i2];
					cueData[k + 1] = levelData[offset + i2 + 1];
					cueData[k + 2] = levelData[offset + i2 + 2];
					cueData[k + 3] = levelData[offset + i2 + 3];
					// (y2-y1, x1-x2) is perpendicular to the segment. Scaled to length 65536, it
					// gives the normal used for cushion bounces.
					long dx = cueData[k + 3] - cueData[k + 1];
					long dy = cueData[k] - cueData[k + 2];
					int a2 = ResourceLoader
							.intSqrt((int) (dx * dx + dy * dy));
					cushionLines[k + 2] = (int) ((dx << 16) / a2);
					cushionLines[k + 3] = (int) ((dy << 16) / a2);
					// For vertical segments the 16.16 slope stays 0, avoiding a zero divisor.
					if (cueData[k + 2] != cueData[k]) {
						cushionLines[k] = ((cueData[k + 3] - cueData[k + 1]) << 16)
								/ (cueData[k + 2] - cueData[k]);
					}
					// This is the intercept y1 - slope*x1, in table units.
					cushionLines[k + 1] = cueData[k + 1]
							- ((cushionLines[k] * cueData[k]) >> 16);
					k += 4;
				} else if (a == 34) {
					ballCoords[m * 2] = levelData[offset + i2];
					ballCoords[m * 2 + 1] = levelData[offset + i2 + 1];
					++m;
					if ((levelData[offset + i2 + 4] & 16) != 0) {
						ballCoords[m * 2] = levelData[offset + i2 + 2];
						ballCoords[m * 2 + 1] = levelData[offset + i2 + 3];
						++m;
					}
				} else if (a == 33) {
					cameraLayout[9 + l][1] = levelData[offset + i2];
					cameraLayout[9 + l][2] = levelData[offset + i2 + 1];
					cameraLayout[9 + l][3] = levelData[offset + i2 + 2];
					cameraLayout[9 + l][4] = levelData[offset + i2 + 3] << 14;
					++l;
				} else if (a == 5) {
					originX = (short) levelData[offset + i2];
					originY = (short) (levelData[offset + i2 + 1] - 100);
				}
				i2 += 5;
			}
			layoutBalls();
			initTableModels();
			// levelData is released only after initTableModels, because setupTable2 reads it again
			// for the camera offset.
			levelData = null;
			System.gc();
		} catch (Exception exc) {
			System.out.println("sph load error: " + exc.getMessage());
		}
	}
	
	private static void resetTablesLoaded() {
		tablesLoaded = false;
	}
	
	private static void initTableModels() {
		ballTransform = new AffineTrans();
		ballTransform2 = new AffineTrans();
		ballTransform3 = new AffineTrans();
		pocketTransform = new AffineTrans();
		cameraTransform = new AffineTrans();
		aimTransform = new AffineTrans();
		new Vector3D();
		new Vector3D();
		setupTable2();
		setupRoom2();
		if (gameMode == 0 || gameMode == 4) {
			setupPlayer2();
		}
	}
	
	private static void setupTable2() {
		try {
			Texture t = null;
			cushionFigures = new Figure[cushionCount];
			cushionHidden = new boolean[cushionCount];
			byte[] raw = null;
			byte[] palette = null;
			String basename = null;
			switch (cushionSelect) {
				case 1: {
					ballFigure = new Figure("/table_lshaped.mbac");
					switch (matchType) {
						case 1:
						case 2: {
							palette = ResourceLoader.loadBytes(
									"/tables_all_red_us.act", 768);
							break;
						}
						default: {
							palette = ResourceLoader.loadBytes(
									"/tables_all_red_uk.act", 768);
							break;
						}
					}
					basename = "/cushion_top_lshaped_";
					break;
				}
				case 2: {
					ballFigure = new Figure("/table_zigzag.mbac");
					switch (matchType) {
						case 1:
						case 2: {
							palette = ResourceLoader.loadBytes(
									"/tables_all_blue_us.act", 768);
							break;
						}
						default: {
							palette = ResourceLoader.loadBytes(
									"/tables_all_blue_uk.act", 768);
							break;
						}
					}
					basename = "/cushion_top_zigzag_";
					break;
				}
				case 3: {
					ballFigure = new Figure("/table_hexagonal.mbac");
					switch (matchType) {
						case 1:
						case 2: {
							palette = ResourceLoader.loadBytes(
									"/tables_all_purple_us.act", 768);
							break;
						}
						default: {
							palette = ResourceLoader.loadBytes(
									"/tables_all_purple_uk.act", 768);
							break;
						}
					}
					basename = "/cushion_top_hexagonal_";
					break;
				}
				default: {
					ballFigure = new Figure("/table_standard.mbac");
					switch (matchType) {
						case 1:
						case 2: {
							palette = ResourceLoader.loadBytes(
									"/tables_all_green_us.act", 768);
							break;
						}
						default: {
							palette = ResourceLoader.loadBytes(
									"/tables_all_green_uk.act", 768);
							break;
						}
					}
					basename = "/cushion_top_standard_";
					break;
				}
			}
			raw = ResourceLoader.loadBytes("/tables_all.bmp", 17464);
			// The palette is merged before the texture is built. The same texture is shared by the
			// table and all cushion figures.
			raw = mergePalette(raw, palette);
			t = new Texture(raw, true);
			ballFigure.setTexture(t);
			ballFigureLayout = new FigureLayout();
			ballFigureLayout.setPerspective(1, 8000, 604);
			ballFigureLayout.setCenter(120, 160);
			ballEffect = new Effect3D(null, 0, false, null);
			int offset = 1;
			// This is the same group walk as in loadTable, so levelData must still be loaded.
			for (int i = 0; i < cushionSelect; ++i) {
				offset += (levelData[offset - 1]) * 5 + 1;
			}
			camOffsetX = levelData[offset + 0];
			camOffsetY = levelData[offset + 1] - 100;
			cushionLayout = new FigureLayout();
			cushionLayout.setPerspective(1, 8000, 604);
			cushionLayout.setCenter(120, 160);
			cushionEffect = new Effect3D(null, 0, false, null);
			for (int i = 0; i < cushionCount; ++i) {
				// Each cushion's model file is chosen by its byte in ballTable for this table.
				cushionFigures[i] = new Figure(basename
						+ ballTable[cushionSelect][i] + ".mbac");
				cushionFigures[i].setTexture(t);
				cushionHidden[i] = false;
			}
		} catch (Exception exc) {
			System.out.println("Error in setupTable() .. " + exc);
		}
	}
	
	private static void setupRoom2() {
		try {
			cueFigure = new Figure("/room.mbac");
			byte[] raw = null;
			switch (GameState.venue) {
				case 1: {
					raw = ResourceLoader.loadBytes("/room2.bmp", 16572);
					break;
				}
				case 2: {
					raw = ResourceLoader.loadBytes("/room3.bmp", 16572);
					break;
				}
				default: {
					raw = ResourceLoader.loadBytes("/room1.bmp", 16572);
					break;
				}
			}
			cueFigure.setTexture(new Texture(raw, true));
			roomLayout = new FigureLayout();
			if (cushionSelect == 2) {
				roomLayout.setPerspective(1, 8000, 450);
			} else {
				roomLayout.setPerspective(1, 8000, 604);
			}
			roomLayout.setCenter(120, 160);
			// 2457/4096 is about 0.6. The direction (0, 2895, 2895) has a length of about 4096.
			int ambient = 2457;
			int diffuse = 2457;
			Light light = new Light(new Vector3D(0, 2895, 2895), ambient,
					diffuse);
			cueEffect = new Effect3D(light, 0, false, null);
		} catch (Exception exc) {
			System.out.println("Error in setupRoom() .. " + exc);
		}
	}
	
}
