package unnamed;

import com.iplay._3dpool3.Pool3;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game state is almost all static, so every instance shares one game.
 */
public final class PoolCanvas extends Canvas
  implements Runnable
{
  public static Pool3 pool;
  public static Thread gameThread;
  public static int currentKey = 0;
  private static Image tableImage;
  public static int level;
  public static Random random;
  private static int[] menuItems = new int[6];

  private static int ballCount;
  public static int frameCount2;
  public static int ballOverride = -1;
  public int state = 0;
  public static boolean drawing = false;
  private static int aimOffset;
  private static int ballIndex = 0;

  private static boolean aiming = false;

  private static int animStep = 5;

  private static int hitFrame;
  private static int aimAngle2;
  private static int nextAimAngle;
  private static int hitBallIndex;
  public static int gameMode = 0;
  public static int matchType;
  public static int difficulty;
  public static int keyState = 0;
  public static int shotPhase = 2;
  private static int pauseTimer;
  public static int difficulty2;
  public static int power;
  private static int lastPlayer;
  public static int currentPlayer;
  public static int cameraMode;
  private static int ballColor;
  private static int ballSize;
  public static int level2;
  private static int idleTimer;
  private static int cueState;
  private static int prevState;
  public static int[] playerStats;
  private static int[] aimSelection = { 0, 0 };
  private static int aimAngle3;
  public static int menuVariant;
  public static int bonusPercent;
  public static byte[][] attemptCounts;
  /**
   * This has 15 entries, indexed by GameMenu.state in processTurn.
   */
  private static byte[] ballCounts = new byte[] { 1, 

    1, 
    1, 
    2, 
    1, 
    2, 
    1, 
    1, 
    1, 
    2, 
    1, 
    1, 
    2, 
    2, 
    1 };

  public static byte[] ballSlots;

  public static boolean needsRedraw;
  private static int camX;
  private static int camY;
  private static int camPan;
  private static int camAngle;
  private static int camZoom;
  private static int aimReady;
  private static int lastAnimState;
  private static int animDelay;
  private static int aimAngle;
  private static int activeBall;
  private static int tableWidth;
  private static int inHand;
  private static int bonusFlag;
  private static int assistFlag;
  private static boolean bankShot;
  private static boolean ballInHand;
  private static int ballsLeft;
  private static int eightBallIndex;
  private static int eventCount;
  private static int[] ballIndices;
  private static int[][] balls;
  private static int currentFrame;
  private static short[][] frameData;
  private static int ballAimed;
  public static int[] cueShot;
  private static int anyMoving;
  private static int[][] cameraLayout;
  private static boolean cameraFollow;

  // Positions are 16.16 fixed point; search sideways, then further back, for a free spot.
  private static void placeCueBall2()
  {
    // This loop only ends when isPointBlocked returns 0. Starting at ii2 = 2, i steps to 1, 0, 2,
    // 0, 3, 0 units. After 188 steps, k moves back 12 units (786432 = 12 << 16) and ii2 restarts
    // with i back at 0.
    int i = 0; int k = -6553600; int ii2 = 2; while (isPointBlocked(0, i, k) != 0) {
      if ((ii2 & 0x1) != 0) i -= (ii2 >> 1 << 16); else
        i += (ii2 >> 1 << 16);
      if (++ii2 == 188) {
        k -= 786432; ii2 = 0; }
      moveCueBall(i, k);
    }
    balls[0][0] = i; balls[0][1] = k; balls[0][2] = 0; balls[0][21] = 1;
    // Adding 32768 before >> 16 rounds to the nearest unit (0x18000, or 1.5, becomes 2). Each ball
    // keeps three shorts at ball * 3.
    frameData[currentFrame][0] = (short)(balls[0][0] + 32768 >> 16);
    frameData[currentFrame][1] = (short)(balls[0][1] + 32768 >> 16);
    frameData[currentFrame][2] = (short)(balls[0][2] + 32768 >> 16);
    // With 16 balls × 3 = 48, index 48 is the first slot after the per-ball triples.
    frameData[currentFrame][24 * 2] = 0;
  }

  private static void positionCueInHand() {
    int i = ballColor; int k = ballSize; int ii2 = 0;
    // This accepts any result other than 2. With ballSize as the base, k is tried at +0, -1, +1,
    // -2, +2 units, and so on. It is clamped to ±194 units (12713984 = 194 << 16).
    while (isPointBlocked(5, i, k) == 2) {
      ii2++; if ((ii2 & 0x1) == 0) k = ballSize - (ii2 >> 1 << 16); else
        k = ballSize + (ii2 >> 1 << 16);
      if (k < -12713984) k = -12713984;
      if (k > 12713984) k = 12713984;
    }
    // Clearing columns 0 to 16 zeroes the z position, so the frame copy below stores z as 0.
    for (int j = 0; j < 17; j++) balls[5][j] = 0;
    balls[5][0] = i; balls[5][1] = k; balls[5][21] = 1;
    frameData[currentFrame][5 * 3] = ((short)(balls[5][0] + 32768 >> 16));
    frameData[currentFrame][5 * 3 + 1] = ((short)(balls[5][1] + 32768 >> 16));
    frameData[currentFrame][5 * 3 + 2] = ((short)(balls[5][2] + 32768 >> 16));
    frameData[currentFrame][24 * 2] = 0;
  }

  private static int evaluateShot()
  {
    int i = 0; int j = 0;
    if (activeBall < 0) i = 1;
    else if ((difficulty == 0) || (difficulty == 1)) {
      if (aimSelection[0] >= 0) { if ((balls[activeBall][17] != tableWidth) && (balls[activeBall][17] != 101)) i = 2; }
      else if ((balls[activeBall][17] == 255) && (tableWidth != 255)) i = 2;
      // Side effect: this overwrites tableWidth for the caller.
      if ((matchType == 1) || ((matchType == 2) && (GameMenu.state != 99))) {
        tableWidth = 1;
      }
    }
    else if (balls[activeBall][17] != tableWidth) i = 2;
    if (difficulty != 0) {
      if ((i == 0) && (eventCount == 0)) {
        int ii3 = 0;
        for (int k = 0; k < 16; k++) if (balls[k][24] != 0) ii3++;
        if (ii3 == 0) i = 2;
      }
      if (inHand == 1) i = 0;
    }
    for (int l = 0; l < eventCount; l++) {
      // This rewrites the shared ballIndices in place, so later readers see 1 instead of 101.
      if (ballIndices[l] == 101) ballIndices[l] = 1;
      if ((i < 4) && (difficulty != 2) && (aimSelection[0] >= 0) && (ballIndices[l] < 2) && (ballIndices[l] != tableWidth))
        i = 3;
      if (ballIndices[l] == 254) i = 4;
      if (ballIndices[l] == 255) j = 1; 
    }
    // While bonusFlag is set, only the first call (assistFlag 0) forgives results 2 and 3. Each
    // call raises assistFlag.
    if (bonusFlag != 0) { if ((assistFlag == 0) && ((i == 2) || (i == 3))) i = 0;
      assistFlag++; }
    if (j != 0) {
      if ((i == 0) && ((tableWidth == 255) || ((difficulty == 2) && (inHand == 0)))) { i = 6; bonusPercent += 5; } else { i = 5; bonusPercent -= 5; eightBallIndex = -1; }

      // This can replace a 5 after the 5-point deduction has already been applied.
      if ((difficulty == 2) && (balls[activeBall][17] == tableWidth)) { i = 6; if (bankShot) bonusPercent += 15; }
    }
    return i;
  }

  private static void processTurn() {
    if (gameMode == 3)
    {
      bankShot = false;
      int i = 0;
      for (int j = 0; j < eventCount; j++)
        if (((aimSelection[0] >= 0) && (ballIndices[j] == tableWidth)) || ((aimSelection[0] < 0) && (ballIndices[j] < 254)))
          i++;
      // playerStats is interleaved per player at k * 2 + player (2/3, 6/7, 8/9, 10/11).
      // showScreen(25) reads it the same way, so it needs at least 12 entries.
      if ((i != 0) && ((difficulty == 0) || ((difficulty != 0) && (inHand == 0)))) { prevState += 1; playerStats[(2 + currentPlayer)] += 1; playerStats[(6 + currentPlayer)] += i; }
      if ((difficulty == 2) && (ballsLeft < 255)) {
        int k;
        do {
          k = 1;
          for (int l = 1; l < 16; l++) {
            if ((balls[l][17] == ballsLeft) && (balls[l][21] == 0)) { ballsLeft += 1; k = 0; }
          }
        } while ((ballsLeft < 9) && (k == 0));
        if (ballsLeft >= 9) ballsLeft = 255; }
      int i1 = 0;
      for (i = 0; i < eventCount; i++) {
        if ((i1 < 5) && (ballIndices[i] == 254)) { i1 = 4; bankShot = true; }
      }
      if (((difficulty == 2) || (difficulty == 1)) && (ballInHand)) ballInHand = false;
      // The best run must be recorded before prevState is cleared on the next line.
      if (prevState > playerStats[(10 + currentPlayer)]) playerStats[(10 + currentPlayer)] = prevState;
      if ((eventCount == 0) || (i1 != 0)) prevState = 0;
      i = 0;
      for (int k = 1; k < 16; k++) {
        if (balls[k][21] == 1) i++;
      }
      if (i == 0) i1 = 5;
      if (i1 != 0) {
        aimAngle = i1;
        bonusFlag = 0;
        assistFlag = 0;
        pauseTimer = 50;
        if ((difficulty == 2) || (difficulty == 1)) inHand = 0;
        if (i1 == 4) {
          placeCueBall2();
          aimReady = 0;
          showScreen(11);
          pauseTimer = 25;
        } else {
          showScreen(15);
          pauseTimer = 50;
        }
      } else {
        showScreen(0);
      }
    }
    else {
      if ((matchType == 1) || ((matchType == 2) && (gameMode != 0))) {
        int m = evaluateShot();
        // Result 6 counts as success in the match path.
        if (m == 6) m = 0;
        if (m != 0) {
          menuVariant = 1;
          pauseTimer = 50;
          showScreen(22);
        } else {
          int i = 0;
          for (int i1 = 1; i1 < 16; i1++) {
            if ((balls[i1][21] == 1) && (balls[i1][17] != 254) && (balls[i1][17] != 100) && ((aimSelection[currentPlayer] < 0) || (balls[i1][17] == aimSelection[currentPlayer]) || ((GameMenu.gameType == 2) && (GameMenu.state == 99) && (balls[i1][17] == 255)) || ((GameMenu.gameType != 2) && (balls[i1][17] == 255)))) i++;
          }
          int j;
          if (GameMenu.gameType == 1 || ((GameMenu.gameType == 2) && (GameMenu.state != 99))) {
            // ballCounts is indexed by GameMenu.state, so state must be below 15 on this path.
            if (eventCount != ballCounts[GameMenu.state]) j = 1; else
              j = 0;
          }
          else
            j = i;
          if (j == 0) {
            idleTimer = 30; menuVariant = 2;
            if ((GameMenu.gameType == 1 || GameMenu.gameType == 2) && 
              (difficulty2 == 1)) showScreen(41); else
              showScreen(23);
          } else if (cueState >= 1) {
            menuVariant = 1;
            pauseTimer = 50;
            showScreen(22);
          } else {
            if ((GameMenu.gameType == 1 || GameMenu.gameType == 2) && 
              (difficulty2 == 1)) showScreen(37); else
              showScreen(0);
            cueState++;
          }
        }
        // The match path ends here and skips all the normal turn handling below.
        return;
      }
      int i1;
      if ((difficulty == 2) && (bankShot) && (activeBall != 1)) i1 = 1; else {
        i1 = 0;
      }
      int i = 0;
      if (i1 == 0) {
        int ii2 = 0;
        for (int k = 0; k < eventCount; k++) {
          if (ballIndices[k] == 101) ballIndices[k] = tableWidth;
          if ((difficulty == 0) || (difficulty == 1))
          {
            if (((aimSelection[0] >= 0) && (ballIndices[k] == tableWidth)) || ((aimSelection[0] < 0) && (ballIndices[k] < 254)))
              ii2++;
          }
          else if (ballIndices[k] < 254) ii2++;
        }
        if (ii2 != 0) { if ((difficulty == 0) || (inHand == 0)) { prevState += 1; playerStats[(2 + currentPlayer)] += 1; playerStats[(6 + currentPlayer)] += ii2; } }
        else if (bankShot) {
          int ii3 = 0;
          for (int l = 1; l < 16; l++) {
            if (balls[l][24] != 0) ii3++;
          }
          if (ii3 < 4) i1 = 1;
        }
      }
      if (i1 != 0) i = 7; else {
        i = evaluateShot();
        if (difficulty == 0) bankShot = false;
      }
      if ((difficulty == 2) && (ballsLeft < 255)) {
        // This is the same advance as in the gameMode 3 branch. It repeats until a full pass over
        // balls 1 to 15 changes nothing, then values of 9 or more become 255.
        int ii2;
        do {
          ii2 = 1;
          for (int k = 1; k < 16; k++) {
            if ((balls[k][17] == ballsLeft) && (balls[k][21] == 0)) { ballsLeft += 1; ii2 = 0; }
          }
        } while ((ballsLeft < 9) && (ii2 == 0));
        if (ballsLeft >= 9) ballsLeft = 255; }
      if ((difficulty != 0) && (i != 4) && (ballInHand)) ballInHand = false;
      if (i != 0) {
        playerStats[(8 + currentPlayer)] += 1;
        aimAngle = i;
        bonusFlag = 0;
        assistFlag = 0;
        pauseTimer = 50;
        if (i == 6) { for (int k = 0; k < eventCount; k++) {
            // Each 254 event flips the player, so an even count leaves currentPlayer unchanged.
            if (ballIndices[k] == 254) currentPlayer ^= 1;
          }
          if ((gameMode != 0) || ((gameMode == 0) && (currentPlayer == 0))) Sound.play(3, false);
          showScreen(15);
        } else if (i == 7) {
          showScreen(14); } else showScreen(13);
        if (difficulty != 0) { bankShot = false; inHand = 0; }
      }
      else {
        showScreen(0);
        // The turn passes when nothing was potted or inHand is set. A set bonusFlag keeps the same
        // player once and is then cleared.
        if (((difficulty != 0) && (inHand == 1)) || (eventCount == 0)) {
          if (bonusFlag == 0) { if (prevState > playerStats[(10 + currentPlayer)]) playerStats[(10 + currentPlayer)] = prevState;
            prevState = 0;
            currentPlayer ^= 1; }
          bonusFlag = 0; assistFlag = 0;
        } else if (((difficulty == 0) && (aimSelection[0] < 0)) || ((difficulty == 1) && (aimSelection[0] < 0) && (!bankShot)))
        {
          int ii2 = 0;
          for (int k = 0; k < eventCount; k++) {
            // Bit 1 marks group 0 potted and bit 2 marks group 1. A value of 3 means both groups,
            // which needs a choice.
            if (ballIndices[k] == 0) ii2 |= 1;
            if (ballIndices[k] == 1) ii2 |= 2;
          }
          if ((ii2 == 1) || (ii2 == 2))
          {
            aimSelection[currentPlayer] = (ii2 - 1);
            // Subtraction binds before ^, so ii2 = 2 gives this player group 1 and the opponent
            // group 0.
            aimSelection[(currentPlayer ^ 1)] = (ii2 - 1 ^ 1);
          } else if (ii2 == 3) {
            if ((gameMode == 0) && (currentPlayer == 1)) {
              // Bit 7 of nextInt gives 0 or 1 even when the int is negative.
              int ii3 = random.nextInt() >> 7 & 0x1;
              for (int l = 0; l < eventCount; l++) {
                // The counts are redone so only balls of the chosen group score.
                if (ballIndices[l] < 2) playerStats[(6 + currentPlayer)] -= 1;
                if (ballIndices[l] == ii3) playerStats[(6 + currentPlayer)] += 1;
              }
              aimSelection[currentPlayer] = ii3;
              aimSelection[(currentPlayer ^ 1)] = (ii3 ^ 1);
              showScreen(0);
            } else {
              cameraMode = 0;
              showScreen(27);
              aimReady = 0;
            }
          }
        }
        if (difficulty == 2) {
          if (bankShot) {
            if ((gameMode != 0) || (currentPlayer != 1)) {
              cameraMode = 0;
              showScreen(29);
              aimReady = 0;
            }
          } else if (inHand == 1) {
            if ((gameMode == 0) && (currentPlayer == 1)) {
              tableWidth = ballsLeft;
              chooseShot(cueShot);
              // A negative ballAimed after chooseShot means no shot was found, so the turn passes.
              if (ballAimed < 0) {
                pauseTimer = 50;
                lastPlayer = currentPlayer;
                currentPlayer ^= 1;
                cameraMode = 0;
                showScreen(31);
              }
            } else {
              cameraMode = 0;
              showScreen(30);
              aimReady = 0;
            }
          }
        }
        if (difficulty != 0) { bankShot = false; inHand = 0; }
      }
    }
  }

  private static void updateCamera() {
    if (drawing) return;
    // Only currentKey 12 passes this test.
    if (((currentKey == 12) || (currentKey == 32) || (currentKey == 33)) && 
      (currentKey == 12)) {
      if ((aiming) && (aimReady < 9)) {
        aimReady = 5;
        cameraLayout[aimReady][0] = -100;
        cameraLayout[aimReady][1] += 1;
        // The value wraps within 0..511. After << 3 it is at most 4088, which fits the 4095 mask
        // below.
        if (cameraLayout[aimReady][1] > 511) cameraLayout[aimReady][1] = 0;
        int i;
        // frameData is a ring of 24 frames, so the frame before 0 is 23.
        if ((i = currentFrame - 1) < 0) i = 23;
        if (currentFrame != hitFrame) {
          // This interpolates from the previous frame toward the current one. With animStep 2, the
          // result is prev + (cur - prev) * 3 / 5, and animStep 5 gives the previous frame
          // exactly.
          cameraLayout[aimReady][2] = (frameData[i][(aimAngle2 + 0)] + (frameData[currentFrame][(aimAngle2 + 0)] - frameData[i][(aimAngle2 + 0)]) * (5 - animStep) / 5);

          cameraLayout[aimReady][3] = (frameData[i][(aimAngle2 + 1)] + (frameData[currentFrame][(aimAngle2 + 1)] - frameData[i][(aimAngle2 + 1)]) * (5 - animStep) / 5);
        }
        else
        {
          cameraLayout[aimReady][2] = frameData[currentFrame][(aimAngle2 + 0)];
          cameraLayout[aimReady][3] = frameData[currentFrame][(aimAngle2 + 1)]; }
        // The tracked ball changes only when playback reaches hitBallIndex.
        if (currentFrame == hitBallIndex) aimAngle2 = nextAimAngle;
        cameraLayout[aimReady][4] = 1966080;
      }
      else if (animDelay > 0) {
        animDelay--;
      } else if (anyMoving == 1) {
        if (frameData[currentFrame][1] < 0) {
          aimReady = 7;
          animDelay = 10;
        } else {
          aimReady = 8;
          animDelay = 10;
        }
      }
    }
    if ((aimReady != lastAnimState) || (aiming)) {
      camAngle = (cameraLayout[aimReady][0] << 3);
      camPan = (cameraLayout[aimReady][1] << 3);
      camX = cameraLayout[aimReady][2];
      camY = cameraLayout[aimReady][3];
      camZoom = cameraLayout[aimReady][4];
      // Pan is kept in 0..4095, and 2048 is half this range.
      camPan &= 4095;
      needsRedraw = true;
      lastAnimState = aimReady;
    }
    if ((aimReady >= 1) && (aimReady <= 4)) {
      camX = (balls[0][0] >> 16);
      camY = (balls[0][1] >> 16);
      camPan = aimAngle3;
      if (cameraFollow) {
        camAngle = (cameraLayout[aimReady][0] << 3) - 30;
        // This returns early, so the follow-camera setup below is skipped.
        if (currentKey == 7) { camPan = 2048; camZoom = cameraLayout[aimReady][4] + 7045120; camX = 0; camY = -100; return; }
        camPan = (aimAngle3 + 2048 & 0xFFF);
        int ab1 = aimAngle3;
        // The target is 600 units along -aimAngle3. >> 16 drops the fixed-point scale of the sine
        // product.
        int k1 = camX + (600 * lookupSine(-ab1) >> 16);
        int l1 = camY + (600 * lookupCosine(-ab1) >> 16);
        // On a hit, zoom is (aimOffset + 200) / 4 in 16.16; for example, aimOffset 0 gives 50.0.
        if (traceSegment(camX << 16, camY << 16, k1 << 16, l1 << 16, lookupSine(-ab1), lookupCosine(-ab1), -1, false) != -1) { camZoom = (aimOffset + 200 << 14); return; }
        camZoom = (ballIndex * 3 / 4 << 14);
      }
    }
  }

  private static void showScreen(int i) {
    // currentKey holds the screen id, which updateCamera reads later.
    currentKey = i;
    switch (i) { case 13:
      GameMenu.levelData[117] = 0;
      GameMenu.showPage(11); break;
    case 14:
      GameMenu.levelData[117] = 7;
      GameMenu.showPage(11); break;
    case 15: {
      int k;
      if (gameMode == 0) {
        if (currentPlayer == 0) k = 48; else
          k = 49;
      }
      else k = 1 + currentPlayer;
      GameMenu.levelData[117] = k;
        GameMenu.showPage(11); break; }
    case 22:
      GameMenu.levelData[117] = 41;
      GameMenu.showPage(11); break;
    case 16:
      for (int k = 0; k < ballCount; k++) GameMenu.levelData[(100 + k)] = 26 + menuItems[k];
      // Entries 100 + k are written for k < ballCount. Because menuItems has 6 slots, ballCount
      // must not exceed 6.
      GameMenu.showPage(ballCount - 2); break;
    case 17:
      GameMenu.showPage(5); break;
    case 26:
      GameMenu.levelData[117] = (3 + currentPlayer); GameMenu.levelData[118] = 5;
        GameMenu.showPage(12); break;
    case 27:
      if (difficulty == 0) { GameMenu.levelData[105] = 23; GameMenu.levelData[106] = 24; } else {
        GameMenu.levelData[105] = 9; GameMenu.levelData[106] = 10; }
      GameMenu.showPage(4); break;
    case 28:
      GameMenu.levelData[107] = (11 + currentPlayer);
      GameMenu.showPage(6); break;
    case 29:
      GameMenu.levelData[108] = (16 + currentPlayer);
      GameMenu.showPage(7); break;
    case 30:
      GameMenu.showPage(8); break;
    case 31:
      GameMenu.levelData[117] = 21;
      GameMenu.showPage(11); break;
    case 32:
      if (cameraFollow) cameraFollow = false;
      break;
    case 33:
      GameMenu.levelData[117] = 22;
      GameMenu.showPage(11); break;
    case 19:
    case 34:
    case 35:
    case 36:
    case 18:
      for (int k = 0; k < 15; k++) { if (ballSlots[k] == level2) { GameMenu.levelData[115] = k; GameMenu.levelData[116] = k; }
      }
      GameMenu.levelData[119] = 11;
      GameMenu.showPage(10); break;
    case 24:
      GameMenu.levelData[117] = 42;
      GameMenu.levelData[118] = 43;
      GameMenu.showPage(12); break;
    case 25:
      for (int k = 0; k < 6; k++) GameMenu.levelData[(109 + k)] = playerStats[(k * 2 + currentPlayer)];
      GameMenu.showPage(9); break;
    case 6:
      GameMenu.levelData[117] = 21;
      GameMenu.showPage(11); break;
    case 37:
      GameMenu.levelData[117] = 55;
      GameMenu.showPage(11); break;
    case 12:
      GameMenu.levelData[117] = 52;
      GameMenu.showPage(11); break;
    case 44:
      GameMenu.levelData[117] = 0;
      GameMenu.showPage(13); break;
    case 48:
      GameMenu.levelData[117] = 1;
      GameMenu.showPage(13); break;
    case 49:
      GameMenu.levelData[117] = 2;
      GameMenu.showPage(13); break;
    case 1:
      GameMenu.levelData[117] = (3 + currentPlayer);
      GameMenu.showPage(11); break;
    case 51: {
      int l = 0;
      // Attempt counts 0–2 give 0, 3–5 give 1, and anything more gives 2.
      int j1; switch (attemptCounts[GameMenu.row][GameMenu.col]) {
      case 0:
      case 1:
      case 2:
        j1 = 0; break;
      case 3:
      case 4:
      case 5:
        j1 = 1; break;
      default:
        j1 = 2;
      }
      if (menuVariant == 2) {
        if (GameMenu.state == 99) { j1 = 10; if (GameMenu.col == 6) j1 = 16; } else {
          j1 += 3; } 
      }
      else if (menuVariant == 1) {
        if (GameMenu.state == 99) { j1 = 11; if (GameMenu.col == 6) j1 = 17; }
        else { j1 = -1; } }
      else if (GameMenu.state == 99) { if (GameMenu.col == 6) { j1 += 12; if (j1 != 12) j1 = 13 + random.nextInt() % 3; } else {
          j1 += 6; if (j1 != 6) { j1 = 7 + random.nextInt() % 3; }
        } 
      }
      if (j1 != -1) {
        // Each row has three entries: +0, +1 when state is not 99, and +2 for column 6.
        int k1 = GameMenu.row * 3;
        if (GameMenu.col == 6) k1 += 2; else if (GameMenu.state != 99) k1++;
        GameMenu.levelData[121] = k1;
        if (ballOverride != -1) GameMenu.levelData[120] = ballOverride; else {
          // Each row spans 18 message ids.
          GameMenu.levelData[120] = (j1 + GameMenu.row * 18);
        }
        GameMenu.showPage(14);
      }
      else {
        // A j1 of -1 means nothing is shown here. The menu is rebuilt and showScreen calls itself
        // with 16.
        buildMenu();
        showScreen(16);
      } break; }
    default:
      break;
    } needsRedraw = true;
  }

}
