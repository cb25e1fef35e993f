/*
 * Runs a pool game on a MIDP canvas. A thread ticks about every 100 ms: it dispatches on level to
 * the boot loader, logos, menu loader, menus, game loader or game update, then repaints and waits
 * for paint to finish. In the game level, updateGame calls updateState (keys per sub-screen),
 * stepPhysics, processTurn and the camera in turn. stepPhysics simulates 16 balls in four substeps
 * per frame into a 24-slot ring of frames and a delta-coded shot record, and processTurn judges
 * the shot once playback has caught up with the last simulated frame. drawFrame renders the room
 * and table with MascotCapsule figures into a cached back buffer, then draws depth-bucketed ball
 * sprites, guides, the HUD and the current page, and some pages advance their own timers while
 * painting. Resources arrive one stage per tick through loadStage and are dropped together by
 * releaseResources.
 */
package unnamed;

import com.iplay._3dpool3.Pool3;
import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas of the pool game: a full-screen canvas that owns the game loop. run advances the
 * current level once per tick and paint draws it; level selects loading, logo, menus, fade-in, game
 * or exit. Game state is almost all static (the table, the balls, the shot record), so every
 * instance shares one game.
 *
 * Positions are 16.16 fixed point, velocities are in pixels per frame, and angles are 12-bit values
 * wrapped with 0xFFF. Ball 0 is the cue ball, and loops over 1 to 15 cover the others. The screen
 * is a fixed 240 x 320: a cached 3D background, balls sorted by depth, aim and trajectory overlays,
 * and the HUD.
 */
public final class PoolCanvas
        extends Canvas implements Runnable {
    /**
     * Assigned by the constructor; run calls its quit method once level 9 has painted its black
     * frame and set exitPending.
     */
    public static Pool3 pool;
    /**
     * Created in loadGame. Until it exists, keyPressed only records keyState and skips the snap
     * keys, the digit codes and text entry.
     */
    public static PoolTable drawer;
    /**
     * Set by the constructor; paint draws nothing while it is false.
     */
    private static boolean gameStarted;
    /**
     * Identity of the thread allowed to run the loop. run keeps looping only while this equals the
     * current thread, so clearing or replacing it ends an old loop after its current tick.
     */
    public static Thread gameThread;
    /**
     * Indexed by the low byte of a key code; each entry is a set of action bits that ends up in
     * keyState. It is 256 long, so any masked code is a valid index.
     */
    private static byte[] keyActions;
    /**
     * Action bits of the most recently pressed key. Key release clears it, and most handlers clear
     * it after acting so that one press acts once. In updateState, bits 16 and 64 confirm a page
     * and bit 32 goes back.
     */
    public static int keyState;
    /**
     * Set by hideNotify, and by run whenever the canvas is not shown. While it is set, paint skips
     * the game view. updateGame and updateLogo treat it as a resume signal and clear it: the game
     * opens the pause menu, and the logo timer restarts.
     */
    public static boolean ballInPlay;
    private static Image logoImage;
    /**
     * Holds a millisecond timestamp while logos show (level 2) but serves as a plain tick counter
     * for loadGame. Since it starts at 0, the first loadGame call already drops it below zero and
     * boots at once.
     */
    public static int logoTimer;
    /**
     * Index of the logo on screen, 0 to 2; reaching 3 ends the logos and starts the menu loader.
     */
    private static int logoStage;
    /**
     * Loader tick counter for levels 3 and 5. It is decremented each tick and runs past zero into
     * negatives, so -countdown names the load step in progress.
     */
    public static int countdown;
    /**
     * Top-level mode read by run and paint: 0 boot, 2 logos, 3 menu loading, 4 and 7 PoolTable
     * menus, 5 game loading, 6 the game, 9 exit. Only setScreen writes it.
     */
    public static int level;
    /**
     * Level that both loaders enter after their step 12.
     */
    public static int nextMode;
    /**
     * Set by paint at level 9, so run quits only after one black frame has been painted.
     */
    public static boolean exitPending = false;
    /**
     * Cleared on key release. While it is set, updateLogo jumps straight to level 9.
     */
    public static boolean keyHeld;
    public static Random random;
    /**
     * Order matters: SoundManager.play takes an index into this list. Index 0 plays at the cue
     * strike, 1 when a pocket event is drawn, 2 on menu confirm and 3 for the cheer.
     */
    private static String[] sfxNames = new String[]{"hitcue", "pocket", "select", "cheer"};
    private static String[] musicNames = new String[]{"music"};
    /**
     * Sine table loaded in loadGame. lookupSine and lookupCosine read 512 entries of it, the
     * cosine 128 entries (a quarter turn) ahead.
     */
    private static int[] dataTable;
    /**
     * Off-screen image holding the rendered room and table. drawBackground re-renders it only when
     * needsRedraw or cameraFollow asks, and copies it to the screen every frame.
     */
    private static Image backBuffer;
    public static boolean wasHidden = false;
    private static Graphics backGraphics;
    public static Image boardImage;
    /**
     * Item ids of the in-game menu, filled by buildMenu. showScreen(16) shows id k as text 26 +
     * id, and updateState acts on the selected id.
     */
    private static int[] menuItems = new int[6];
    private static int menuItemCount;
    /**
     * Set to 1 by loadStage when a stage throws. Both loaders check it after each step and restart
     * loading when it is set.
     */
    public static int loadFailed;
    /**
     * First argument of PoolTable.load in updateCountdown: 2 after boot, 1 after the logos and
     * when leaving a game.
     */
    private static int menuSet;
    /**
     * Third argument of PoolTable.load, reset to -1 when a load finishes.
     */
    private static int loadArg = -1;
    /**
     * Caption drawn under the logos; drawLogo draws all but its last char.
     */
    public static char[] charBuffer;
    /**
     * Stage of digit-code entry in keyPressed: 0 waiting for '#', 1 after '#', 2 after the first
     * digit.
     */
    public static int idleTicks = 0;
    /**
     * -1 normally. Otherwise showScreen(51) uses it as the picture index in place of the computed
     * situation.
     */
    public static int ballOverride = -1;
    /**
     * The two-digit code being typed: ten times the first digit plus the second.
     */
    public int state = 0;
    /**
     * Raw table file. For each table it holds a record count followed by five shorts per record.
     * loadTable frees it once the table and models are built.
     */
    private static short[] tableData;
    /**
     * Set while drawTrajectory runs its preview, so updateCamera leaves the camera alone while the
     * cue ball is moved for the preview.
     */
    public static boolean previewing = false;
    /**
     * Set by the digit code that starts a challenge directly. The next awardAchievement call only
     * clears it and pays nothing.
     */
    public static boolean isWaiting;
    /**
     * Four shorts per cushion segment: start x, start y, end x and end y, in whole table units.
     */
    private static short[] cushionEnds;
    // Cushion line data; entries +2 and +3 hold the cushion normal
    private static int[] cushionLines;
    /**
     * Number of cushion segments in the loaded table. Loops over cushionEnds and cushionLines run
     * to cushionCount << 2.
     */
    private static byte cushionCount;
    /**
     * Written by traceSegment: the whole-unit distance from the trace start to the nearest hit, or
     * Integer.MAX_VALUE when nothing was hit.
     */
    private static int hitDistance;
    // Cushion hit position
    private static int hitX;
    /**
     * Paired with hitX. Together they hold the 16.16 point of the nearest hit from the last
     * traceSegment call, and every call overwrites them.
     */
    private static int hitY;
    /**
     * Set by traceSegment when a second segment is hit at exactly the nearest distance, as at a
     * corner; otherwise -1. computePath reflects off both segments.
     */
    private static int tiedSegment;
    /**
     * Pocket centres as pixel x, y pairs, pocketCount of them.
     */
    // Pocket coordinates
    private static short[] pocketCoords;
    // Number of pockets
    private static byte pocketCount;
    /**
     * Index of the table whose geometry is loaded. It selects the group in tableData, the model in
     * setupTable, and the rows of cushionModels and obstacleBounds.
     */
    private static byte loadedTable = 0;
    /**
     * Larger of the table's width and height in units, from layoutCameras. It sets the overview
     * zoom and the zoom of the view behind the shooter.
     */
    private static int tableSpan = 0;
    /**
     * Rack position from the table's type-5 record, in whole units. originY is shifted by -100
     * like the other table y values.
     */
    private static short originX = 0;
    private static short originY = 0;
    /**
     * Eye shift applied the same way in setCueTransform, projectToScreen, drawProjectedLine and
     * drawBalls. The projected lines and sprites only line up with the 3D figures while all four
     * use the same value.
     */
    private static int eyeShift = 0;
    private static int scrollTarget;
    /**
     * Turns on landFrame tracking and the opening snapshot frame.
     */
    private static boolean followBall = false;
    /**
     * Set by setupBall when a jump shot is struck; strike moves it into followBall and then clears
     * it.
     */
    private static boolean jumpStarted;
    /**
     * Counts 5 down to 1 once per paint while a jump is followed. Frames interpolate by (5 -
     * animStep) / 5, and the physics advances only at 5, so each simulated frame is spread over
     * five paints.
     */
    private static int animStep = 5;
    /**
     * Ring slot in which the followed ball landed or left play, or -1 while unknown. Playback
     * reaching this slot ends the follow.
     */
    private static int landFrame;
    /**
     * Offset of the followed ball's triple in a frameData row, that is, the ball index times 3.
     */
    private static int watchedSlot;
    // Cue ball contact with a ball of type 101: its frame offset and the frame
    private static int nextWatchedSlot;
    /**
     * Ring slot at which the follow camera switches to nextWatchedSlot, or -1 for none.
     */
    private static int watchSwitchFrame;
    /**
     * Number of type 100 and 101 balls in a challenge. Each one needs extra shorts in the shot
     * record, so stepPhysics reserves room for them.
     */
    private static int extraCount;
    /**
     * gameMode, gameType and matchType are copied from PoolTable by syncFromState. With gameMode
     * 0, player 1 is played by the computer. With matchType 2, nine balls are racked in a diamond
     * and the lowest ball is the target.
     */
    public static int gameMode;
    public static int gameType;
    public static int matchType;
    /**
     * Sub-screen within level 6, written only by showScreen. updateState, paintScreen,
     * updateCamera and updateGame all branch on it.
     */
    public static int currentScreen;
    /**
     * 0 before the first strike, 1 after it, 2 once endChallenge has run; the 2 keeps endChallenge
     * from counting the same attempt twice.
     */
    public static int shotPhase;
    /**
     * Countdown for timed result screens. paintScreen or updateState decrements it once per tick
     * and moves on when it reaches zero.
     */
    private static int pauseFrames;
    /**
     * Number of paints for which screen 12 shows only its page before the table view; it is set to
     * 0 when playback starts.
     */
    private static int cueDelay;
    /**
     * Cue choice 0 to 2. It picks the column of cuesImage and, through setupBall, how a jump
     * splits power between lift and speed. Codes 95 to 97 set it.
     */
    public static int cueType = 2;
    /**
     * Shot strength, 2 to 62 in steps of 2 on screen 5; dispatchTurn resets it to 31 when it is
     * out of range. setupBall multiplies a 16.16 unit direction by it, so it is the cue ball's
     * speed in units per frame.
     */
    public static int power;
    /**
     * 24 from strike until the strike screen hands over to screen 12, otherwise 25. updateGame
     * steps the physics on screens 42 and 43 only while it is 24.
     */
    private static int phase;
    /**
     * Screen that the pause menu's resume item and the back key return to.
     */
    private static int resumeScreen;
    /**
     * Player of the previous turn. In gameMode 1, dispatchTurn shows the turn page (screen 1) when
     * it differs from currentPlayer.
     */
    private static int lastPlayer;
    /**
     * 0 or 1, flipped with ^= 1. It indexes playerGroups and picks the player's half of each pair
     * in playerStats.
     */
    public static int currentPlayer;
    public static int menuSelection;
    /**
     * 16.16 position of rack slot 5, the centre of the nine-ball diamond; respotNineBall searches
     * from there.
     */
    private static int nineSpotX;
    private static int nineSpotY;
    /**
     * Copied from PoolTable.state. It selects the 7-byte challengeShots entry and the record in
     * challengeData.
     */
    public static int challengeIndex;
    /**
     * Ticks left on screens 23 and 41 before endChallenge runs.
     */
    private static int idleTimer;
    /**
     * Set to 1 by setupStage. A challenge shot that ends unfinished fails while this is at least
     * 1; otherwise the player shoots again and it is incremented.
     */
    private static int cueState;
    /**
     * Scoring visits in a row for the current player. Its best is kept in playerStats[10 +
     * player].
     */
    private static int currentRun;
    /**
     * Pairs by player at [2k + player]: k 0 shots, 1 scoring visits, 2 misses (filled when the
     * statistics open), 3 balls potted, 4 fouls, 5 best run. Screen 25 shows all six values for
     * one player.
     */
    public static int[] playerStats;
    /**
     * Ball group of each player, compared with balls[][17]; -1 while the table is open. Challenges
     * put player 0 on group 1.
     */
    private static int[] playerGroups = {0, 0};
    /**
     * Aim direction as a 12-bit angle. setupBall is given -aimAngle & 4095, and the camera pans
     * with it in modes 1 to 4.
     */
    private static int aimAngle;
    /**
     * Side spin from -12 to 12, set on screen 4 and scaled into balls[0][14] at the strike.
     */
    private static int spinX;
    private static int cueX2;
    /**
     * Vertical spin from -12 to 12. Pressing on past the limit asks for a swerve instead.
     */
    private static int spinY;
    private static int speedY;
    /**
     * 0, or ±128 for a swerve. It becomes balls[0][16], which turns the cue ball's velocity a
     * little every frame.
     */
    private static int swerveFlag;
    /**
     * 0, or 64 when a jump is asked for; setupBall then gives the cue ball vertical speed.
     */
    private static int jumpFlag;
    private static int camZoomUnused;
    /**
     * Cloth colour 0 to 3, taken from selectedTable in loadStage. It picks the hint dot fill in
     * clothColors and the shadow palette.
     */
    public static int colorIndex;
    /**
     * Table index, -1 until one is chosen. Challenges take it from challengeData on their first
     * round.
     */
    public static int selectedTable = -1;
    /**
     * 0 while playing, 1 after a lost or failed game, 2 after a win. buildMenu, showScreen(51) and
     * the confirm on screen 51 branch on it.
     */
    public static int menuVariant;
    private static int menuCursor;
    public static int counter;
    private static int hitBall;
    private static int menuTimer;
    private static int blinkTimer;
    private static int fadeLevel;
    private static int fadeStep;
    /**
     * Set when stage 6 of a venue is won for the first time.
     */
    public static boolean bonusReady;
    // Last recorded integer position of each ball
    private static int[] lastPositions = new int[32];
    // Recorded shot data
    private static short[] shotRecord;
    // Write position in shotRecord
    private static int recordPos;
    /**
     * Ticks for which parseShotData keeps decoding the same record. It is set to 10 at the end, so
     * the final position holds before the replay loops.
     */
    private static int replayRepeat;
    private static int replayLength;
    /**
     * Prize for each prizeIndex chosen in awardAchievement: 0 to 4 for particular stages, 5 to 7
     * for other stages by venue, 8 to 10 for stage 6 by venue.
     */
    public static int[] prizeMoney = {2000, 5000, 7500, 9000, 15000, 20000, 40000, 60000, 150000, 275000, 350000};
    public static int money = 0;
    /**
     * Percentage added to a prize: +5 for a legal eight, -5 for an illegal one, +15 for winning
     * with the nine while bankShot is still set.
     */
    public static int bonusPercent;
    public static boolean bonusReady2;
    /**
     * Bit 0 enables sound effects on entering level 4. Bit 1, toggled by action bit 128 on screens
     * 3 to 5, keeps the trajectory preview drawn.
     */
    public static int allowedActions = 6;
    /**
     * Stage state per [venue][stage]: 0 locked, 1 open, 2 won. initArrays opens the first three
     * stages of venue 0.
     */
    public static byte[][] achievementFlags;
    /**
     * Attempts per [venue][stage]. They reduce challenge prizes and pick the situation picture on
     * screen 51.
     */
    public static byte[][] attemptCounts;
  /**
   * This has 15 entries, indexed by PoolTable.state in processTurn.
   */
    private static byte[] ballCounts = {1, 1, 1, 2, 1, 2, 1, 1, 1, 2, 1, 1, 2, 2, 1};
    public static byte[][] stageIndices;
    /**
     * Challenge states by position. Code digits 1 to 15 start entry n - 1, and showScreen finds
     * the position of challengeIndex here.
     */
    public static byte[] ballSlots;
    private static byte[] challengeShots;
    /**
     * Asks drawBackground to re-render the back buffer on the next paint.
     */
    public static boolean needsRedraw;
    /**
     * Camera tilt, pan, zoom and centre. They are loaded from a cameraLayout row when cameraMode
     * changes, and overwritten each tick in the cue-ball modes.
     */
    private static int camTilt;
    private static int camPan;
    private static int camZoom;
    /**
     * Row of cameraLayout in use: 0 flat view, 1 to 4 behind the cue ball, 5 jump follow, 7 and 8
     * the two table halves, 9 + n pocket n. In mode 0 balls sort by index and the aim guide is a
     * plain line.
     */
    private static int cameraMode;
    private static int camX;
    private static int camY;
    /**
     * Camera mode the player prefers, cycled 0, 1, 2 by action bit 64 on screen 3. updateAim
     * copies it into cameraMode every tick.
     */
    private static int actionFlag;
    /**
     * Camera row last copied into the cam fields; -1 forces the next updateCamera to reload it.
     */
    private static int lastCameraMode;
    // Animation delay
    private static int cameraDelay;
    /**
     * Step of held aim rotation. It doubles each tick up to 128 and resets when the key is
     * released.
     */
    private static int aimStep;
    /**
     * Set to ±1 by keys 1 and 3. updateAim then turns the aim once by 512, an eighth of a turn,
     * and clears it.
     */
    private static int snapDirection;
    /**
     * Makes the first 1-step rotation skip the following tick, so a short press moves the aim by
     * exactly one step.
     */
    private static boolean angleToggle;
    /**
     * Heads of 64 depth lists used by drawBalls, -1 when empty; each bucket is reset as it is
     * drawn.
     */
    private static int[] bucketHeads;
    /**
     * Outcome code of the last judged shot, in the codes evaluateShot returns plus 7 for an
     * illegal break. Screens 13 and 0 act on it; dispatchTurn clears it.
     */
    private static int turnResult;
    /**
     * True from racking until a ball leaves the table or two balls meet fast; a slow bottle hit
     * sets it again. While it is set, chooseShot plays the break target.
     */
    private static boolean breakShot;
    // First ball touched by the cue ball
    private static int firstHit;
    /**
     * Group the shooter must hit first: a group id, -1 on an open table, 255 when only the 255
     * ball is left, or in nine-ball the lowest ball number.
     */
    private static int targetGroup;
    /**
     * Set from the choice on screen 29. While it is 1, evaluateShot skips the no-cushion foul and
     * a pot does not keep the visit going.
     */
    private static int inHand;
    /**
     * Set when a foul gives the opponent a bonus visit. The turn does not pass at the visit's
     * first miss, and assistFlag counts the shots taken under it.
     */
    private static int bonusFlag;
    private static int assistFlag;
    /**
     * True from setupStage until the rack's first shot is judged, so it marks the break.
     * dispatchTurn starts with cue placement while it is set, and in gameMode 3 a pocketed cue
     * ball sets it again.
     */
    private static boolean bankShot;
    /**
     * Set when racking. placeCueBall then searches rows near the cue ball's y instead of the whole
     * table, and moveCueBall keeps y at -100 or lower.
     */
    private static boolean ballInHand;
    /**
     * Lowest-numbered ball still on the table in nine-ball, or 255 once balls 1 to 8 are gone.
     */
    private static int lowestBall;
    /**
     * Whether a pocket has been called for the last ball, and which pocket it is (-1 for none).
     */
    private static boolean pocketCalled;
    private static int calledPocket;
    // Pocket taken by ball 255
    private static int eightBallPocket;
    // Number of entries in ballsOff
    private static int ballsOffCount;
    // Ids of the balls that left the table, in order
    private static int[] ballsOff;
    /**
     * Vertical shift of the cue image while the stroke is wound up.
     */
    private static int cueOffset;
    // Each ball's data
    private static int[][] balls;
    /**
     * Ring slot on screen. Playback advances it toward frameIndex, the last slot stepPhysics
     * filled.
     */
    private static int currentFrame;
    private static int frameIndex;
    // Ring buffer of recorded frames
    private static short[][] frameData;
    /**
     * Bank points from findTargets, stored as x, y pairs in 16.16.
     */
    private static int[] historyBuffer;
    /**
     * Scratch for two projected points in projectToScreen and drawProjectedLine.
     */
    private static int[] projected;
    /**
     * Reused by updateCushionTops to hold one segment's screen coordinates.
     */
    private static int[] ballOrder;
    /**
     * Best shot found by the AI: bestRating (lower wins), the aim angle, the target ball, the
     * pocket (-1 for none), the pocket point, the squared distance the cue ball travels, and the
     * squared distance from ball to pocket.
     */
    private static int bestRating;
    private static int bestDistSq;
    private static int bestDist;
    private static int bestAngle;
    private static int ballAimed;
    private static int bestPocket;
    private static int bestTargetX;
    private static int bestTargetY;
    /**
     * Random 0 or 1 per rack. It picks the break target and the side of its small aim offset.
     */
    private static int flipped;
    /**
     * Direction in 16.16 from the cue ball to the ball it meets in the preview, drawn as the
     * object ball's line.
     */
    private static int deflectX;
    private static int deflectY;
    /**
     * Illegal breaks by the computer; its low two bits decide between rerack, rerack with turn
     * pass, and leaving the table as is.
     */
    private static int retryCount;
    /**
     * AI parameters: [0] grid columns minus 1, [1] grid rows, [2] and [3] accuracy thresholds for
     * short and long shots, [4] power bias, [5] allow indirect shots, [6] allow banks, [7] rating
     * noise range, [8] think ticks.
     */
    public static int[] aiParams;
    // 1 while any ball is still moving
    private static int anyMoving;
    /**
     * 16 ball sprites: 0 to 8 from the solid sheet, 9 to 15 from the stripe sheet; balls[][25]
     * picks one.
     */
    private static Image[] ballImages;
    /**
     * Per sprite size, 4 bytes at (32 - size) * 4; bytes 2 and 3 are the offset of that frame
     * within its image.
     */
    private static byte[] ballClip;
    private static Image shadowImage;
    private static byte[] shadowClip;
    private static byte[] iconsClip;
    private static byte[] spinJumpClip;
    private static byte[] hudClip;
    private static Image ballShadowImage;
    private static Image cueStickImage;
    private static Image spinImage;
    private static Image powerImage;
    private static Image swerveImage;
    private static Image jumpImage;
    private static Image cueBallImage;
    private static Image iconsImage;
    private static Image cueImage;
    private static Image nineBallsImage;
    private static Image spinJumpImage;
    private static Image panelImage;
    private static Image hudImage;
    private static Image cuesImage;
    private static Image cameraImage;
    private static short[] challengeData;
    /**
     * One Graphics3D is shared by every 3D draw. Each draw binds it to a Graphics and releases it
     * in a finally block.
     */
    private static Graphics3D renderer3D = new Graphics3D();
    /**
     * Cloth colours by colorIndex, used to fill the hint dots.
     */
    private static int[] clothColors = new int[]{49049, 12582912, 3174560, 9466016};
    /**
     * Ball types per rack slot and matchType. Slot 0 is the cue ball (254) and 255 marks the eight
     * or the nine. For nine-ball, setupStage overwrites slots 2-4 and 6-9 in place with a shuffle.
     */
    private static int[][] rackTypes = new int[][]{{0xfe, 0, 0x01, 0x01, 0, 0xff, 0, 0x01, 0, 0x01, 0x01, 0, 0x01, 0, 0x01, 0}, {254, 0, 1, 1, 0, 255, 0, 1, 1, 0, 0, 0, 1, 0, 1, 1}, {254, 1, 6, 7, 4, 255, 3, 2, 8, 5}};
    /**
     * Sprite index per rack slot, kept in step with rackTypes.
     */
    private static int[][] rackImages = new int[][]{{0, 3, 1, 0x01, 3, 8, 3, 1, 3, 0x01, 0x01, 3, 0x01, 3, 0x01, 3}, {0, 0x0f, 3, 2, 10, 8, 12, 6, 1, 11, 0x0d, 9, 5, 14, 7, 4}, {0, 1, 6, 7, 4, 9, 3, 2, 8, 5}};
    /**
     * Camera rows of tilt, pan, x, y and zoom; tilt and pan are shifted left by 3 when used.
     * layoutCameras centres rows 0 to 8 on the table, and loadTable fills rows from 9 on with
     * camera records.
     */
    private static int[][] cameraLayout = new int[][]{{0, 0, 0, 0, 7208960}, {-92, 0, 0, 0, 1966080}, {-100, 0, 0, 0, 1966080}, {-92, 0, 0, 0, 1966080}, {-100, 0, 0, 0, 1966080}, {-72, 10, 0, -100, 4915200}, {-72, 246, 0, 100, 4915200}, {-60, 10, 0, -100, 4915200}, {-60, 246, 0, 100, 4915200}, {-92, 328, -80, 180, 1966080}, {-92, 392, -80, 0, 1966080}, {-92, 456, -80, -180, 1966080}, {-92, 184, 80, 180, 1966080}, {-92, 120, 80, 0, 1966080}, {-92, 56, 80, -180, 1966080}, {-92, 56, 80, -180, 1966080}, {-92, 56, 80, -180, 1966080}};
    /**
     * AI parameters per venue, copied by syncFromState for games against the computer.
     */
    public static int[][] venueAiParams = new int[][]{{8, 4, 50, 50, -5, 0, 0, 10000, 25}, {10, 4, 96, 92, 0, 1, 1, 200, 25}, {10, 4, 100, 100, 0, 1, 1, 100, 12}};
    /**
     * Used when aiParams is unset and for the player's hint on screen 3.
     */
    private static int[] defaultAiParams = new int[]{10, 3, 100, 100, 0, 1, 1, 100, 12};
    /**
     * Bit 1 asks drawBalls to draw the guide once; drawBalls clears it afterward.
     */
    private static int cueMode;
    /**
     * Aim guide points as x, y pairs in 16.16; pathPointCount of them are valid.
     */
    private static int[] pathPoints = new int[32];
    private static int pathPointCount;
    private static Figure tableFigure;
    private static FigureLayout tableLayout;
    private static Effect3D tableEffect;
    private static Figure roomFigure;
    private static FigureLayout roomLayout;
    private static Effect3D roomEffect;
    private static Figure[] cushionFigures;
    private static FigureLayout cushionLayout;
    private static Effect3D cushionEffect;
    /**
     * Per cushion, whether its top is drawn over the balls; set by updateCushionTops.
     */
    private static boolean[] cushionDrawn;
    /**
     * Per table, the number in each cushion's model file name.
     */
    private static byte[][] cushionModels = new byte[][]{{6, 1, 2, 3, 4, 5}, {8, 1, 2, 3, 4, 5, 6, 7}, {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, {6, 1, 2, 3, 4, 5}};
    /**
     * Scratch transforms shared by setCueTransform and drawOpponent; viewTransform holds the
     * result of the chain.
     */
    private static AffineTrans viewTransform;
    private static AffineTrans flipTransform;
    private static AffineTrans tiltTransform;
    private static AffineTrans panTransform;
    private static AffineTrans zoomTransform;
    private static AffineTrans offsetTransform;
    /**
     * Table origin from the first record of the table group. It is subtracted so the table and
     * cushion models sit in the right place.
     */
    private static int camOffsetX;
    private static int camOffsetY;
    private static Figure bottleFigure;
    private static FigureLayout bottleLayout;
    private static Effect3D bottleEffect;
    /**
     * Set when a type 101 ball comes before the first bottle in ball order. While it is set,
     * drawBottle is skipped in the flat view.
     */
    private static boolean hasBottles;
    private static Effect3D playerEffect;
    private static FigureLayout playerLayout;
    private static Figure torsoFigure;
    private static ActionTable torsoActions;
    private static Figure legsFigure;
    private static ActionTable legsActions;
    private static Figure cueNormalFigure;
    private static ActionTable cueNormalActions;
    private static Figure cueLongFigure;
    private static ActionTable cueLongActions;
    private static Figure restFigure;
    private static ActionTable restActions;
    /**
     * Current frame of the shooter animation, in action-table frames.
     */
    private static int postureFrame;
    /**
     * Set while the shooter figure is shown. drawFrame then redraws the background every frame,
     * and updateCamera views from behind the shooter.
     */
    private static boolean cameraFollow = false;
    /**
     * Animation choice 0 to 6, indexing postureScale and postureLimit; -1 once it has finished.
     */
    private static int cueSpeed = -1;
    /**
     * Copy of cueSpeed at selection. At 0 the upper body is drawn before the table, otherwise
     * after the balls.
     */
    private static int hintMode = -1;
    /**
     * Shooter position in whole units and its facing, which is half a turn from the shot angle.
     */
    private static int opponentX;
    private static int opponentY;
    private static int opponentAngle;
    /**
     * Start frame of each animation in 160ths of the torso action's length; postureLimit holds the
     * matching end frame.
     */
    private static short[] postureScale = new short[]{10, 40, 50, 80, 90, 120, 140};
    private static short[] postureLimit = new short[]{20, 50, 70, 90, 110, 140, 160};
    /**
     * Shot angle given to placeOpponent; selectShotAnimation looks behind the cue ball along it.
     */
    private static int shotAngle;
    private static int obstacleCount;
    /**
     * Per table, two rectangles (x, y, width, height) in units; a rectangle whose x is 0 is
     * skipped.
     */
    private static int[][] obstacleBounds = new int[][]{{-100, -200, 200, 400, 0, 0, 0, 0}, {-100, -200, 200, 400, -300, 0, 200, 200}, {-100, -200, 200, 400, 100, 0, 200, 400}, {-100, -90, 200, 346, 0, 0, 0, 0}};

    static {
        byte[][] ballPattern = {{0, 1, 0, 1, 0, 1, 2, 1, 0, 1}, {1, 1, 0, 1, 0, 1, 1, 1, 0, 1}, {1, 1, 1, 0, 1, 0, 1, 0, 1, 1}};
        stageIndices = new byte[][]{{0, 99, 1, 99, 2, 3, 99, 99, 99, 4, 99}, {5, 99, 6, 99, 7, 8, 99, 99, 99, 9, 99},
                {10, 99, 11, 99, 12, 13, 99, 99, 99, 14, 99}};
        ballSlots = new byte[]{0, 4, 9, 6, 14, 7, 3, 11, 5, 12, 1, 2, 10, 8, 13};
        // Seven bytes per challenge, read by loadLevel and by startRound.
        challengeShots = new byte[]{39, 68, 23, 0, 0, 0, 0, 23, 68, 31, 0, 0, 0, -128, 18, 0, 62, 0, 0, 64, 0, 20, 48, 53, 0, 0, 0,
                0, 25, 68, 29, 0, 0, 0, 0, 20, 48, 31, 0, 0, 64, 0, 7, 76, 31, 0, 0, 0, 0, 22, 80, 31, 0, 0, 64, 0, 4,
                8, 54, 0, 0, 0, 0, 30, 72, 62, -6, 0, 0, 0, 0, 0, 12, 0, 0, 0, -128, 17, 52, 39, 0, 1, 0, 0, 37, 75, 31,
                0, 0, 0, 0, 0, 0, 31, 0, 0, 64, 0, 36, 75, 31, 0, -2, 0, 0};
        snapDirection = 0;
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
     * Sets up sound and resources, then enters level 0 so that the first tick of the loop runs
     * loadGame.
     */
    public PoolCanvas(Pool3 pool) {
        setFullScreenMode(true);
        this.pool = pool;
        new SoundManager(pool);
        new ResourceLoader(pool);
        gameStarted = true;
        setScreen(0);
    }

    /**
     * Boot work. It loads the sine table, sounds and key map, then switches to the menu loader
     * (level 3) with nextMode 4, so the menus appear when loading ends.
     */
    private static void loadGame() {
        // logoTimer counts ticks here; starting from 0, the first call already passes this test.
        if (--logoTimer < 0) {
            Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
            ResourceLoader.init();
            dataTable = ResourceLoader.loadData();
            random = new Random();
            keyActions = new byte[256];
            SoundManager.load(sfxNames, sfxNames.length, musicNames, musicNames.length);
            drawer = new PoolTable(Pool3.instance);
            // The digits 2, 8, 4, 6 and 5 below get the same bits as codes -1, -2, -3, -4 and -5,
            // which mask to 255, 254, 253, 252 and 251. Codes -6 and -7 (250 and 249) give 64 and
            // 32, and '*' gives 128.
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
            keyActions[253] = 1;
            keyActions[252] = 2;
            keyActions[255] = 4;
            keyActions[254] = 8;
            keyActions[251] = 16;
            keyActions[250] = 64;
            keyActions[249] = 32;
            System.gc();
            menuSet = 2;
            setScreen(3);
            nextMode = 4;
        }
        // Runs on every call, but level 3 is entered on the first one, so in practice it runs once
        // per boot.
        initArrays();
    }

    /**
     * Starts the loop thread if none is running, and resumes PoolTable on every call.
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
     * Called when the canvas is hidden. ballInPlay makes paint skip the game view and makes
     * updateGame open the pause menu on return. Sound stops and the loop thread ends.
     */
    public final void hideNotify() {
        ballInPlay = true;
        needsRedraw = true;
        // A loader that was running counts down again, so after five ticks it releases and starts
        // over from step 0.
        countdown = 5;
        wasHidden = true;
        SoundManager.stopAll();
        stopThread();
    }

    /**
     * Restarts the loop, drops any key state and asks for a full redraw.
     */
    public final void showNotify() {
        startThread();
        keyState = 0;
        needsRedraw = true;
        PoolTable.refreshCounter = 10;
        if (wasHidden) {
            // Sounds are reloaded only after a hide, since hideNotify stopped them.
            SoundManager.load(sfxNames, sfxNames.length, musicNames, musicNames.length);
        }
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

    /**
     * Translates the key and handles three extras: keys 1 and 3 request an eighth-turn aim snap,
     * '#' followed by two digits enters a code, and text entry takes the keys while PoolTable has
     * an input field active.
     */
    public final void keyPressed(int keyCode) {
        int i;
        // The low byte is the index, so negative codes such as -5 land at 251.
        keyState = keyActions[keyCode & 0xff] & 0xff;
        if (drawer == null) {
            return;
        }
        if (keyCode == KEY_NUM1) {
            snapDirection = -1;
        }
        if (keyCode == KEY_NUM3) {
            snapDirection = 1;
        }
        // '#' followed by two digits enters a cheat code
        if (idleTicks == 2 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // Adds the second digit to the tens from the first.
            this.state += keyCode - KEY_NUM0;
            // In the game (level 6): 99 ends it with menuVariant 2, and 98 with menuVariant 1. In
            // a stage challenge the attempt is counted and screen 23 or 22 follows. 97 to 95 pick
            // cues 2 to 0, and 93 and 92 step ballOverride through pictures.
            if (level == 6) {
                if (this.state == 99) {
                    pauseFrames = 25;
                    currentPlayer = 0;
                    menuVariant = 2;
                    if (PoolTable.state != 99 && PoolTable.gameType == 2) {
                        shotPhase = 2;
                        attemptCounts[PoolTable.venue][PoolTable.stage]++;
                        PoolCanvas.showScreen(23);
                    } else {
                        PoolCanvas.showScreen(15);
                    }
                } else if (this.state == 98) {
                    menuVariant = 1;
                    pauseFrames = 25;
                    if (PoolTable.state != 99 && PoolTable.gameType == 2) {
                        shotPhase = 2;
                        attemptCounts[PoolTable.venue][PoolTable.stage]++;
                        PoolCanvas.showScreen(22);
                    } else {
                        currentPlayer = 1;
                        PoolCanvas.showScreen(15);
                    }
                } else if (this.state == 97) {
                    cueType = 2;
                } else if (this.state == 96) {
                    cueType = 1;
                } else if (this.state == 95) {
                    cueType = 0;
                } else if (this.state == 93) {
                    ++ballOverride;
                    // 54 to 56 show screens 44, 48 and 49; from 57 on the counter wraps to 0.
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
                    ++ballOverride;
                    // 92 wraps above 55 and shows the value on page 11.
                    if (ballOverride > 55) {
                        ballOverride = 0;
                    }
                    PoolTable.levelData[117] = ballOverride;
                    PoolTable.showPage(11);
                    currentScreen = 52;
                }
            } else if (this.state > 0 && this.state < 16) {
                PoolTable.state = ballSlots[this.state - 1];
                PoolTable.gameType = 2;
                PoolTable.gameMode = 4;
                power = 31;
                counter = -1;
                shotPhase = 0;
                isWaiting = true;
                PoolTable.startMatch();
            } else if (this.state == 94 && PoolTable.menuId == PoolTable.MAP) {
                for (i = 0; i < 11; ++i) {
                    achievementFlags[PoolTable.venue][i] = 2;
                }
                achievementFlags[PoolTable.venue][6] = 1;
                PoolTable.showPage(PoolTable.MAP);
            }
            idleTicks = 0;
        }
        // The first-digit step comes after the second-digit step so that one press moves the entry
        // on by one stage only. In the other order, the first digit would at once be taken as the
        // second as well.
        if (idleTicks == 1 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            this.state = (keyCode - KEY_NUM0) * 10;
            idleTicks = 2;
        }
        if (keyCode == KEY_POUND) {
            idleTicks = 1;
            this.state = 0;
        }
        // While PoolTable shows an input field, keys -1 or -2 or action bit 32 end the input.
        // Otherwise an active input sends the raw key to KeyHandler and clears keyState, so the
        // game ignores that key.
        if (PoolTable.inputField != null) {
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
        // The loop ends when stopThread clears gameThread or a new thread takes its place, so a
        // hidden canvas stops ticking. The next showNotify starts a fresh thread.
        while (gameThread == Thread.currentThread()) {
            // A canvas that is not shown sets ballInPlay, so paint stops drawing the game.
            if (!isShown()) {
                ballInPlay = true;
            }
            long tickStart = System.currentTimeMillis();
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
                // Menu levels pass the key to PoolTable and clear it, so each press is delivered
                // once.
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
            // A pending action on menus 1 and 2 is delivered as action bit 8.
            if ((PoolTable.menuId == 1 || PoolTable.menuId == 2) && PoolTable.pendingAction) {
                PoolTable.pendingAction = false;
                PoolTable.processInput(8);
            }
            repaint();
            // serviceRepaints blocks until paint has run, so each tick's update is painted before
            // the next update starts.
            serviceRepaints();
            long sleepTime = System.currentTimeMillis();
            // Sleeps for the rest of a 100 ms tick: an update taking 30 ms sleeps 70 ms, and one
            // over 100 ms does not sleep.
            if ((sleepTime = 100L - (sleepTime - tickStart)) < 0L) {
                sleepTime = 0L;
            }
            try {
                Thread.sleep(sleepTime);
            } catch (Exception exception) {
            }
            if (level == 9 && exitPending) {
                pool.quit();
            }
        }
    }

    /**
     * Draws the view for the current level; game frames are skipped while ballInPlay is set.
     */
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
                    // Quitting waits for this painted black frame; run checks the flag after
                    // serviceRepaints returns.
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
     * Enters a level and does its entry work. keyState is cleared so the key that caused the
     * switch does not act again in the new level.
     */
    public static void setScreen(int nextLevel) {
        keyState = 0;
        level = nextLevel;
        switch (level) {
            case 2: {
                // Frees the menu resources before the logos; logoTimer takes a millisecond
                // timestamp here.
                PoolTable.release();
                logoImage = ResourceLoader.loadImage("/logo0.png");
                logoTimer = (int) System.currentTimeMillis();
                logoStage = 0;
                break;
            }
            case 3:
            case 5: {
                // Four ticks until the first load step: 3, 2 and 1 wait, and 0 releases and loads
                // step 0.
                countdown = 4;
                break;
            }
            case 6: {
                break;
            }
            case 4: {
                // Sound effects follow bit 0 of allowedActions; music starts only when musicState
                // is 0 and music was loaded.
                if (PoolTable.soundSetting == 1) {
                    SoundManager.setEnabled((allowedActions & 1) == 1);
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
        PoolTable.drawProgress(graphics, -countdown, 8);
    }

    /**
     * Level 5 loader, one step per tick. At step 0 PoolTable is released first, then
     * loadStage(-countdown) runs. At step 12 the round starts, one game update runs, and nextMode
     * is entered.
     */
    private static void updateFade() {
        --countdown;
        if (countdown == 0) {
            PoolTable.release();
            loadFailed = 0;
        }
        if (countdown > 0) {
            return;
        }
        // Stages above 8 only collect garbage, so steps 9 to 12 are pauses between real loads.
        PoolCanvas.loadStage(-countdown);
        // If loading the step left loadFailed non-zero, resources are released and countdown
        // restarts at 5. That gives five idle ticks, another reset, and loading again from step 0.
        if (loadFailed != 0) {
            PoolCanvas.releaseResources();
            countdown = 5;
            return;
        }
        if (-countdown == 12) {
            PoolCanvas.startRound(true);
            PoolCanvas.updateGame();
            PoolCanvas.setScreen(nextMode);
        }
    }

	/**
	 * Level 3 loader. Each tick runs one PoolTable.load step. At step 0 it first frees the game
	 * resources, ignoring errors, and at step 12 it enters nextMode.
	 */
	private static void updateCountdown() {
		// countdown runs past zero into negatives; -countdown is the loading step handed to
		// PoolTable.load.
		countdown--;
		if (countdown == 0) {
			try {
				releaseResources();
			} catch (Exception ex) {
			}
			loadFailed = 0;
		}
		if (countdown <= 0) {
			PoolTable.load(menuSet, -countdown, loadArg);
			// If loadFailed is nonzero after a load step, PoolTable is released and loading
			// starts over five ticks later.
			if (loadFailed != 0) {
				PoolTable.release();
				countdown = 5;
				return;
			}
			if (-countdown == 12) {
				loadArg = -1;
				setScreen(nextMode);
			}
		}
	}

	/**
	 * Paints the logo centred on white with the caption at the bottom left, in black on the first
	 * logo and white on later ones. Once logoStage reaches 3, only white is painted.
	 */
	private static void drawLogo(Graphics g) {
		g.setGrayScale(0xff);
		g.fillRect(0, 0, 240, 320);
		if ((logoStage < 3) && logoImage != null) {
			g.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			if (logoStage == 0) {
				g.setColor(0);
			} else {
				g.setColor(0xffffff);
			}
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			g.drawChars(charBuffer, 0, charBuffer.length - 1, 2, 318, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * Times the logos. Each shows for 2 s except the third, which shows for 10 s, and confirm bits
	 * 16 or 64 skip all of them.
	 */
	private static void updateLogo() {
		if (keyHeld) {
			setScreen(9);
			return;
		}
		// After a hide the timer restarts, so time spent hidden does not count.
		if (ballInPlay) {
			ballInPlay = false;
			logoTimer = (int) System.currentTimeMillis();
		}
		// Both timestamps are cut to int the same way, so their difference stays right across a
		// wrap.
		int elapsed = (int) System.currentTimeMillis() - logoTimer;
		int limit = 2000;
		if (logoStage == 2) {
			limit = 10000;
		}
		if (((keyState & 16) != 0) || ((keyState & 64) != 0))
		{
			elapsed = limit + 1;
			logoStage = 3;
		}
		if (elapsed > limit) {
			logoTimer = (int) System.currentTimeMillis();
			logoStage++;
			if (logoStage >= 3) {
				if (logoImage != null) {
					logoImage = null; // delete old image
					System.gc();
				}
				menuSet = 1;
				loadArg = -1;
				setScreen(3);
				countdown = 1;
				return;
			}
			logoImage = null; // delete old image
			System.gc();
			logoImage = ResourceLoader.loadImage("/logo" + logoStage + ".png");
			return;
		}
		if (logoImage == null) {
			logoImage = ResourceLoader.loadImage("/logo" + logoStage + ".png");
		}
	}

	private static void initArrays() {
		playerStats = new int[3 + 9];
		aiParams = new int[9];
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
		if (ballInPlay) {
			keyState = 0;
			if (currentScreen != 10) {
				ballInPlay = false;
				if (currentScreen != 16 && currentScreen != 25 && currentScreen != 19
						&& currentScreen != 21 && currentScreen != 17) {
					if (currentScreen == 32) {
						currentFrame--;
						if (currentFrame < 0) {
							currentFrame = 23;
						}
					} else {
						resumeScreen = currentScreen;
					}
					buildMenu();
					showScreen(16);
				}
			}
		}
		updateState();
		if (currentScreen != 12) {
			if (currentScreen == 33) {
				cueMode |= 2;
			} else if (currentScreen == 32) {
				parseShotData();
			} else if (currentScreen == 3 || currentScreen == 4 || currentScreen == 5) {
				// Key bit 128 toggles bit 1 of allowedActions; keyState is cleared so one press
				// toggles once.
				if ((keyState & 128) != 0) {
					allowedActions ^= 2;
					keyState = 0;
				}
				if ((allowedActions & 2) == 2) {
					cueMode |= 2;
				}
			}
		}
		if (currentScreen == 12
				|| ((currentScreen == 42 || currentScreen == 43) && phase == 24))
		{
			if (!followBall || animStep == 5
					|| (currentScreen == 42 && phase == 24)) {
				if (anyMoving != 0) {
					stepPhysics();
				}
				if (currentScreen != 42 && currentScreen != 43) {
					currentFrame++;
					if (currentFrame == 24) {
						currentFrame = 0;
					}
					if (currentFrame == frameIndex) {
						processTurn();
					}
				}
			}
			if (currentScreen != 42 && currentScreen != 43 && followBall
					&& currentFrame == landFrame) {
				followBall = false;
				cameraMode = 7;
			}
		}
		if (currentScreen != 10 && currentScreen != 42 && currentScreen != 43
				&& currentScreen != 16) {
			updateCamera();
		}
		if (cameraMode != 0) {
			updateCushionTops();
		}
	}

	private static void buildMenu() {
		menuSelection = 0;
		if (menuVariant != 0) {
			int itemCount = 0;
			if ((gameType == 2 || gameType == 1) && menuVariant == 1) {
				menuItems[0] = 6;
				itemCount++;
			}
			if ((gameMode == 0) || gameType == 2 || gameType == 1) {
				menuItems[itemCount] = 0;
			} else {
				menuItems[itemCount] = 7;
			}
			itemCount++;
			if (gameType == 2 || gameType == 1) {
				menuItems[itemCount] = 4;
				itemCount++;
				if (PoolTable.state == 99) {
					menuItems[itemCount] = 1;
					itemCount++;
				}
				menuItemCount = itemCount;
			} else {
				menuItems[1] = 30;
				menuItems[2] = 4;
				menuItems[3] = 1;
				menuItemCount = 4;
			}
			return;
		}
		// Every path fills at most five of the six menuItems slots; menuItemCount receives the number
		// filled.
		menuItems[0] = 0;
		if (gameType == 1) {
			menuItems[1] = 2;
			menuItems[2] = 3;
			int itemCount = 3;
			if ((shotRecord[0] & 0xffff) != 32897) {
				menuItems[3] = 4;
				itemCount++;
			}
			menuItems[itemCount] = 5;
			menuItemCount = itemCount + 1;
			return;
		}
		int itemCount;
		if (PoolTable.state == 99) {
			menuItems[1] = 1;
			itemCount = 2;
		} else {
			itemCount = 1;
		}
		if (PoolTable.gameType == 2 && PoolTable.state != 99) {
			menuItems[itemCount] = 3;
			itemCount++;
		}
		if ((shotRecord[0] & 0xffff) != 32897) {
			menuItems[itemCount] = 4;
			itemCount++;
		}
		if (gameMode == 1) {
			menuItems[itemCount] = 2;
			itemCount++;
		}
		menuItems[itemCount] = 5;
		menuItemCount = itemCount + 1;
	}

	private static void startRound(boolean firstRound) {
		currentFrame = 0;
		frameIndex = 0;
		clearScores();
		setupStage(false, firstRound);
		for (int i = 0; i < 64; i++) {
			bucketHeads[i] = -1;
		}
		if ((gameType == 1 || gameType == 2) && gameMode == 4) {
			currentPlayer = 0;
			int shotBase = challengeIndex * 7;
			aimAngle = (challengeShots[shotBase] * 100 + challengeShots[shotBase + 1]);
			cameraMode = 1;
			placeOpponent(0, balls[0][0] >> 16, balls[0][1] >> 16,
					aimAngle);
			if (gameType == 2) {
				showScreen(51);
			} else {
				showScreen(34);
			}
		} else {
			if (gameType == 2) {
				showScreen(51);
			} else
			{
				if (gameMode == 3) {
					showScreen(11);
				} else {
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
		for (int i = 0; i < playerStats.length; i++) {
			playerStats[i] = 0;
		}
	}

	private static void releaseResources() {
		PoolTable.release();
		backGraphics = null;
		backBuffer = null;
		if (ballImages != null) {
			for (int i = 0; i < 16; i++) {
				ballImages[i] = null;
			}
		}
		ballImages = null;
		ballClip = null;
		challengeData = null;
		cueImage = null;
		cuesImage = null;
		cueStickImage = null;
		ballShadowImage = null;
		spinImage = null;
		powerImage = null;
		swerveImage = null;
		jumpImage = null;
		spinJumpImage = null;
		spinJumpClip = null;
		panelImage = null;
		hudImage = null;
		hudClip = null;
		boardImage = null;
		nineBallsImage = null;
		cameraImage = null;
		iconsImage = null;
		iconsClip = null;
		cueBallImage = null;
		shadowImage = null;
		shadowClip = null;
		historyBuffer = null;
		bucketHeads = null;
		frameData = null;
		balls = null;
		ballsOff = null;
		shotRecord = null;
		cushionEnds = null;
		cushionLines = null;
		pocketCoords = null;
		tableData = null;
		tableFigure = null;
		tableLayout = null;
		tableEffect = null;
		roomFigure = null;
		roomLayout = null;
		roomEffect = null;
		viewTransform = null;
		flipTransform = null;
		tiltTransform = null;
		panTransform = null;
		zoomTransform = null;
		offsetTransform = null;
		for (int i = 0; i < cushionCount; i++) {
			cushionFigures[i] = null;
		}
		cushionLayout = null;
		cushionEffect = null;
		cushionDrawn = null;
		playerEffect = null;
		playerLayout = null;
		torsoFigure = null;
		legsFigure = null;
		torsoActions = null;
		legsActions = null;
		cueNormalFigure = null;
		cueNormalActions = null;
		cueLongFigure = null;
		cueLongActions = null;
		restFigure = null;
		restActions = null;
		System.gc();
	}

	private static void parseShotData() {
		int readPos;
		int deltaMode;
		// At recordPos 0 the record holds absolute positions, two shorts per ball; past that each
		// ball takes one short of packed byte deltas.
		if ((readPos = recordPos) == 0) {
			lastCameraMode = -1;
			deltaMode = 0;
		} else {
			deltaMode = 1;
		}
		for (int k = 0; k < 16; k++) {
			if ((shotRecord[readPos + 0] & 0xffff) == 32896) {
				frameData[currentFrame][k * 3 + 0] = -32768;
			} else {
				if (deltaMode == 0) {
					frameData[currentFrame][k * 3 + 0] = shotRecord[readPos + 0];
					frameData[currentFrame][k * 3 + 1] = shotRecord[readPos + 1];
				} else {
					frameData[currentFrame][k * 3 + 0] += ((shotRecord[readPos] & 0xff) << 24) >> 24;
					frameData[currentFrame][k * 3 + 1] += ((shotRecord[readPos] & 0xff00) << 16) >> 24;
				}
			}
			if (deltaMode == 0) {
				readPos += 2;
			} else {
				readPos++;
			}
			if (k != 0 && balls[k][17] != 100 && balls[k][17] != 101) {
				frameData[currentFrame][k * 3 + 2] = 0;
				for (int l = 0; l < pocketCount; l++) {
					if (frameData[currentFrame][k * 3 + 0] == pocketCoords[l << 1]
							&& frameData[currentFrame][k * 3 + 1] == pocketCoords[(l << 1) + 1]) {
						balls[k][2] -= 4;
						frameData[currentFrame][k * 3 + 2] = (short) (balls[k][2]);
					}
				}
			} else {
				frameData[currentFrame][k * 3 + 2] = shotRecord[readPos];
				readPos++;
			}
		}
		frameData[currentFrame][48] = 0;
		readPos++;
		// While replayRepeat is positive recordPos is not advanced, so the next call reads the same
		// record again.
		if (replayRepeat > 0) {
			replayRepeat--;
		} else {
			recordPos = readPos;
		}
		if ((shotRecord[readPos + 0] & 0xffff) == 32897)
		{
			recordPos = 0;
			replayRepeat = 10;
			for (int ball = 0; ball < 16; ball++) {
				if (balls[ball][2] < 0) {
					balls[ball][2] = 0;
				}
			}
		}
	}

	private static void setupStage(boolean reload, boolean firstRound) {
		int[] drawnSpots = {0, 0, 0, 0, 0, 0, 0};
		if (reload) {
			backBuffer = null;
			backGraphics = null;
			System.gc();
		}
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 27; j++) {
				balls[i][j] = 0;
			}
		}
		if (!(gameType == 1 || (gameType == 2 && gameMode == 4))) {
			int k, l, ball, col, rowLength, row, taken, spotIdx;
			loadTable(selectedTable, reload);
			for (k = 0; k < 16; k++) {
				balls[k][21] = 1;
			}
			balls[0][0] = 0;
			balls[0][1] = -100 * 65536;
			balls[0][17] = 0xfe;
			balls[0][25] = 0;
			ball = 1;
			if (matchType == 2) {
				for (int drawn = 0; drawn < 7; drawn++) { // draw spots without duplicates
					taken = 1;
					spotIdx = 0;
					while (taken != 0) {
						spotIdx = ((random.nextInt() & 0xff) % 7) + 2;
						taken = 0;
						for (l = 0; l < drawn; l++) {
							if (spotIdx == drawnSpots[l]) {
								taken = 1;
							}
						}
					}
					drawnSpots[drawn] = spotIdx;
				}
				for (l = 0; l < 3; l++)
				{
					rackTypes[matchType][2 + l] = drawnSpots[l];
					rackImages[matchType][2 + l] = drawnSpots[l];
				}
				for (l = 0; l < 4; l++)
				{
					rackTypes[matchType][6 + l] = drawnSpots[l + 3];
					rackImages[matchType][6 + l] = drawnSpots[l + 3];
				}
				// Rows of 1, 2, 3, 2 and 1 make a nine-ball diamond; ball ends at 10, so balls 10 to
				// 15 stay disabled.
				for (row = 0; row < 5; row++) {
					if (row < 3) {
						rowLength = row + 1;
					} else {
						rowLength = 5 - row;
					}
					for (col = 0; col < rowLength; col++) {
						// + and - bind tighter than <<, so the whole sum is shifted; subtracting
						// rowLength*6 centres each row on originX with 13-unit spacing.
						balls[ball][0] = originX + col * 13 - rowLength * 6 << 16;
						balls[ball][1] = originY + row * 13 << 16;
						balls[ball][17] = rackTypes[matchType][ball];
						balls[ball][25] = rackImages[matchType][ball];
						ball++;
					}
				}
				for (k = ball; k < 16; k++) {
					balls[k][21] = 0; // disable all unplaced balls
				}
				nineSpotX = balls[5][0];
				nineSpotY = balls[5][1];
			} else {
				for (row = 0; row < 5; row++) {
					for (col = 0; col < row + 1; col++) {
						balls[ball][0] = (originX + col * 13 << 16)
								- row * 425984;
						// (row - 2) puts the middle row of the five-row triangle on originY.
						balls[ball][1] = originY + (row - 2) * 13 << 16;
						balls[ball][17] = rackTypes[matchType][ball];
						balls[ball][25] = rackImages[matchType][ball];
						ball++;
					}
				}
			}
			ballInHand = true;
			playerGroups[0] = -1;
			playerGroups[1] = -1;
			aimAngle = 0;
		}
		else {
			int offset = 0;
			for (int lvl = 0; lvl != challengeIndex; lvl++) {
				offset += challengeData[offset] * 3 + 3;
			}
			if (firstRound) {
				selectedTable = challengeData[offset + 1];
			}
			loadTable(selectedTable, reload);
			aimAngle = challengeData[offset + 2] << 3;
			short ballTotal = challengeData[offset];
			int nextSlot = ballTotal;
			offset += 3;
			extraCount = 0;
			for (int ball = 0; ball < ballTotal; ball++) {
				balls[ball][0] = challengeData[offset + 0] << 16;
				balls[ball][1] = challengeData[offset + 1] << 16;
				balls[ball][17] = challengeData[offset + 2];
				if (challengeData[offset + 2] == 2) {
					balls[ball][17] = 0xfe;
				}
				if (challengeData[offset + 2] == 3) {
					balls[ball][17] = 0xff;
				}
				if (challengeData[offset + 2] == 4 || challengeData[offset + 2] == 5) {
					balls[ball][17] = 100;
					extraCount++;
				}
				if (challengeData[offset + 2] == 5 && nextSlot < 15) {
					balls[nextSlot][17] = 101;
					balls[nextSlot][25] = 1;
					balls[nextSlot][0] = balls[ball][0];
					balls[nextSlot][1] = balls[ball][1];
					balls[nextSlot][2] = 3194880;
					balls[nextSlot][21] = 1;
					nextSlot++;
					extraCount++;
				}
				if (challengeData[offset + 2] == 0) {
					balls[ball][25] = 3;
				}
				if (challengeData[offset + 2] == 1) {
					balls[ball][25] = 1;
				}
				if (challengeData[offset + 2] == 2) {
					balls[ball][25] = 0;
				}
				if (challengeData[offset + 2] == 3) {
					balls[ball][25] = 8;
				}
				balls[ball][21] = 1;
				offset += 3;
			}
			playerGroups[0] = 1;
			playerGroups[1] = -1;
			ballInHand = true;
			matchType = 0;
		}
		for (int ball = 0; ball < 16; ball++) {
			if (balls[ball][21] == 1) {
				frameData[frameIndex][ball * 3 + 0] = (short) (balls[ball][0] + 32768 >> 16);
				frameData[frameIndex][ball * 3 + 1] = (short) (balls[ball][1] + 32768 >> 16);
				frameData[frameIndex][ball * 3 + 2] = (short) (balls[ball][2] + 32768 >> 16);
			} else {
				frameData[frameIndex][ball * 3 + 0] = -32768; // hide unplaced balls
			}
		}
		currentFrame = frameIndex;
		turnResult = 0;
		bonusFlag = 0;
		assistFlag = 0;
		breakShot = true;
		bankShot = true;
		inHand = 0;
		currentRun = 0;
		lowestBall = 1;
		spinX = 0;
		spinY = 0;
		cueX2 = 0;
		speedY = 0;
		swerveFlag = 0;
		jumpFlag = 0;
		menuVariant = 0;
		followBall = false;
		landFrame = -1;
		bonusPercent = 0;
		flipped = (random.nextInt() >> 9) & 1;
		lastCameraMode = -1;
		cameraMode = 1;
		actionFlag = 1;
		shotRecord[0] = -32639;
		cueState = 1;
		ballInPlay = false;

		if (reload) {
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
			// traceSegment reports its hit through hitX, hitY and hitDistance, so those are copied
			// out before the second trace overwrites them.
			if (traceSegment(startX, startY, startX + dx, startY + dy, cushionLines[seg + 2], cushionLines[seg + 3], seg, true) != seg) {
				continue;
			}
			int ax = hitX;
			int ay = hitY;
			int aOffset = hitDistance;
			if (traceSegment(targetX, targetY, targetX + dx, targetY + dy, cushionLines[seg + 2], cushionLines[seg + 3], seg, true) == seg) {
				int bx = hitX;
				int by = hitY;
				int bOffset = hitDistance;
				int reflectDist = ResourceLoader
						.squareRoot((((ax - bx) >> 16) * ((ax - bx) >> 16)) + (((ay - by) >> 16) * ((ay - by) >> 16)));
				int midDist = (reflectDist * aOffset) / (aOffset + bOffset);
				if (midDist != 0) {
					int dirX = (bx - ax) / reflectDist;
					int dirY = (by - ay) / reflectDist;
					int midX = ax + dirX * midDist;
					int midY = ay + dirY * midDist;
					int bankDist = ResourceLoader
							.squareRoot((((midX - startX) >> 16) * ((midX - startX) >> 16))
									+ (((midY - startY) >> 16) * ((midY - startY) >> 16)));
					if (bankDist != 0) {
						int bankDirX = (midX - startX) / bankDist;
						int bankDirY = (midY - startY) / bankDist;
						if (traceSegment(startX, startY, startX + bankDirX * 2400,
								startY + bankDirY * 2400, bankDirX, bankDirY,
								-1, false) == seg) {
							int targetDist = ResourceLoader
									.squareRoot((((midX - targetX) >> 16) * ((midX - targetX) >> 16))
											+ (((midY - targetY) >> 16) * ((midY - targetY) >> 16)));
							if (targetDist != 0
									&& traceSegment(midX, midY, targetX, targetY,
											(targetX - midX) / targetDist,
											(targetY - midY) / targetDist, -1,
											false) == -1) {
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

    private static int isPathBlocked(int ignoreBall, int x0, int y0, int x1, int y1, boolean skipBall, boolean checkHit) {
        // Optionally trace the straight path first
        if (checkHit) {
            int dx = (x1 - x0) >> 16;
            int dy = (y1 - y0) >> 16;
            int dist = ResourceLoader.squareRoot(dx * dx + dy * dy);
            if (traceSegment(x0, y0, x1, y1, (dx << 16) / dist, (dy << 16) / dist, -1, false) != -1) {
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
        int reach = ((-dx * sinVal) + dy * cosVal >> 16) + 12;

        for (int i = 1; i < 16; i++) {
            if (balls[i][21] == 1 && (!skipBall || i != ignoreBall)) {
                int rx  = (balls[i][0] - x0) >> 8;
                int ry  = (balls[i][1] - y0) >> 8;
                int along  = (rx * cosVal + ry * sinVal) >> 16;
                int ahead = (-rx * sinVal) + ry * cosVal >> 16;
                if (ahead > 0 && ahead < reach && along > -12 && along < 12) {
                    return 1;
                }
            }
        }
        return 0;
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
            // passes the strict test below, because chooseShot resets bestRating to that value.
            rating = 65536 - score + (isBank ? 48000 : 0)
                   + ((random.nextInt() & 0xFFFF) % shotParams[7] - shotParams[7] / 2);
        }

        if (rating < bestRating) {
            bestRating = rating;
            bestAngle = shotAngle;
            ballAimed = targetBall;
            bestPocket = pocketIndex;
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
        int reach1 = (-dx * sin1) + dy * cos1 >> 16;

        for (int other = 1; other < 16; other++) {
            if (balls[other][21] == 1 && other != ball) {
                int dx2  = balls[other][0] - balls[0][0] >> 8;
                int dy2  = balls[other][1] - balls[0][1] >> 8;
                int along  = (dx2 * cos1 + dy2 * sin1) >> 16;
                int ahead = (-dx2 * sin1) + dy2 * cos1 >> 16;
                if (ahead > 0 && ahead < reach1 && along > -12 && along < 12) {
                    // Aim past the obstructing ball on its other side
                    if (along > 0) {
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
            int sideX = balls[ball][0] + side * (cos1 << 8) - balls[0][0] >> 8;
            int sideY = balls[ball][1] - side * (sin1 << 8) - balls[0][1] >> 8;
            distSq = (sideX >> 8) * (sideX >> 8) + (sideY >> 8) * (sideY >> 8);
            int angle2 = ResourceLoader.angleOf(-sideX, sideY) & 0xFFF;
            shotAngle = angle2;
            int sin2 = lookupSine(angle2) >> 8;
            int cos2 = lookupCosine(angle2) >> 8;
            int reach2 = (-sideX * sin2) + sideY * cos2 >> 16;
            for (int other = 1; other < 16; other++) {
                if (balls[other][21] == 1 && other != ball) {
                    int dx2  = balls[other][0] - balls[0][0] >> 8;
                    int dy2  = balls[other][1] - balls[0][1] >> 8;
                    int along  = (dx2 * cos2 + dy2 * sin2) >> 16;
                    int ahead = (-dx2 * sin2) + dy2 * cos2 >> 16;
                    if (ahead > 0 && ahead < reach2 && along > -12 && along < 12) {
                        blocked = 1;
                        break;
                    }
                }
            }
        }

        if (traceSegment(balls[0][0], balls[0][1], balls[ball][0], balls[ball][1],
                         lookupCosine(-shotAngle), lookupSine(-shotAngle), -1, true) != -1) {
            blocked = 1;
        }

        if (blocked == 0) {
            // The result is written without comparing it to bestRating, always with a rating of
            // 65536. chooseShot calls this only while ballAimed is negative and stops at the first
            // ball that sets it.
            bestRating    = 65536;
            bestAngle   = shotAngle;
            ballAimed   = ball;
            bestPocket = -1;
            bestDistSq  = distSq;
            bestDist    = 0;
        }
    }

    private static void evaluateIndirectShot(int ball) {
        int shotAngle = 0;
        int distSq = 0;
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
            bestRating    = 65536;
            bestAngle   = shotAngle;
            ballAimed   = ball;
            bestPocket = -1;
            bestDistSq  = distSq;
            bestDist    = 0;
        }
    }

    private static boolean aimAtPocket() {
        int target;
        // Rules other than 0 and 1 always aim at ball 1. At 0 and 1 the ball depends on
        // flipped, and with loadedTable 2 on the sign of the cue ball's x.
        if (matchType != 0 && matchType != 1) {
            target = 1;
        } else {
            if (flipped != 0) {
                target = 4;
            } else {
                target = 6;
            }
            if (loadedTable == 2) {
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

        // sidePenalty is 0 or the horizontal gap in 16.16, so it is never negative. For ball 4 it
        // is positive when the cue ball is left of it; for other targets, when the cue ball is
        // right of them. A gap of a pixel or more loses to a stored indirect shot (65536).
        int sidePenalty;
        if (target == 4) {
            if (balls[0][0] <= balls[4][0]) {
                sidePenalty = dx0;
            } else {
                sidePenalty = 0;
            }
        } else if (balls[0][0] >= balls[target][0]) {
            sidePenalty = -dx0;
        } else {
            sidePenalty = 0;
        }

        int angle0 = ResourceLoader.angleOf(-(dx0 >> 8), dy0 >> 8) & 0xFFF;

        if (matchType == 0 || matchType == 1) {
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

        if (sidePenalty < bestRating) {
            bestRating    = sidePenalty;
            bestAngle   = angle0;
            ballAimed   = target;
            bestPocket = -1;
            bestDistSq  = dist0;
            bestDist    = 0;
        }
        return true;
    }

    private static int chooseShot(int[] shotParams) {
        bestRating  = Integer.MAX_VALUE;
        ballAimed = -1;

        // aimAtPocket always returns true, so with gameType not 1 and breakShot set, its target
        // is returned and no other shot is tried.
        if (gameType != 1 && breakShot && aimAtPocket())
            return ballAimed;

        int group = targetGroup;

        // Direct shots: every legal ball toward every pocket
        for (int i = 1; i < 16; i++) {
            // A ball qualifies when slot 21 is 1 and either slot 17 equals group, or group is
            // negative and slot 17 is not 255.
            if (balls[i][21] == 1 && (group < 0 && balls[i][17] != 255 || balls[i][17] == group)) {
                for (int p = 0; p < pocketCount; p++)
                    evaluateShot(shotParams, i, pocketCoords[p * 2] << 16, pocketCoords[p * 2 + 1] << 16, p);
            }
        }

        // Cut shot fallback
        if (ballAimed < 0) {
            for (int i = 1; i < 16; i++) {
                if (balls[i][21] == 1 && (group < 0 && balls[i][17] != 255 || balls[i][17] == group)) {
                    evaluateCutShot(i);
                    if (ballAimed >= 0) break;
                }
            }
        }

        // Indirect shot fallback
        if (shotParams[5] != 0 && ballAimed < 0) {
            for (int i = 1; i < 16; i++) {
                if (balls[i][21] == 1 && (group < 0 && balls[i][17] != 255 || balls[i][17] == group)) {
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
            int jitter = roll <= threshold + 10 ? 4 : 8;
            if ((random.nextInt() & 1) != 0) {
                bestAngle = bestAngle - jitter & 0xFFF;
            } else {
                bestAngle = bestAngle + jitter & 0xFFF;
            }
        }

        // bestAngle keeps whatever value it last had.
        if (ballAimed < 0) {
            bestRating    = 65536;
            ballAimed   = -1;
            bestPocket = -1;
            bestDistSq  = 200;
            bestDist    = 0;
        }
        return ballAimed;
    }

    private static void placeCueBall() {
        int bestX;
        int bestY;
        if (breakShot) {
            bestX = (random.nextInt() & 1) * 42 * 2 - 42 << 16;
            bestY = -6553600;
        } else {
            int bestCueRating = Integer.MAX_VALUE;
            int columns;
            int rows;
            int rowCentreY;
            if (ballInHand) {
                columns  = aiParams[0] + 1;
                rows     = aiParams[1];
                bestX = 0;
                bestY  = rowCentreY = balls[0][1] + (12 + 12 * (random.nextInt() & 0xF) >> 3);
            } else {
                columns  = 4;
                rows     = 12;
                bestX = 0;
                rowCentreY  = 0;
                bestY  = 0;
            }
            // Try a grid of positions and keep the one giving the best shot
            for (int v = 0; v < rows; v++) {
                for (int h = 0; h < columns; h++) {
                    int targetX;
                    int targetY;
                    if (ballInHand) {
                        targetX = 152 * h / aiParams[0] - 100 + 24 << 16;
                        targetY = rowCentreY + (12 * v - 12 * (aiParams[1] >> 1) << 16);
                    } else {
                        targetX = 176 * h / columns - 100 + 12 << 16;
                        targetY = rowCentreY + (376 * v / rows - 200 + 12 << 16);
                    }
                    if (isPointBlocked(0, targetX, targetY) == 0) {
                        // The cue ball moves to each candidate so chooseShot rates from there,
                        // with aiParams as its parameters. bestAngle, ballAimed and the other aim
                        // fields are left from the last candidate tried, not from the one kept.
                        balls[0][0] = targetX;
                        balls[0][1] = targetY;
                        chooseShot(aiParams);
                        if (bestRating < bestCueRating) {
                            bestCueRating = bestRating;
                            bestX = targetX;
                            bestY = targetY;
                        }
                    }
                }
            }
        }
        balls[0][0] = bestX;
        balls[0][1] = bestY;
    }

    private static boolean moveCueBall(int worldX, int worldY) {
        if (ballInHand && worldY > -6553600)
            worldY = -6553600;
        if (matchType == 0) {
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
        if (isPointBlocked(0, worldX, worldY) == 0) {
            balls[0][0] = worldX;
            balls[0][1] = worldY;
            return true;
        }
        return false;
    }

    private static int isPointBlocked(int ignoreBall, int worldX, int worldY) {
        int minCush = Integer.MAX_VALUE;
        int bestCush = -1;
        int minTop = Integer.MAX_VALUE;
        int bestTop = -1;
        int py = worldY >> 16;
        int px = worldX >> 16;
        // Both arrays hold 4 entries per cushion. cushionEnds holds the endpoints x0, y0, x1, y1
        // in pixels. cushionLines holds a 16.16 slope, an intercept and the normal's x and y, read below.
        int cushLimit = cushionCount << 2;
        // Find the nearest cushion to the left and above the point
        for (int i = 0; i < cushLimit; i += 4) {
            if ((py >= cushionEnds[i + 1] && py < cushionEnds[i + 3])
                || (py < cushionEnds[i + 1] && py >= cushionEnds[i + 3])) {
                int crossX;
                if (cushionLines[i] == 0) {
                    crossX = cushionEnds[i];
                } else {
                    crossX = (py - cushionLines[i + 1] << 16) / cushionLines[i];
                }
                if (crossX <= px && px - crossX < minCush) {
                    minCush = px - crossX;
                    bestCush = i;
                }
            }
            int crossY;
            if (((px >= cushionEnds[i] && px < cushionEnds[i + 2])
              || (px < cushionEnds[i] && px >= cushionEnds[i + 2]))
                    && (crossY = (px * cushionLines[i] >> 16) + cushionLines[i + 1]) <= py
                    && py - crossY < minTop) {
                minTop = py - crossY;
                bestTop = i;
            }
        }
        int limit = pocketCount * 2;
        for (int j = 0; j < limit; j += 2) {
            int ppx = worldX - (pocketCoords[j] << 16) >> 10;
            int ppy = worldY - (pocketCoords[j + 1] << 16) >> 10;
            if (ppx * ppx + ppy * ppy <= 1638400)
                return 1;
            int offX = (worldX >> 16) - pocketCoords[j];
            int offY = (worldY >> 16) - pocketCoords[j + 1];
            if (bestCush == -1 && offY >= -14 && offY <= 14
                && worldX >> 16 > pocketCoords[j]) {
                bestCush = -2;
            }
            if (bestTop == -1 && offX >= -14 && offX <= 14
                && worldY >> 16 > pocketCoords[j + 1]) {
                bestTop = -2;
            }
        }
        if (bestCush != -1 && bestTop != -1) {
            // A positive normal in slot 2 (left) or 3 (top) of a real cushion rejects the point;
            // pocket boundaries skip this.
            if (bestCush > -1 && cushionLines[bestCush + 2] > 0)
                return 1;
            if (bestTop > -1 && cushionLines[bestTop + 3] > 0)
                return 1;
            for (int k = 0; k < 16; k++) {
                if (k != ignoreBall && balls[k][21] == 1) {
                    int dx = worldX - balls[k][0] >> 10;
                    int dy = worldY - balls[k][1] >> 10;
                    if (dx * dx + dy * dy < 589824)
                        return 2;
                }
            }
            return 0;
        }
        return 1;
    }

  // Positions are 16.16 fixed point; search sideways, then further back, for a free spot.
  private static void respotCueBall()
  {
    // This loop only ends when isPointBlocked returns 0. Starting at step = 2, x steps to 1, 0, 2,
    // 0, 3, 0 units. After 188 steps, y moves back 12 units (786432 = 12 << 16) and step restarts
    // with x back at 0.
    int x = 0; int y = -6553600; int step = 2; while (isPointBlocked(0, x, y) != 0) {
      if ((step & 0x1) != 0) x -= (step >> 1 << 16); else
        x += (step >> 1 << 16);
      if (++step == 188) {
        y -= 786432; step = 0; }
      moveCueBall(x, y);
    }
    balls[0][0] = x; balls[0][1] = y; balls[0][2] = 0; balls[0][21] = 1;
    frameData[currentFrame][0] = (short)(balls[0][0] + 32768 >> 16);
    frameData[currentFrame][1] = (short)(balls[0][1] + 32768 >> 16);
    frameData[currentFrame][2] = (short)(balls[0][2] + 32768 >> 16);
    frameData[currentFrame][48] = 0;
  }

  private static void respotNineBall() {
    int x = nineSpotX; int y = nineSpotY; int step = 0;
    // This accepts any result other than 2. With nineSpotY as the base, y is tried at +0, -1, +1,
    // -2, +2 units, and so on. It is clamped to ±194 units (12713984 = 194 << 16).
    while (isPointBlocked(5, x, y) == 2) {
      step++; if ((step & 0x1) == 0) y = nineSpotY - (step >> 1 << 16); else
        y = nineSpotY + (step >> 1 << 16);
      if (y < -12713984) y = -12713984;
      if (y > 12713984) y = 12713984;
    }
    for (int j = 0; j < 17; j++) balls[5][j] = 0;
    balls[5][0] = x; balls[5][1] = y; balls[5][21] = 1;
    frameData[currentFrame][5 * 3] = ((short)(balls[5][0] + 32768 >> 16));
    frameData[currentFrame][5 * 3 + 1] = ((short)(balls[5][1] + 32768 >> 16));
    frameData[currentFrame][5 * 3 + 2] = ((short)(balls[5][2] + 32768 >> 16));
    frameData[currentFrame][48] = 0;
  }

  private static int evaluateShot()
  {
    int result = 0; int eightPotted = 0;
    if (firstHit < 0) result = 1;
    else if ((matchType == 0) || (matchType == 1)) {
      if (playerGroups[0] >= 0) { if ((balls[firstHit][17] != targetGroup) && (balls[firstHit][17] != 101)) result = 2; }
      else if ((balls[firstHit][17] == 255) && (targetGroup != 255)) result = 2;
      // Side effect: this overwrites targetGroup for the caller.
      if ((gameType == 1) || ((gameType == 2) && (PoolTable.state != 99))) {
        targetGroup = 1;
      }
    }
    else if (balls[firstHit][17] != targetGroup) result = 2;
    if (matchType != 0) {
      if ((result == 0) && (ballsOffCount == 0)) {
        int cushionBalls = 0;
        for (int k = 0; k < 16; k++) if (balls[k][24] != 0) cushionBalls++;
        if (cushionBalls == 0) result = 2;
      }
      if (inHand == 1) result = 0;
    }
    for (int l = 0; l < ballsOffCount; l++) {
      // This rewrites the shared ballsOff in place, so later readers see 1 instead of 101.
      if (ballsOff[l] == 101) ballsOff[l] = 1;
      if ((result < 4) && (matchType != 2) && (playerGroups[0] >= 0) && (ballsOff[l] < 2) && (ballsOff[l] != targetGroup))
        result = 3;
      if (ballsOff[l] == 254) result = 4;
      if (ballsOff[l] == 255) eightPotted = 1; 
    }
    if (bonusFlag != 0) { if ((assistFlag == 0) && ((result == 2) || (result == 3))) result = 0;
      assistFlag++; }
    if (eightPotted != 0) {
      if ((result == 0) && ((targetGroup == 255) || ((matchType == 2) && (inHand == 0)))) { result = 6; bonusPercent += 5; } else { result = 5; bonusPercent -= 5; eightBallPocket = -1; }

      if ((matchType == 2) && (balls[firstHit][17] == targetGroup)) { result = 6; if (bankShot) bonusPercent += 15; }
    }
    return result;
  }

  private static void processTurn() {
    if (gameMode == 3)
    {
      bankShot = false;
      int i = 0;
      for (int j = 0; j < ballsOffCount; j++)
        if (((playerGroups[0] >= 0) && (ballsOff[j] == targetGroup)) || ((playerGroups[0] < 0) && (ballsOff[j] < 254)))
          i++;
      if ((i != 0) && ((matchType == 0) || ((matchType != 0) && (inHand == 0)))) { currentRun += 1; playerStats[(2 + currentPlayer)] += 1; playerStats[(6 + currentPlayer)] += i; }
      if ((matchType == 2) && (lowestBall < 255)) {
        int settled;
        do {
          settled = 1;
          for (int l = 1; l < 16; l++) {
            if ((balls[l][17] == lowestBall) && (balls[l][21] == 0)) { lowestBall += 1; settled = 0; }
          }
        } while ((lowestBall < 9) && (settled == 0));
        if (lowestBall >= 9) lowestBall = 255; }
      int result = 0;
      for (i = 0; i < ballsOffCount; i++) {
        if ((result < 5) && (ballsOff[i] == 254)) { result = 4; bankShot = true; }
      }
      if (((matchType == 2) || (matchType == 1)) && (ballInHand)) ballInHand = false;
      // The best run must be recorded before currentRun is cleared on the next line.
      if (currentRun > playerStats[(10 + currentPlayer)]) playerStats[(10 + currentPlayer)] = currentRun;
      if ((ballsOffCount == 0) || (result != 0)) currentRun = 0;
      i = 0;
      for (int k = 1; k < 16; k++) {
        if (balls[k][21] == 1) i++;
      }
      if (i == 0) result = 5;
      if (result != 0) {
        turnResult = result;
        bonusFlag = 0;
        assistFlag = 0;
        pauseFrames = 50;
        if ((matchType == 2) || (matchType == 1)) inHand = 0;
        if (result == 4) {
          respotCueBall();
          cameraMode = 0;
          showScreen(11);
          pauseFrames = 25;
        } else {
          showScreen(15);
          pauseFrames = 50;
        }
      } else {
        showScreen(0);
      }
    }
    else {
      if ((gameType == 1) || ((gameType == 2) && (gameMode != 0))) {
        int result = evaluateShot();
        if (result == 6) result = 0;
        if (result != 0) {
          menuVariant = 1;
          pauseFrames = 50;
          showScreen(22);
        } else {
          int remaining = 0;
          for (int i1 = 1; i1 < 16; i1++) {
            if ((balls[i1][21] == 1) && (balls[i1][17] != 254) && (balls[i1][17] != 100) && ((playerGroups[currentPlayer] < 0) || (balls[i1][17] == playerGroups[currentPlayer]) || ((PoolTable.gameType == 2) && (PoolTable.state == 99) && (balls[i1][17] == 255)) || ((PoolTable.gameType != 2) && (balls[i1][17] == 255)))) remaining++;
          }
          int unfinished;
          if (PoolTable.gameType == 1 || ((PoolTable.gameType == 2) && (PoolTable.state != 99))) {
            // ballCounts is indexed by PoolTable.state, so state must be below 15 on this path.
            if (ballsOffCount != ballCounts[PoolTable.state]) unfinished = 1; else
              unfinished = 0;
          }
          else
            unfinished = remaining;
          if (unfinished == 0) {
            idleTimer = 30; menuVariant = 2;
            if ((PoolTable.gameType == 1 || PoolTable.gameType == 2) && 
              (cueType == 1)) showScreen(41); else
              showScreen(23);
          } else if (cueState >= 1) {
            menuVariant = 1;
            pauseFrames = 50;
            showScreen(22);
          } else {
            if ((PoolTable.gameType == 1 || PoolTable.gameType == 2) && 
              (cueType == 1)) showScreen(37); else
              showScreen(0);
            cueState++;
          }
        }
        return;
      }
      int illegalBreak;
      if ((matchType == 2) && (bankShot) && (firstHit != 1)) illegalBreak = 1; else {
        illegalBreak = 0;
      }
      int result = 0;
      if (illegalBreak == 0) {
        int pottedCount = 0;
        for (int k = 0; k < ballsOffCount; k++) {
          if (ballsOff[k] == 101) ballsOff[k] = targetGroup;
          if ((matchType == 0) || (matchType == 1))
          {
            if (((playerGroups[0] >= 0) && (ballsOff[k] == targetGroup)) || ((playerGroups[0] < 0) && (ballsOff[k] < 254)))
              pottedCount++;
          }
          else if (ballsOff[k] < 254) pottedCount++;
        }
        if (pottedCount != 0) { if ((matchType == 0) || (inHand == 0)) { currentRun += 1; playerStats[(2 + currentPlayer)] += 1; playerStats[(6 + currentPlayer)] += pottedCount; } }
        else if (bankShot) {
          int cushionBalls = 0;
          for (int l = 1; l < 16; l++) {
            if (balls[l][24] != 0) cushionBalls++;
          }
          if (cushionBalls < 4) illegalBreak = 1;
        }
      }
      if (illegalBreak != 0) result = 7; else {
        result = evaluateShot();
        if (matchType == 0) bankShot = false;
      }
      if ((matchType == 2) && (lowestBall < 255)) {
        int settled;
        do {
          settled = 1;
          for (int k = 1; k < 16; k++) {
            if ((balls[k][17] == lowestBall) && (balls[k][21] == 0)) { lowestBall += 1; settled = 0; }
          }
        } while ((lowestBall < 9) && (settled == 0));
        if (lowestBall >= 9) lowestBall = 255; }
      if ((matchType != 0) && (result != 4) && (ballInHand)) ballInHand = false;
      if (result != 0) {
        playerStats[(8 + currentPlayer)] += 1;
        turnResult = result;
        bonusFlag = 0;
        assistFlag = 0;
        pauseFrames = 50;
        if (result == 6) { for (int k = 0; k < ballsOffCount; k++) {
            if (ballsOff[k] == 254) currentPlayer ^= 1;
          }
          if ((gameMode != 0) || ((gameMode == 0) && (currentPlayer == 0))) SoundManager.play(3, false);
          showScreen(15);
        } else if (result == 7) {
          showScreen(14); } else showScreen(13);
        if (matchType != 0) { bankShot = false; inHand = 0; }
      }
      else {
        showScreen(0);
        if (((matchType != 0) && (inHand == 1)) || (ballsOffCount == 0)) {
          if (bonusFlag == 0) { if (currentRun > playerStats[(10 + currentPlayer)]) playerStats[(10 + currentPlayer)] = currentRun;
            currentRun = 0;
            currentPlayer ^= 1; }
          bonusFlag = 0; assistFlag = 0;
        } else if (((matchType == 0) && (playerGroups[0] < 0)) || ((matchType == 1) && (playerGroups[0] < 0) && (!bankShot)))
        {
          int groupBits = 0;
          for (int k = 0; k < ballsOffCount; k++) {
            if (ballsOff[k] == 0) groupBits |= 1;
            if (ballsOff[k] == 1) groupBits |= 2;
          }
          if ((groupBits == 1) || (groupBits == 2))
          {
            playerGroups[currentPlayer] = (groupBits - 1);
            // Subtraction binds before ^, so groupBits = 2 gives this player group 1 and the opponent
            // group 0.
            playerGroups[(currentPlayer ^ 1)] = (groupBits - 1 ^ 1);
          } else if (groupBits == 3) {
            if ((gameMode == 0) && (currentPlayer == 1)) {
              int chosenGroup = random.nextInt() >> 7 & 0x1;
              for (int l = 0; l < ballsOffCount; l++) {
                if (ballsOff[l] < 2) playerStats[(6 + currentPlayer)] -= 1;
                if (ballsOff[l] == chosenGroup) playerStats[(6 + currentPlayer)] += 1;
              }
              playerGroups[currentPlayer] = chosenGroup;
              playerGroups[(currentPlayer ^ 1)] = (chosenGroup ^ 1);
              showScreen(0);
            } else {
              menuSelection = 0;
              showScreen(27);
              cameraMode = 0;
            }
          }
        }
        if (matchType == 2) {
          if (bankShot) {
            if ((gameMode != 0) || (currentPlayer != 1)) {
              menuSelection = 0;
              showScreen(29);
              cameraMode = 0;
            }
          } else if (inHand == 1) {
            if ((gameMode == 0) && (currentPlayer == 1)) {
              targetGroup = lowestBall;
              chooseShot(aiParams);
              if (ballAimed < 0) {
                pauseFrames = 50;
                lastPlayer = currentPlayer;
                currentPlayer ^= 1;
                menuSelection = 0;
                showScreen(31);
              }
            } else {
              menuSelection = 0;
              showScreen(30);
              cameraMode = 0;
            }
          }
        }
        if (matchType != 0) { bankShot = false; inHand = 0; }
      }
    }
  }

  private static void updateCamera() {
    if (previewing) return;
    // Only currentScreen 12 passes this test.
    if (((currentScreen == 12) || (currentScreen == 32) || (currentScreen == 33)) && 
      (currentScreen == 12)) {
      if ((followBall) && (cameraMode < 9)) {
        cameraMode = 5;
        cameraLayout[cameraMode][0] = -100;
        cameraLayout[cameraMode][1] += 1;
        if (cameraLayout[cameraMode][1] > 511) cameraLayout[cameraMode][1] = 0;
        int prevFrame;
        if ((prevFrame = currentFrame - 1) < 0) prevFrame = 23;
        if (currentFrame != landFrame) {
          cameraLayout[cameraMode][2] = (frameData[prevFrame][(watchedSlot + 0)] + (frameData[currentFrame][(watchedSlot + 0)] - frameData[prevFrame][(watchedSlot + 0)]) * (5 - animStep) / 5);

          cameraLayout[cameraMode][3] = (frameData[prevFrame][(watchedSlot + 1)] + (frameData[currentFrame][(watchedSlot + 1)] - frameData[prevFrame][(watchedSlot + 1)]) * (5 - animStep) / 5);
        }
        else
        {
          cameraLayout[cameraMode][2] = frameData[currentFrame][(watchedSlot + 0)];
          cameraLayout[cameraMode][3] = frameData[currentFrame][(watchedSlot + 1)]; }
        // The tracked ball changes only when playback reaches nextWatchedSlot.
        if (currentFrame == watchSwitchFrame) watchedSlot = nextWatchedSlot;
        cameraLayout[cameraMode][4] = 1966080;
      }
      else if (cameraDelay > 0) {
        cameraDelay--;
      } else if (anyMoving == 1) {
        if (frameData[currentFrame][1] < 0) {
          cameraMode = 7;
          cameraDelay = 10;
        } else {
          cameraMode = 8;
          cameraDelay = 10;
        }
      }
    }
    if ((cameraMode != lastCameraMode) || (followBall)) {
      camTilt = (cameraLayout[cameraMode][0] << 3);
      camPan = (cameraLayout[cameraMode][1] << 3);
      camX = cameraLayout[cameraMode][2];
      camY = cameraLayout[cameraMode][3];
      camZoom = cameraLayout[cameraMode][4];
      camPan &= 4095;
      needsRedraw = true;
      lastCameraMode = cameraMode;
    }
    if ((cameraMode >= 1) && (cameraMode <= 4)) {
      camX = (balls[0][0] >> 16);
      camY = (balls[0][1] >> 16);
      camPan = aimAngle;
      if (cameraFollow) {
        camTilt = (cameraLayout[cameraMode][0] << 3) - 30;
        if (currentScreen == 7) { camPan = 2048; camZoom = cameraLayout[cameraMode][4] + 7045120; camX = 0; camY = -100; return; }
        camPan = (aimAngle + 2048 & 0xFFF);
        // The target is 600 units along -aimAngle. >> 16 drops the fixed-point scale of the sine
        // product.
        int targetX = camX + (600 * lookupSine(-aimAngle) >> 16);
        int targetY = camY + (600 * lookupCosine(-aimAngle) >> 16);
        // On a hit, zoom is (hitDistance + 200) / 4 in 16.16; for example, hitDistance 0 gives 50.0.
        if (traceSegment(camX << 16, camY << 16, targetX << 16, targetY << 16, lookupSine(-aimAngle), lookupCosine(-aimAngle), -1, false) != -1) { camZoom = (hitDistance + 200 << 14); return; }
        camZoom = (tableSpan * 3 / 4 << 14);
      }
    }
  }

  private static void showScreen(int screen) {
    // currentScreen holds the screen id, which updateCamera reads later.
    currentScreen = screen;
    switch (screen) { case 13:
      PoolTable.levelData[117] = 0;
      PoolTable.showPage(11); break;
    case 14:
      PoolTable.levelData[117] = 7;
      PoolTable.showPage(11); break;
    case 15: {
      int textId;
      if (gameMode == 0) {
        if (currentPlayer == 0) textId = 48; else
          textId = 49;
      }
      else textId = 1 + currentPlayer;
      PoolTable.levelData[117] = textId;
        PoolTable.showPage(11); break; }
    case 22:
      PoolTable.levelData[117] = 41;
      PoolTable.showPage(11); break;
    case 16:
      for (int k = 0; k < menuItemCount; k++) PoolTable.levelData[(100 + k)] = 26 + menuItems[k];
      // Entries 100 + k are written for k < menuItemCount. Because menuItems has 6 slots, menuItemCount
      // must not exceed 6.
      PoolTable.showPage(menuItemCount - 2); break;
    case 17:
      PoolTable.showPage(5); break;
    case 26:
      PoolTable.levelData[117] = (3 + currentPlayer); PoolTable.levelData[118] = 5;
        PoolTable.showPage(12); break;
    case 27:
      if (matchType == 0) { PoolTable.levelData[105] = 23; PoolTable.levelData[106] = 24; } else {
        PoolTable.levelData[105] = 9; PoolTable.levelData[106] = 10; }
      PoolTable.showPage(4); break;
    case 28:
      PoolTable.levelData[107] = (11 + currentPlayer);
      PoolTable.showPage(6); break;
    case 29:
      PoolTable.levelData[108] = (16 + currentPlayer);
      PoolTable.showPage(7); break;
    case 30:
      PoolTable.showPage(8); break;
    case 31:
      PoolTable.levelData[117] = 21;
      PoolTable.showPage(11); break;
    case 32:
      if (cameraFollow) cameraFollow = false;
      break;
    case 33:
      PoolTable.levelData[117] = 22;
      PoolTable.showPage(11); break;
    case 19:
    case 34:
    case 35:
    case 36:
    case 18:
      for (int k = 0; k < 15; k++) { if (ballSlots[k] == challengeIndex) { PoolTable.levelData[115] = k; PoolTable.levelData[116] = k; }
      }
      PoolTable.levelData[119] = 11;
      PoolTable.showPage(10); break;
    case 24:
      PoolTable.levelData[117] = 42;
      PoolTable.levelData[118] = 43;
      PoolTable.showPage(12); break;
    case 25:
      for (int k = 0; k < 6; k++) PoolTable.levelData[(109 + k)] = playerStats[(k * 2 + currentPlayer)];
      PoolTable.showPage(9); break;
    case 6:
      PoolTable.levelData[117] = 21;
      PoolTable.showPage(11); break;
    case 37:
      PoolTable.levelData[117] = 55;
      PoolTable.showPage(11); break;
    case 12:
      PoolTable.levelData[117] = 52;
      PoolTable.showPage(11); break;
    case 44:
      PoolTable.levelData[117] = 0;
      PoolTable.showPage(13); break;
    case 48:
      PoolTable.levelData[117] = 1;
      PoolTable.showPage(13); break;
    case 49:
      PoolTable.levelData[117] = 2;
      PoolTable.showPage(13); break;
    case 1:
      PoolTable.levelData[117] = (3 + currentPlayer);
      PoolTable.showPage(11); break;
    case 51: {
      int situation; switch (attemptCounts[PoolTable.venue][PoolTable.stage]) {
      case 0:
      case 1:
      case 2:
        situation = 0; break;
      case 3:
      case 4:
      case 5:
        situation = 1; break;
      default:
        situation = 2;
      }
      if (menuVariant == 2) {
        if (PoolTable.state == 99) { situation = 10; if (PoolTable.stage == 6) situation = 16; } else {
          situation += 3; } 
      }
      else if (menuVariant == 1) {
        if (PoolTable.state == 99) { situation = 11; if (PoolTable.stage == 6) situation = 17; }
        else { situation = -1; } }
      else if (PoolTable.state == 99) { if (PoolTable.stage == 6) { situation += 12; if (situation != 12) situation = 13 + (random.nextInt() & 0xFFFF) % 3; } else {
          situation += 6; if (situation != 6) { situation = 7 + (random.nextInt() & 0xFFFF) % 3; }
        } 
      }
      if (situation != -1) {
        int opponent = PoolTable.venue * 3;
        if (PoolTable.stage == 6) opponent += 2; else if (PoolTable.state != 99) opponent++;
        PoolTable.levelData[121] = opponent;
        if (ballOverride != -1) PoolTable.levelData[120] = ballOverride; else {
          PoolTable.levelData[120] = (situation + PoolTable.venue * 18);
        }
        PoolTable.showPage(PoolTable.MAP);
      }
      else {
        // A situation of -1 means nothing is shown here. The menu is rebuilt and showScreen calls itself
        // with 16.
        buildMenu();
        showScreen(16);
      } break; }
    default:
      break;
    } needsRedraw = true;
  }

    private static void updateAim() {
        cameraMode = actionFlag;
        if (snapDirection > 0) {
            aimAngle -= 512;
            aimAngle &= 4095;
            snapDirection = 0;
            if (cameraMode != 0) {
                needsRedraw = true;
            }
        } else if (snapDirection < 0) {
            aimAngle += 512;
            aimAngle &= 4095;
            snapDirection = 0;
            if (cameraMode != 0) {
                needsRedraw = true;
            }
        }
        if ((keyState & 1) != 0) {
            if (!angleToggle) {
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
                        angleToggle = true;
                    }
                }
            } else {
                angleToggle = false;
            }

            if (cameraMode != 0) {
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

            if (cameraMode != 0) {
                needsRedraw = true;
            }
        } else {
            aimStep = 0;
            angleToggle = false;
        }

    }

    // Each level entry holds 7 bytes: angle (hundreds, units), power, spin x, spin y, jump flag, curve flag.
    private static void loadLevel() {
        int base = challengeIndex * 7;
        aimAngle = challengeShots[base] * 100 + challengeShots[base + 1];
        power = challengeShots[base + 2];
        spinX = challengeShots[base + 3];
        spinY = challengeShots[base + 4];
        jumpFlag = challengeShots[base + 5];
        swerveFlag = challengeShots[base + 6];
    }

    private static void layoutCameras() {
        int p = 1;

        // Skip the records of the preceding tables to reach the selected one.
        for (int b = 0; b < loadedTable; ++b) {
            p += 1 + tableData[p - 1] * 5;
        }

        int left = tableData[p + 0];
        int right = tableData[p + 0] + tableData[p + 2];
        int top = tableData[p + 1] - 100;
        int bottom = tableData[p + 1] + tableData[p + 3] - 100;
        tableSpan = bottom - top;
        if (right - left > tableSpan) {
            tableSpan = right - left;
        }

        int px = left + (right - left >> 1);
        int py = top + (bottom - top >> 1);

        int b;
        for (b = 0; b <= 8; ++b) {
            cameraLayout[b][2] = px;
            cameraLayout[b][3] = py;
        }

        cameraLayout[0][4] = tableSpan << 14;
        switch (selectedTable) {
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
                balls[0][5] = (power / 3 + (2 - shot) * (power / 12)) << 16;
                power -= (2 - shot) * (power / 4);
                animStep = 5;
                cameraLayout[5][1] = aimAngle;
                watchedSlot = 0;
                watchSwitchFrame = -1;
                landFrame = -1;
                jumpStarted = true;
            } else {
                followBall = false;
            }
        }

        int shotPower = power;
        int vertSpin = spinY;
        if (vertSpin != 0) {
            vertSpin = 4 * vertSpin * shotPower / 62;
        }

        if (swerveFlag != 0) {
            shotPower = 30 * shotPower / 62;
        }

        balls[0][14] = spinX * shotPower * 64 / 35;
        balls[0][15] = vertSpin * shotPower * 64 / 35;
        balls[0][16] = swerveFlag;
        balls[0][9] = lookupSine(angle);
        balls[0][10] = lookupCosine(angle);
        balls[0][3] = shotPower * balls[0][9];
        balls[0][4] = shotPower * balls[0][10];
        balls[0][22] = 1;
    }

    // Simulates the cue ball up to the given length and draws its path, plus the direction of the first ball hit.
    private static void drawTrajectory(Graphics g, int maxLength) {
        int color = 16777215;
        int sx = balls[0][0];
        int sy = balls[0][1];
        previewing = true;
        hitBall = -1;
        setupBall(-aimAngle & 4095, cueType, false);
        int px = sx;
        int py = sy;

        while ((balls[0][3] != 0 || balls[0][4] != 0) && maxLength > 0) {
            int prevX = balls[0][0];
            int prevY = balls[0][1];
            simulateBalls();
            maxLength -= ResourceLoader.squareRoot((balls[0][0] - prevX >> 16) * (balls[0][0] - prevX >> 16)
                    + (balls[0][1] - prevY >> 16) * (balls[0][1] - prevY >> 16));
            if (hitBall != -1 || maxLength <= 0 || swerveFlag != 0) {
                drawProjectedLine(g, px, py, balls[0][0], balls[0][1], color, true, false);
                px = balls[0][0];
                py = balls[0][1];
                if (hitBall == -2) {
                    hitBall = -1;
                }
            }

            if (hitBall > -1) {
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
                long dot = vx * nx + vy * ny >> 15;
                vx = (int) (vx - (nx * dot >> 16));
                vy = (int) (vy - (ny * dot >> 16));
                px = hitX;
                py = hitY;
                if (tiedSegment != -1) {
                    nx = cushionLines[tiedSegment + 2];
                    ny = cushionLines[tiedSegment + 3];
                    dot = vx * nx + vy * ny >> 15;
                    vx = (int) (vx - (nx * dot >> 16));
                    vy = (int) (vy - (ny * dot >> 16));
                }

                remaining -= hitDistance;
                pathPoints[n + 0] = px;
                pathPoints[n + 1] = py;
                n += 2;
                hit = true;
            }

            if (!hit) {
                pathPoints[n + 0] = ex;
                pathPoints[n + 1] = ey;
                n += 2;
                remaining = 0;
            }
        }

        pathPointCount = n >> 1;
        cueMode |= 2;
    }

    // Returns the index of the nearest cushion segment crossed by the move from (x1, y1) to (x2, y2),
    // or -1; a segment only counts when the direction (vx, vy) runs against its normal.
    private static int traceSegment(int x1, int y1, int x2, int y2, int vx, int vy, int onlyIndex, boolean lineMode) {
        int bestDist = Integer.MAX_VALUE;
        int bestIndex = -1;
        tiedSegment = -1;

        // cushionEnds holds four shorts per segment (start x, y, end x, y) in whole units.
        // cushionLines holds slope, intercept, normal x and normal y at the same index, so
        // onlyIndex, when not -1, must be a multiple of 4.
        for (int i = 0; i < cushionCount << 2; i += 4) {
            if (onlyIndex == -1 || onlyIndex != -1 && i == onlyIndex) {
                int sx = cushionEnds[i + 0] << 16;
                int sy = cushionEnds[i + 1] << 16;
                int ex = cushionEnds[i + 2] << 16;
                int ey = cushionEnds[i + 3] << 16;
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
                    iy = (cushionLines[i] * ix >> 16) + (cushionLines[i + 1] << 16);
                } else {
                    slope = ((long) y2 - y1 << 16) / (x2 - x1);
                    intercept = y1 - (slope * x1 >> 16);
                    if (slope - cushionLines[i] == 0L) {
                        continue;
                    }

                    ix = ((cushionLines[i + 1] << 16) - intercept << 16) / (slope - cushionLines[i]);
                    if (sy == ey) {
                        iy = sy;
                    } else {
                        iy = (slope * ix >> 16) + intercept;
                    }
                }

                if ((x2 <= x1 || ix >= x1) && (x2 >= x1 || ix <= x1) && (y2 <= y1 || iy >= y1) && (y2 >= y1 || iy <= y1)) {
                    if (!lineMode) {
                        int lo;
                        int hi;
                        lo = sx;
                        hi = ex;
                        if (sx > ex) {
                            lo = ex;
                            hi = sx;
                        }

                        if (lo != hi && (ix < lo || ix > hi)) {
                            continue;
                        }

                        lo = sy;
                        hi = ey;
                        if (sy > ey) {
                            lo = ey;
                            hi = sy;
                        }

                        if (lo != hi && (iy < lo || iy > hi)) {
                            continue;
                        }

                        lo = x1;
                        hi = x2;
                        if (x1 > x2) {
                            lo = x2;
                            hi = x1;
                        }

                        if (lo != hi && (ix < lo || ix > hi)) {
                            continue;
                        }

                        lo = y1;
                        hi = y2;
                        if (y1 > y2) {
                            lo = y2;
                            hi = y1;
                        }

                        if (lo != hi && (iy < lo || iy > hi)) {
                            continue;
                        }
                    }

                    if ((long) vx * cushionLines[i + 2] + (long) vy * cushionLines[i + 3] >> 16 > 0L) {
                        int dist = ResourceLoader.squareRoot((int) ((ix - x1 >> 16) * (ix - x1 >> 16) + (iy - y1 >> 16) * (iy - y1 >> 16)));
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

    private static void stepPhysics() {
        // Result will be stored to arrays:
        //   frameData, ballsOff, shotRecord, lastPositions

        int watchedBall = watchedSlot / 3;
        // The first frame of a record stores absolute integer positions. Later frames store byte
        // deltas against lastPositions. An off-table ball stores -32640 as x. A z entry exists
        // only for ball 0 and types 100/101, so every frame has the same layout.
        if (recordPos == 0) {
            int ballPositionIdx = 0;
            for (int ballIdx = 0; ballIdx < 16; ++ballIdx) {
                final int[] ball = balls[ballIdx];
                PoolCanvas.lastPositions[(ballIdx << 1) + 0] = ball[0] >> 16;
                PoolCanvas.lastPositions[(ballIdx << 1) + 1] = ball[1] >> 16;
                if (ball[21] != 0) {
                    PoolCanvas.shotRecord[ballPositionIdx + 0] = (short) (ball[0] >> 16);
                } else {
                    PoolCanvas.shotRecord[ballPositionIdx + 0] = -32640;
                }
                PoolCanvas.shotRecord[ballPositionIdx + 1] = (short) (ball[1] >> 16);
                ballPositionIdx += 2;
                if (ballIdx == 0 || PoolCanvas.balls[ballIdx][17] == 100 || PoolCanvas.balls[ballIdx][17] == 101) {
                    PoolCanvas.shotRecord[ballPositionIdx] = (short) (ball[2] >> 16);
                    ++ballPositionIdx;
                }
            }
            PoolCanvas.shotRecord[ballPositionIdx] = (short) cameraMode;
            ++ballPositionIdx;
            PoolCanvas.recordPos = ballPositionIdx;
            // The terminator -32639 is written past recordPos without advancing it. The next frame
            // overwrites it, so the record always ends with one.
            PoolCanvas.shotRecord[PoolCanvas.recordPos + 0] = -32639;
        }
        int framesLeft = 0;
        // A negative frameIndex marks the first call. The loop then runs 21 frames (framesLeft from 20
        // down to 0) instead of one. With followBall set, a snapshot of the current positions goes in
        // first.
        if (PoolCanvas.frameIndex < 0) {
            framesLeft = 20;
            if (PoolCanvas.followBall) {
                ++PoolCanvas.frameIndex;
                if (PoolCanvas.frameIndex == 24) PoolCanvas.frameIndex = 0;
                PoolCanvas.frameData[PoolCanvas.frameIndex][48] = 0;
                for (int ballId = 0; ballId < 16; ++ballId) {
                    if (PoolCanvas.balls[ballId][21] != 0 || PoolCanvas.balls[ballId][17] == 100) {
                        PoolCanvas.frameData[PoolCanvas.frameIndex][ballId * 3 + 0] = (short) ((PoolCanvas.balls[ballId][0] + 32768) >> 16);
                        PoolCanvas.frameData[PoolCanvas.frameIndex][ballId * 3 + 1] = (short) ((PoolCanvas.balls[ballId][1] + 32768) >> 16);
                        PoolCanvas.frameData[PoolCanvas.frameIndex][ballId * 3 + 2] = (short) ((PoolCanvas.balls[ballId][2] + 32768) >> 16);
                    }
                }
            }
        }
        for (; framesLeft >= 0; framesLeft--) {
            ++PoolCanvas.frameIndex;
            if (PoolCanvas.frameIndex == 24) PoolCanvas.frameIndex = 0;
            PoolCanvas.frameData[PoolCanvas.frameIndex][48] = 0;
            for (int substep = 3; substep >= 0; --substep) {
                for (int ballIdx2 = 0; ballIdx2 < 16; ++ballIdx2) {
                    final int[] ball = PoolCanvas.balls[ballIdx2];
                    if (ball[21] == 2) {
                        --ball[2];
                        if (ball[2] < -12) {
                            ball[21] = (ball[2] = 0);
                        }
                    }
                    if (ball[21] == 1) {
                        ball[6] = (ball[3] >> 8) * 256 >> 2;
                        ball[7] = (ball[4] >> 8) * 256 >> 2;
                        ball[8] = (ball[5] >> 8) * 256 >> 2;
                        ball[11] = ball[0];
                        ball[12] = ball[1];
                        ball[13] = ball[2];
                        if (ball[22] != 0) {
                            ball[0] += ball[6];
                            ball[1] += ball[7];
                            ball[2] += ball[8];
                            // The frame in which watchedBall first lands while falling is kept once;
                            // -1 means not yet.
                            if (ballIdx2 == watchedBall && PoolCanvas.followBall && PoolCanvas.landFrame == -1 && ball[2] <= 0 && ball[5] <= 0) {
                                PoolCanvas.landFrame = PoolCanvas.frameIndex;
                            }

                            // Keep the ball on the table surface
                            if (ball[2] < 0) {
                                ball[8] = (ball[5] = (ball[2] = 0)) - ball[13];
                            }

                            // Detect pocket-in
                            for (int pocket = 0; pocket < PoolCanvas.pocketCount * 2; pocket += 2) {
                                final int dxp = (ball[0] - (PoolCanvas.pocketCoords[pocket] << 16)) >> 10;
                                final int dyp = (ball[1] - (PoolCanvas.pocketCoords[pocket + 1] << 16)) >> 10;
                                final int pocketDistSq;
                                // Only the first approach is taken, while cameraMode is still below
                                // 9. It counts only when the velocity points toward the pocket on
                                // both axes. Pocket numbers start at 9, so they never clash with
                                // lower values.
                                if ((pocketDistSq = dxp * dxp + dyp * dyp) < 3211264 && PoolCanvas.cameraMode < 9) {
                                    if ((ball[3] >= 0 && dxp < 0 || ball[3] < 0 && dxp > 0) && (ball[4] >= 0 && dyp < 0 || ball[4] < 0 && dyp > 0)) {
                                        PoolCanvas.cameraMode = 9 + (pocket >> 1);
                                        PoolCanvas.cameraDelay = 34;
                                    }
                                }
                                if (pocketDistSq < 802816) {
                                    if (PoolCanvas.selectedTable == 3) {
                                        final short awayX = PoolCanvas.pocketCoords[pocket];
                                        final int awayY = PoolCanvas.pocketCoords[pocket + 1] - PoolCanvas.pocketCoords[3];
                                        final int len = ResourceLoader.squareRoot(awayX * awayX + awayY * awayY);
                                        final int stepX = (awayX << 16) / len;
                                        final int stepY = (awayY << 16) / len;
                                        ball[0] = (PoolCanvas.pocketCoords[pocket] << 16) + stepX * 12;
                                        ball[1] = (PoolCanvas.pocketCoords[pocket + 1] << 16) + stepY * 12;
                                    } else {
                                        ball[0] = PoolCanvas.pocketCoords[pocket] << 16;
                                        ball[1] = PoolCanvas.pocketCoords[pocket + 1] << 16;
                                    }
                                    PoolCanvas.frameData[PoolCanvas.frameIndex][48] = 1;
                                    // Pocketed ids go into ballsOff in order. The pocket taken
                                    // by type 255 is kept.
                                    PoolCanvas.ballsOff[PoolCanvas.ballsOffCount] = ball[17];
                                    ++PoolCanvas.ballsOffCount;
                                    if (ball[17] == 255) {
                                        PoolCanvas.eightBallPocket = pocket >> 1;
                                    }
                                    ball[21] = 2;
                                    ball[2] = -6;
                                    ball[22] = 0;
                                    PoolCanvas.cameraMode = 9 + (pocket >> 1);
                                    PoolCanvas.cameraDelay = 34;
                                    PoolCanvas.breakShot = false;
                                    if (PoolCanvas.followBall) {
                                        PoolCanvas.landFrame = PoolCanvas.frameIndex;
                                    }
                                }
                            }
                        }
                    } //if(ball[21] == 1)
                }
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
                                final long moveX = ballFirst[6];
                                final long moveY = ballFirst[7];
                                long dirX = 0L;
                                long dirY = 0L;
                                final int len;
                                if ((len = ResourceLoader.squareRoot((int) (moveX * moveX + moveY * moveY >> 16))) != 0) {
                                    dirX = moveX / len;
                                    dirY = moveY / len;
                                }
                                final int hit;
                                if ((hit = traceSegment(ballFirst[11], ballFirst[12], ballFirst[0], ballFirst[1], (int) dirX, (int) dirY, -1, false)) != -1) {
                                    final int cushionTime;
                                    if (Math.abs(ballFirst[7]) > Math.abs(ballFirst[6])) {
                                        cushionTime = (ballFirst[1] - (hitY << 16) << 11) / ballFirst[7];
                                    } else {
                                        cushionTime = (ballFirst[0] - (hitX << 16) << 11) / ballFirst[6];
                                    }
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
                                if (ballFirst[22] + PoolCanvas.balls[ballB][22] != 0 && PoolCanvas.balls[ballB][21] == 1 && ballFirst[17] != 100) {
                                    int flat = 0;
                                    if (ballA == 0 && PoolCanvas.balls[ballB][17] == 100 && ballFirst[2] < 2359296) {
                                        flat = 1;
                                    }
                                    final int dy;
                                    if ((dy = (ballFirst[1] - PoolCanvas.balls[ballB][1]) >> 10) < 768 && dy > -768) {
                                        if (ballA != 0 && PoolCanvas.balls[ballA][17] != 101) {
                                            int sepX = ((ballFirst[0] - PoolCanvas.balls[ballB][0]) >> 10);
                                            if (sepX * sepX + dy * dy < 589824){
                                                // Calculate precise hit time
                                                int lo = 0;
                                                int hi = 0;
                                                int upper = 2048;
                                                int next = 2048;
                                                int tolerance = 10;
                                                // The tolerance is in 1/4096 px². It is 0 only for
                                                // aim angle 403, game type 1, challenge 8.
                                                if (PoolCanvas.aimAngle == 403 && PoolCanvas.gameType == 1 && PoolCanvas.challengeIndex == 8) tolerance = 0;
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
                                                if (ballA == 0 && PoolCanvas.firstHit < 0) {
                                                    PoolCanvas.firstHit = ballB;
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
                    // the table. It is logged with flag 2, gets no bounce, and its landFrame is
                    // the frame before.
                    if (hitType == 0 && PoolCanvas.balls[firstBall][2] > 786432) {
                        PoolCanvas.frameData[PoolCanvas.frameIndex][48] = 2;
                        PoolCanvas.ballsOff[PoolCanvas.ballsOffCount] = PoolCanvas.balls[firstBall][17];
                        ++PoolCanvas.ballsOffCount;
                        PoolCanvas.balls[firstBall][21] = 0;
                        PoolCanvas.breakShot = false;
                        hitType = -1;
                        if (firstBall == watchedBall && PoolCanvas.followBall && PoolCanvas.landFrame == -1) {
                            PoolCanvas.landFrame = PoolCanvas.frameIndex - 1;
                        }
                    }

                    switch (hitType) {
                        case 0: {
                            // Cushion parts
                            if (PoolCanvas.bankShot || !PoolCanvas.bankShot && PoolCanvas.firstHit >= 0) PoolCanvas.balls[firstBall][24] = 1;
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
                            final int nx = (PoolCanvas.balls[firstBall][0] - PoolCanvas.balls[secondBall][0]) / 12;
                            final int ny = (PoolCanvas.balls[firstBall][1] - PoolCanvas.balls[secondBall][1]) / 12;
                            final int nz = (PoolCanvas.balls[firstBall][2] - PoolCanvas.balls[secondBall][2]) / 12;
                            final int dvx = PoolCanvas.balls[firstBall][3] - PoolCanvas.balls[secondBall][3];
                            final int dvy = PoolCanvas.balls[firstBall][4] - PoolCanvas.balls[secondBall][4];
                            final int dvz = PoolCanvas.balls[firstBall][5] - PoolCanvas.balls[secondBall][5];
                            if (PoolCanvas.breakShot && (((dvx >> 8) * (dvx >> 8) + (dvy >> 8) * (dvy >> 8) + (dvz >> 8) * (dvz >> 8)) >> 16) >= 128) {
                                PoolCanvas.breakShot = false;
                            }
                            final int impulse = ((nx >> 4) * (dvx >> 4) + (ny >> 4) * (dvy >> 4) + (nz >> 4) * (dvz >> 4)) >> 8;
                            PoolCanvas.balls[secondBall][3] += (nx >> 4) * (impulse >> 4) >> 8;
                            PoolCanvas.balls[secondBall][4] += (ny >> 4) * (impulse >> 4) >> 8;
                            if (PoolCanvas.balls[secondBall][17] != 100) {
                                PoolCanvas.balls[secondBall][22] = 1;
                                if (firstBall == 0 && PoolCanvas.firstHit < 0) PoolCanvas.firstHit = PoolCanvas.balls[secondBall][17];
                            } else if (PoolCanvas.balls[secondBall][17] == 100) {
                                PoolCanvas.balls[secondBall][21] = 0;
                                PoolCanvas.balls[secondBall][5] = Math.abs(PoolCanvas.balls[secondBall][3]) + Math.abs(PoolCanvas.balls[secondBall][4]);
                                // 2228224 is 34 << 16. A slower hit lifts the ball 2 px; a faster
                                // one lifts it 1 px and can set firstHit to 100.
                                if (PoolCanvas.balls[secondBall][5] < 2228224) {
                                    PoolCanvas.breakShot = true;
                                    PoolCanvas.balls[secondBall][2] = 131072;
                                } else {
                                    if (PoolCanvas.firstHit < 0) {
                                        PoolCanvas.firstHit = 100;
                                    }
                                    PoolCanvas.balls[secondBall][2] = 65536;
                                }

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
                            PoolCanvas.balls[firstBall][3] -= (nx >> 4) * (impulse >> 4) >> 8;
                            PoolCanvas.balls[firstBall][4] -= (ny >> 4) * (impulse >> 4) >> 8;
                            if (PoolCanvas.balls[firstBall][17] != 100) {
                                PoolCanvas.balls[firstBall][22] = 1;
                            } else {
                                PoolCanvas.balls[firstBall][21] = 0;
                                PoolCanvas.balls[firstBall][2] = 98304;
                            }
                            if (firstBall == 0) {
                                if (PoolCanvas.balls[secondBall][17] == 101) {
                                    PoolCanvas.nextWatchedSlot = secondBall * 3;
                                    PoolCanvas.watchSwitchFrame = PoolCanvas.frameIndex;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }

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
            boolean recording = true;

            // Stop recording when the buffer would overflow
            if (PoolCanvas.recordPos + 15 + 2 + PoolCanvas.extraCount * 2 >= 2800) {
                recording = false;
            }

            // Moving balls check
            PoolCanvas.anyMoving = 0;

            for (int ballIdx3 = 0; ballIdx3 < 16; ++ballIdx3) {
                final int[] ball = PoolCanvas.balls[ballIdx3];
                // pack the x/y deltas into one short
                if (recording) {
                    if (ball[21] == 0 && ball[17] != 100) {
                        PoolCanvas.shotRecord[PoolCanvas.recordPos + 0] = -32640;
                    } else {
                        final int dxr = (ball[0] >> 16) - PoolCanvas.lastPositions[(ballIdx3 << 1) + 0];
                        final int dyr = (ball[1] >> 16) - PoolCanvas.lastPositions[(ballIdx3 << 1) + 1];
                        PoolCanvas.shotRecord[PoolCanvas.recordPos + 0] = (short) ((dyr & 255) << 8 | (dxr & 255) << 0);
                    }
                    ++PoolCanvas.recordPos;
                    if (ballIdx3 == 0 || ball[17] == 100 || ball[17] == 101) {
                        PoolCanvas.shotRecord[PoolCanvas.recordPos + 0] = (short) (ball[2] >> 16);
                        ++PoolCanvas.recordPos;
                    }
                }

                PoolCanvas.lastPositions[(ballIdx3 << 1) + 0] = ball[0] >> 16;
                PoolCanvas.lastPositions[(ballIdx3 << 1) + 1] = ball[1] >> 16;
                if (ball[21] == 0 && ball[17] != 100) {
                    PoolCanvas.frameData[PoolCanvas.frameIndex][ballIdx3 * 3 + 0] = -32768;
                } else {
                    PoolCanvas.frameData[PoolCanvas.frameIndex][ballIdx3 * 3 + 0] = (short) ((ball[0] + 32768) >> 16);
                    PoolCanvas.frameData[PoolCanvas.frameIndex][ballIdx3 * 3 + 1] = (short) ((ball[1] + 32768) >> 16);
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
                        ball[3] = ball[3] * 125 >> 7;
                        ball[4] = ball[4] * 125 >> 7;
                        // Gravity while off the table surface
                        if (ball[2] != 0) {
                            ball[5] -= 294912;
                        }

                        int vx = ball[3];
                        int vy = ball[4];
                        if (vx < 0) vx = -vx;
                        if (vy < 0) vy = -vy;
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
            if (recording) {
                PoolCanvas.shotRecord[PoolCanvas.recordPos + 0] = (short) PoolCanvas.cameraMode;
                ++PoolCanvas.recordPos;
                PoolCanvas.shotRecord[PoolCanvas.recordPos + 0] = -32639;
            }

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
            if (PoolCanvas.anyMoving == 0) {
                return;
            }
        }
    }

	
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
						for (int pocket = 0; pocket < pocketCount * 2; pocket += 2) {
							int dx = (cue[0] - (pocketCoords[pocket] << 16)) >> 10;
							int dy = (cue[1] - (pocketCoords[pocket + 1] << 16)) >> 10;
							if (dx * dx + dy * dy < 802816) {
								balls[0][3] = 0;
								balls[0][4] = 0;
								hitBall = -2;
							}
						}
					}
				}
				int collisionType = -1;
				int cueEntity = 0;
				int hitEntity = 0;
				int collisionEdge = -1;
				int again;
				do {
					again = 0;
					int bestCollisionTime = -1;
					int candidateType = -1;
					int candidateFirst = 0;
					int candidateSecond = 0;
					int bankSegment = -1;
					for (int b = 0; b < 1; ++b) {
						int[] ball;
						if ((ball = balls[b])[21] == 1) {
							if (ball[22] != 0) {
								long moveX = ball[6];
								long moveY = ball[7];
								int moveLen;
								long ux;
								long uy;
								if ((moveLen = ResourceLoader.squareRoot((int) ((moveX * moveX + moveY * moveY) >> 16))) != 0) {
									ux = moveX / moveLen;
									uy = moveY / moveLen;
								} else {
									ux = 0L;
									uy = 0L;
								}
								int cushionIndex;
								if ((cushionIndex = traceSegment(ball[11], ball[12], ball[0], ball[1], (int) ux, (int) uy, -1, false)) != -1) {
									int cushionTime;
									if (Math.abs(ball[7]) > Math.abs(ball[6])) {
										cushionTime = ((ball[1] - (hitY << 16)) << 11) / ball[7];
									} else {
										cushionTime = ((ball[0] - (hitX << 16)) << 11) / ball[6];
									}
									if (cushionTime == 0) {
										cushionTime = 1;
									}
									if (cushionTime < 0) {
										cushionTime = -cushionTime;
									}
									int time;
									if ((time = cushionTime << 5) > 65536) {
										time = 65536;
									}
									if (time > bestCollisionTime) {
										bestCollisionTime = time;
										candidateFirst = b;
										candidateType = 0;
										bankSegment = cushionIndex;
										hitBall = -2;
									}
								}
							}
							for (int other = b + 1; other < 16; ++other) {
								int dy;
								if (ball[22] + balls[other][22] != 0 && balls[other][21] == 1 && ball[17] != 100
										&& (dy = (ball[1] - balls[other][1]) >> 10) < 768 && dy > -768) {
									int dx = (ball[0] - balls[other][0]) >> 10;
									if (dx * dx + dy * dy < 589824) {
										if (b == 0 && hitBall < 0) {
											hitBall = other;
										}
										// binary search for the moment the two balls first touch
										int lo = 0;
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
											candidateFirst = b;
											candidateType = 4;
											candidateSecond = other;
										}
									}
								}
							}
						}
					}
					if (candidateType != -1) {
						int[] cueBall;
						if ((cueBall = balls[0])[21] == 1 && cueBall[22] != 0) {
							cueBall[0] -= (cueBall[6] * (bestCollisionTime >> 5)) >> 11;
							cueBall[1] -= (cueBall[7] * (bestCollisionTime >> 5)) >> 11;
							cueBall[6] = cueBall[0] - cueBall[11];
							cueBall[7] = cueBall[1] - cueBall[12];
						}
						cueEntity = candidateFirst;
						collisionType = candidateType;
						hitEntity = candidateSecond;
						collisionEdge = bankSegment;
						again = 1;
					}
				} while (again == 1);
				if (collisionType != -1) {
					switch (collisionType) {
						case 0: {
							if (bankShot || !bankShot && firstHit >= 0) {
								balls[cueEntity][24] = 1;
							}
							// reflect the velocity off the cushion normal
							long nx = cushionLines[collisionEdge + 2];
							long ny = cushionLines[collisionEdge + 3];
							long dot = (((balls[cueEntity][3] * nx) >> 16) + ((balls[cueEntity][4] * ny) >> 16)) << 1;
							balls[cueEntity][3] = (int) (balls[cueEntity][3] - ((nx * dot) >> 16));
							balls[cueEntity][4] = (int) (balls[cueEntity][4] - ((ny * dot) >> 16));
							balls[cueEntity][3] = (balls[cueEntity][3] * 54) >> 6;
							balls[cueEntity][4] = (balls[cueEntity][4] * 54) >> 6;
							break;
						}
						case 4: {
							int dx = (balls[cueEntity][0] - balls[hitEntity][0]) / 12;
							int dy = (balls[cueEntity][1] - balls[hitEntity][1]) / 12;
							deflectX = -dx;
							deflectY = -dy;
							break;
						}
						default:
							break;
					}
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
				int spinX = (ball[3] * ball[16]) >> 12;
				int spinY = (ball[4] * ball[16]) >> 12;
				ball[3] = ball[3] - spinX + spinY;
				ball[4] = ball[4] - spinY - spinX;
				ball[16] = (ball[16] * 125) >> 7;
			}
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
			if (velX < 65536 && velY < 65536) {
				ball[3] = 0;
				ball[4] = 0;
				ball[22] = 0;
			}
		}
	}

	
	public static void syncFromState() {
		gameType = PoolTable.gameType;
		gameMode = PoolTable.gameMode;
		matchType = PoolTable.matchType;
		challengeIndex = PoolTable.state;
		pocketCalled = false;
		calledPocket = -1;
		eightBallPocket = -2;
		if (gameMode == 0 && (gameType == 0 || gameType == 2)) {
			for (int i = 0; i < 9; ++i) {
				aiParams[i] = venueAiParams[PoolTable.venue][i];
			}
		}
		if (gameType == 2 && PoolTable.state == 99
				&& attemptCounts[PoolTable.venue][PoolTable.stage] < 100) {
			++attemptCounts[PoolTable.venue][PoolTable.stage];
		}
	}

	
	private static void awardAchievement() {
		int prizeIndex = 0;
		if (isWaiting) {
			isWaiting = false;
			return;
		}
		bonusReady = false;
		if (PoolTable.gameType == 2) {
			if (achievementFlags[PoolTable.venue][PoolTable.stage] == 1) {
				switch (PoolTable.stage) {
					case 0: {
						prizeIndex = 0;
						break;
					}
					case 2: {
						prizeIndex = 1;
						break;
					}
					case 4: {
						prizeIndex = 2;
						break;
					}
					case 5: {
						prizeIndex = 3;
						break;
					}
					case 6: {
						if (PoolTable.venue == 0) {
							prizeIndex = 8;
						}
						if (PoolTable.venue == 1) {
							prizeIndex = 9;
						}
						if (PoolTable.venue == 2) {
							prizeIndex = 10;
						}
						break;
					}
					case 9: {
						prizeIndex = 4;
						break;
					}
					default: {
						if (PoolTable.venue == 0) {
							prizeIndex = 5;
						}
						if (PoolTable.venue == 1) {
							prizeIndex = 6;
						}
						if (PoolTable.venue == 2) {
							prizeIndex = 7;
						}
						break;
					}
				}
				int prize = prizeMoney[prizeIndex];
				if (gameMode == 4) {
					int payEighths;
					// The prize shrinks with attempts. 0 attempts gives payEighths = 10, paying 10/8. 1
					// gives 8/8, 2 gives 6/8, 5 gives 1/8, and 6 or more pay nothing.
					if ((payEighths = 11 - attemptCounts[PoolTable.venue][PoolTable.stage] * 2) == 10) {
						--payEighths;
					}
					if (payEighths > 1) {
						--payEighths;
					}
					if (payEighths > 0) {
						prize = payEighths * prize / 8;
					} else {
						prize = 0;
					}
				}
				money += prize + prize * bonusPercent / 100;
			}
			if (PoolTable.stage == 6
					&& achievementFlags[PoolTable.venue][PoolTable.stage] == 1) {
				bonusReady = true;
			}
			achievementFlags[PoolTable.venue][PoolTable.stage] = 2;
			int wonCount;
			wonCount = 0;
			for (int l = 0; l < 11; ++l) {
				if (achievementFlags[PoolTable.venue][l] == 2) {
					++wonCount;
				}
			}
			if (wonCount == 3) {
				achievementFlags[PoolTable.venue][3] = 1;
				achievementFlags[PoolTable.venue][4] = 1;
				achievementFlags[PoolTable.venue][5] = 1;
				achievementFlags[PoolTable.venue][7] = 1;
				bonusReady2 = true;
				return;
			}
			if (wonCount == 7) {
				achievementFlags[PoolTable.venue][8] = 1;
				achievementFlags[PoolTable.venue][9] = 1;
				achievementFlags[PoolTable.venue][10] = 1;
				bonusReady2 = true;
				return;
			}
			if (wonCount == 10) {
				achievementFlags[PoolTable.venue][6] = 1;
				bonusReady2 = true;
			}
		}
	}

	
	// interpolates between neighbouring entries of the 512-entry table
	private static int lookupSine(int angle) {
		int offset = angle % 8;
		int index = angle / 8;
		int a = dataTable[index & 0x1ff];
		int b = dataTable[(index + 1) & 0x1ff];
		return a + ((b - a) / 8) * offset;
	}

	
	private static int lookupCosine(int angle) {
		int offset = angle % 8;
		int index = angle / 8;
		int a = dataTable[(index + 128) & 0x1ff];
		int b = dataTable[(index + 1 + 128) & 0x1ff];
		return a + ((b - a) / 8) * offset;
	}

	
	private static void loadTable(int index, boolean reload) {
		if (!reload) {
			resetTablesLoaded();
			return;
		}
		cushionCount = 0;
		pocketCount = 0;
		loadedTable = (byte) index;
		try {
			tableData = ResourceLoader.loadShorts("/tables_mascot.bin", 838);
			short offset = 1;
			for (int i = 0; i < index; ++i) {
				offset += (tableData[offset - 1]) * 5 + 1;
			}
			int groupEnd = ((tableData[offset - 1]) * 5);
			for (int i = 0; i < groupEnd; i += 5) {
				int recordType;
				if ((recordType = (tableData[offset + i + 4]) >> 8) == 32) {
					++cushionCount;
				} else if (recordType == 34) {
					++pocketCount;
					if ((tableData[offset + i + 4] & 16) != 0) {
						++pocketCount;
					}
				}
			}
			cushionEnds = new short[cushionCount << 2];
			cushionLines = new int[cushionCount << 2];
			int cushionPos = 0;
			int cameraSlot = 0;
			pocketCoords = new short[pocketCount << 1];
			int pocketSlot = 0;
			for (int recordStart = 0; recordStart < groupEnd;) {
				int recordType;
				if ((recordType = (tableData[offset + recordStart + 4]) >> 8) == 32) {
					cushionEnds[cushionPos] = tableData[offset + recordStart];
					cushionEnds[cushionPos + 1] = tableData[offset + recordStart + 1];
					cushionEnds[cushionPos + 2] = tableData[offset + recordStart + 2];
					cushionEnds[cushionPos + 3] = tableData[offset + recordStart + 3];
					long dx = cushionEnds[cushionPos + 3] - cushionEnds[cushionPos + 1];
					long dy = cushionEnds[cushionPos] - cushionEnds[cushionPos + 2];
					int length = ResourceLoader
							.squareRoot((int) (dx * dx + dy * dy));
					cushionLines[cushionPos + 2] = (int) ((dx << 16) / length);
					cushionLines[cushionPos + 3] = (int) ((dy << 16) / length);
					if (cushionEnds[cushionPos + 2] != cushionEnds[cushionPos]) {
						cushionLines[cushionPos] = ((cushionEnds[cushionPos + 3] - cushionEnds[cushionPos + 1]) << 16)
								/ (cushionEnds[cushionPos + 2] - cushionEnds[cushionPos]);
					}
					cushionLines[cushionPos + 1] = cushionEnds[cushionPos + 1]
							- ((cushionLines[cushionPos] * cushionEnds[cushionPos]) >> 16);
					cushionPos += 4;
				} else if (recordType == 34) {
					pocketCoords[pocketSlot * 2] = tableData[offset + recordStart];
					pocketCoords[pocketSlot * 2 + 1] = tableData[offset + recordStart + 1];
					++pocketSlot;
					if ((tableData[offset + recordStart + 4] & 16) != 0) {
						pocketCoords[pocketSlot * 2] = tableData[offset + recordStart + 2];
						pocketCoords[pocketSlot * 2 + 1] = tableData[offset + recordStart + 3];
						++pocketSlot;
					}
				} else if (recordType == 33) {
					cameraLayout[9 + cameraSlot][1] = tableData[offset + recordStart];
					cameraLayout[9 + cameraSlot][2] = tableData[offset + recordStart + 1];
					cameraLayout[9 + cameraSlot][3] = tableData[offset + recordStart + 2];
					cameraLayout[9 + cameraSlot][4] = tableData[offset + recordStart + 3] << 14;
					++cameraSlot;
				} else if (recordType == 5) {
					originX = tableData[offset + recordStart];
					originY = (short) (tableData[offset + recordStart + 1] - 100);
				}
				recordStart += 5;
			}
			layoutCameras();
			initTableModels();
			// tableData is released only after initTableModels, because setupTable reads it again
			// for the camera offset.
			tableData = null;
			System.gc();
		} catch (Exception exc) {
			System.out.println("sph load error: " + exc.getMessage());
		}
	}

	
	private static void resetTablesLoaded() {
		jumpStarted = false;
	}

	
	private static void initTableModels() {
		viewTransform = new AffineTrans();
		flipTransform = new AffineTrans();
		tiltTransform = new AffineTrans();
		panTransform = new AffineTrans();
		zoomTransform = new AffineTrans();
		offsetTransform = new AffineTrans();
		new Vector3D();
		new Vector3D();
		setupTable();
		setupRoom();
		if (gameMode == 0 || gameMode == 4) {
			setupPlayer();
		}
	}

	
	private static void setupTable() {
		try {
			Texture texture = null;
			cushionFigures = new Figure[cushionCount];
			cushionDrawn = new boolean[cushionCount];
			byte[] raw = null;
			byte[] palette = null;
			String basename = null;
			switch (loadedTable) {
				case 1: {
					tableFigure = new Figure("/table_lshaped.mbac");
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
					tableFigure = new Figure("/table_zigzag.mbac");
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
					tableFigure = new Figure("/table_hexagonal.mbac");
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
					tableFigure = new Figure("/table_standard.mbac");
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
			raw = applyPalette(raw, palette);
			texture = new Texture(raw, true);
			tableFigure.setTexture(texture);
			tableLayout = new FigureLayout();
			tableLayout.setPerspective(1, 8000, 604);
			tableLayout.setCenter(120, 160);
			tableEffect = new Effect3D(null, 0, false, null);
			int offset = 1;
			// This is the same group walk as in loadTable, so tableData must still be loaded.
			for (int i = 0; i < loadedTable; ++i) {
				offset += (tableData[offset - 1]) * 5 + 1;
			}
			camOffsetX = tableData[offset + 0];
			camOffsetY = tableData[offset + 1] - 100;
			cushionLayout = new FigureLayout();
			cushionLayout.setPerspective(1, 8000, 604);
			cushionLayout.setCenter(120, 160);
			cushionEffect = new Effect3D(null, 0, false, null);
			for (int i = 0; i < cushionCount; ++i) {
				// Each cushion's model file is chosen by its byte in cushionModels for this table.
				cushionFigures[i] = new Figure(basename
						+ cushionModels[loadedTable][i] + ".mbac");
				cushionFigures[i].setTexture(texture);
				cushionDrawn[i] = false;
			}
		} catch (Exception exc) {
			System.out.println("Error in setupTable() .. " + exc);
		}
	}

	
	private static void setupRoom() {
		try {
			roomFigure = new Figure("/room.mbac");
			byte[] raw = null;
			switch (PoolTable.venue) {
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
			roomFigure.setTexture(new Texture(raw, true));
			roomLayout = new FigureLayout();
			if (loadedTable == 2) {
				roomLayout.setPerspective(1, 8000, 450);
			} else {
				roomLayout.setPerspective(1, 8000, 604);
			}
			roomLayout.setCenter(120, 160);
			int ambient = 2457;
			int diffuse = 2457;
			Light light = new Light(new Vector3D(0, 2895, 2895), ambient,
					diffuse);
			roomEffect = new Effect3D(light, 0, false, null);
		} catch (Exception exc) {
			System.out.println("Error in setupRoom() .. " + exc);
		}
	}

   // Decides for each cushion segment whether its top has to be drawn over the balls.
   private static void updateCushionTops() {
      try {
         int[] segment = new int[4];
         int segmentEnd = cushionCount << 2;
         int[] screenLine = ballOrder;
         int aimedSegment = -1;
         int aiming = 0;
         if((gameMode != 0 || gameMode == 0 && currentPlayer != 1)
               && (currentScreen == 3 || currentScreen == 4 || currentScreen == 5 || currentScreen == 10 || currentScreen == 42 || currentScreen == 8 || currentScreen == 39 || currentScreen == 40 || currentScreen == 43)) {
            aiming = 1;
            int aimX = balls[0][0] + 600 * lookupSine(-aimAngle);
            int aimY = balls[0][1] + 600 * lookupCosine(-aimAngle);
            // The result is compared with the cushionEnds offset (a multiple of 4), not the segment
            // number, so the segment the aim line reaches keeps showTop at 0.
            aimedSegment = traceSegment(balls[0][0], balls[0][1], aimX, aimY, lookupSine(-aimAngle), lookupCosine(-aimAngle), -1, false);
         }

         for(int index = 0; index < segmentEnd; index += 4) {
            projectToScreen(cushionEnds[index] << 16, cushionEnds[index + 1] << 16, cushionEnds[index + 2] << 16, cushionEnds[index + 3] << 16, segment);
            screenLine[0] = segment[0];
            screenLine[1] = segment[1];
            screenLine[2] = segment[2];
            screenLine[3] = segment[3];
            // Segments with both ends past the same screen edge are skipped and keep the
            // cushionDrawn value from the previous call.
            if((screenLine[0] >= 0 || screenLine[2] >= 0) && (screenLine[1] >= 0 || screenLine[3] >= 0) && (screenLine[0] < 240 || screenLine[2] < 240)
                  && (screenLine[1] < 320 || screenLine[3] < 320)) {
               int minY = Integer.MAX_VALUE;
               int maxY = Integer.MIN_VALUE;
               for(int k = 1; k < 4; k += 2) {
                  if(screenLine[k] < minY) {
                     minY = screenLine[k];
                  }
                  if(screenLine[k] > maxY) {
                     maxY = screenLine[k];
                  }
               }

               int showTop = 0;
               if(maxY > 160) {
                  int minX = Integer.MAX_VALUE;
                  int maxX = Integer.MIN_VALUE;
                  for(int k = 0; k < 4; k += 2) {
                     if(screenLine[k] < minX) {
                        minX = screenLine[k];
                     }
                     if(screenLine[k] > maxX) {
                        maxX = screenLine[k];
                     }
                  }

                  int width;
                  int slope;
                  if((width = maxX - minX) > 0) {
                     slope = (int)(((long)maxY - minY << 16) / width);
                  } else {
                     slope = 0;
                  }

                  if((slope * 120 >> 16) + (minY - (minX * slope >> 16)) > 148 && (aiming == 0 || aimedSegment != index)) {
                     showTop = 1;
                  }
               }

               cushionDrawn[index >> 2] = showTop != 0;
            }
         }
      } catch (Exception e) {
         // An exception leaves cushionDrawn partly updated for this frame.
         System.out.println("Error in updateCushionTops()..Mascotcapsule .. " + e);
      }
   }

   private static void setupBottles() {
      hasBottles = false;
      boolean found = false;

      for(int ball = 0; ball < 16; ++ball) {
         if(balls[ball][17] == 100) {
            found = true;
            break;
         }

         if(balls[ball][17] == 101) {
            hasBottles = true;
         }
      }

      if(found) {
         try {
            byte[] textureData = ResourceLoader.loadBytes("/bottle.bmp", 2104);
            bottleFigure = new Figure("/bottle.mbac");
            bottleFigure.setTexture(new Texture(textureData, true));
            bottleLayout = new FigureLayout();
            bottleLayout.setPerspective(1, 8000, 604);
            bottleLayout.setCenter(120, 160);
            bottleEffect = new Effect3D(null, 0, false, null);
         } catch (Exception e) {
            System.out.println("setupBottles..in mascotcapsule ...." + e);
         }
      }

   }

   // Writes an RGB palette as BGR0 entries right after the 54-byte BMP header.
   private static byte[] applyPalette(byte[] bitmap, byte[] palette) {
      byte[] entries = new byte[1024];
      int source = 0;

      for(int target = 0; target < 1024; target += 4) {
         entries[target] = palette[source + 2];
         entries[target + 1] = palette[source + 1];
         entries[target + 2] = palette[source];
         entries[target + 3] = 0;
         source += 3;
      }

      System.arraycopy(entries, 0, bitmap, 54, 1024);
      return bitmap;
   }

   private static void setupPlayer() {
      postureFrame = 0;
      cameraFollow = false;

      try {
         Texture cueTexture = new Texture(ResourceLoader.loadBytes("/player_cue_texture.bmp", 2232), true);
         cueNormalFigure = new Figure("/player_cue_normal.mbac");
         cueNormalFigure.setTexture(cueTexture);
         cueNormalActions = new ActionTable("/player_cue_normal.mtra");
         cueLongFigure = new Figure("/player_cue_long.mbac");
         cueLongFigure.setTexture(cueTexture);
         cueLongActions = new ActionTable("/player_cue_long.mtra");
         restFigure = new Figure("/player_rest.mbac");
         restFigure.setTexture(cueTexture);
         restActions = new ActionTable("/player_rest.mtra");
         int bitmapSize = 0;
         String paletteName = null;
         int paletteSize = 0;
         String gender;
         String textureName;
         switch(PoolTable.venue) {
         case 1:
            if(gameMode == 0) {
               gender = "female";
               textureName = PoolTable.stage == 6 ? "/player_neworleans_female_boss.bmp" : "/player_neworleans_female.bmp";
            } else {
               gender = "male";
               textureName = "/player_neworleans_male.bmp";
            }
            break;
         case 2:
            if(gameMode == 0) {
               gender = "male";
               textureName = "/player_male.bmp";
               bitmapSize = 17464;
               if(PoolTable.stage == 6) {
                  paletteName = "/player_vegas_male_boss.act";
               } else {
                  paletteName = "/player_vegas_male.act";
               }
               paletteSize = 768;
            } else {
               gender = "female";
               textureName = "/player_vegas_female.bmp";
            }
            break;
         default:
            if(gameMode == 0) {
               gender = "male";
               if(PoolTable.stage == 6) {
                  textureName = "/player_male.bmp";
                  bitmapSize = 17464;
                  paletteName = "/player_chicago_male_boss.act";
                  paletteSize = 768;
               } else {
                  textureName = "/player_chicago_male.bmp";
               }
            } else {
               gender = "female";
               textureName = "/player_chicago_female.bmp";
            }
         }

         Texture playerTexture;
         if(bitmapSize == 0) {
            playerTexture = new Texture(textureName, true);
         } else {
            byte[] palette = ResourceLoader.loadBytes(paletteName, paletteSize);
            byte[] bitmap = ResourceLoader.loadBytes(textureName, bitmapSize);
            playerTexture = new Texture(applyPalette(bitmap, palette), true);
         }

         // gender picks matching models and action tables. torsoFigure and torsoActions are the
         // torso, while legsFigure and legsActions are the legs.
         torsoFigure = new Figure("/player_" + gender + "_torso.mbac");
         torsoFigure.setTexture(playerTexture);
         legsFigure = new Figure("/player_" + gender + "_legs.mbac");
         legsFigure.setTexture(playerTexture);
         playerLayout = new FigureLayout();
         playerLayout.setPerspective(1, 8000, 604);
         playerLayout.setCenter(120, 160);
         playerEffect = new Effect3D(null, 0, false, null);
         torsoActions = new ActionTable("/player_" + gender + "_torso.mtra");
         legsActions = new ActionTable("/player_" + gender + "_legs.mtra");
      } catch (Exception e) {
         System.out.println("Error setupPlayer().. " + e);
      }

   }

   private static void updatePlayerAnimation() {
      if(cueSpeed >= 0) {
         int step = torsoActions.getNumFrames(0) / 160;
         postureFrame += step;
         if(postureFrame > postureLimit[cueSpeed] * step) {
            cueSpeed = -1;
         }

      }
   }

   private static void placeOpponent(int shotType, int x, int y, int angle) {
      shotAngle = angle;
      opponentAngle = angle + 2048 & 4095;
      opponentX = x;
      opponentY = y;
      selectShotAnimation(shotType);
   }

   private static void selectShotAnimation(int shotType) {
      if(shotType == 1) {
         obstacleCount = 0;

         // Counts obstacles behind the cue ball at the normal and the long cue distance.
         for(int pass = 0; pass < 2; ++pass) {
            int x;
            int y;
            if(pass == 0) {
               x = (balls[0][0] >> 16) - (216 * lookupSine(-shotAngle) >> 16);
               y = (balls[0][1] >> 16) - (216 * lookupCosine(-shotAngle) >> 16);
            } else {
               x = (balls[0][0] >> 16) - (306 * lookupSine(-shotAngle) >> 16);
               y = (balls[0][1] >> 16) - (306 * lookupCosine(-shotAngle) >> 16);
            }

            x -= 34;
            y -= 21;

            // obstacleBounds[loadedTable] holds two rectangles as x, y, width, height at offsets
            // 0 and 4. A rectangle with x 0 is ignored. The test is an overlap with a 68 by 42 box
            // centred on the point.
            for(int k = 0; k < 8; k += 4) {
               if(obstacleBounds[loadedTable][k] != 0 && x < obstacleBounds[loadedTable][k] + obstacleBounds[loadedTable][k + 2] && x + 68 > obstacleBounds[loadedTable][k]
                     && y < obstacleBounds[loadedTable][k + 1] + obstacleBounds[loadedTable][k + 3] && y + 42 > obstacleBounds[loadedTable][k + 1]) {
                  ++obstacleCount;
                  break;
               }
            }

            // The second pass runs only if the first found an obstacle, so obstacleCount ends at 0, 1
            // or 2.
            if(obstacleCount == 0) {
               break;
            }
         }
      }

      // obstacleCount is recomputed only for shotType 1, so shotType 2 uses whatever an earlier call
      // left. For type 1, hits 0, 1, 2 give cueSpeed 1, 3, 5. For type 2 they give 2, 4, 6, and
      // any other type gives 0.
      switch(shotType) {
      case 1:
         switch(obstacleCount) {
         case 1:
            cueSpeed = 3;
            break;
         case 2:
            cueSpeed = 5;
            break;
         default:
            cueSpeed = 1;
         }
         break;
      case 2:
         switch(obstacleCount) {
         case 1:
            cueSpeed = 4;
            break;
         case 2:
            cueSpeed = 6;
            break;
         default:
            cueSpeed = 2;
         }
         break;
      default:
         cueSpeed = 0;
      }

      cameraFollow = true;
      hintMode = cueSpeed;
      postureFrame = postureScale[cueSpeed] * (torsoActions.getNumFrames(0) / 160);
   }

   private static void draw3DModel(Graphics graphics, int tilt, int rotation, int x, int y) {
      if(cameraFollow) {
         graphics.setClip(0, 0, 240, 320);
         if(hintMode == 0) {
            drawOpponent(graphics, camTilt, camPan, camX, camY, true);
         }

         drawOpponent(graphics, camTilt, camPan, camX, camY, false);
      }

      try {
         setCueTransform(tilt, rotation, x - camOffsetX, y - camOffsetY, 0);
         tableLayout.setAffineTrans(viewTransform);
         renderer3D.bind(graphics);
         renderer3D.renderFigure(tableFigure, 0, 0, tableLayout, tableEffect);
         renderer3D.flush();
      } catch (Exception e) {
         System.out.println("sph: error in draw3DModel().. poly_mascot.pjava .. ");
      } finally {
         renderer3D.release(graphics);
      }

   }

   private static void draw3DRoom(Graphics graphics, int tilt, int rotation, int x, int y) {
      try {
         graphics.setColor(0);
         graphics.setClip(0, 0, 240, 320);
         graphics.fillRect(0, 0, 240, 320);
         setCueTransform(tilt, rotation, x, y, 0);
         roomLayout.setAffineTrans(viewTransform);
         renderer3D.bind(graphics);
         renderer3D.renderFigure(roomFigure, 0, 0, roomLayout, roomEffect);
         renderer3D.flush();
      } catch (Exception e) {
         System.out.println("sph: error in draw3DRoom().. poly_mascot.pjava .. ");
      } finally {
         renderer3D.release(graphics);
      }

   }

   private static void drawBottle(Graphics graphics, int tilt, int rotation, int x, int y, int bottle) {
      if(cameraMode != 0 || !hasBottles) {
         try {
            setCueTransform(tilt, rotation, x - frameData[currentFrame][bottle * 3 + 0], y - frameData[currentFrame][bottle * 3 + 1], 10);
            bottleLayout.setAffineTrans(viewTransform);
            renderer3D.bind(graphics);
            renderer3D.renderFigure(bottleFigure, 0, 0, bottleLayout, bottleEffect);
            renderer3D.flush();
         } catch (Exception e) {
            System.out.println("sph: error in drawBottle().. poly_mascot.pjava .. ");
         } finally {
            renderer3D.release(graphics);
         }

      }
   }

   private static void drawCushionTops(Graphics graphics, int tilt, int rotation, int x, int y) {
      try {
         setCueTransform(tilt, rotation, x - camOffsetX, y - camOffsetY, 0);
         cushionLayout.setAffineTrans(viewTransform);
         renderer3D.bind(graphics);

         for(int cushion = 0; cushion < cushionCount; ++cushion) {
            if(cushionDrawn[cushion]) {
               renderer3D.renderFigure(cushionFigures[cushion], 0, 0, cushionLayout, cushionEffect);
            }
         }

         renderer3D.flush();
      } catch (Exception e) {
         System.out.println("sph: Error in drawCushionTops().. poly_mascot.pjava");
      } finally {
         renderer3D.release(graphics);
      }

   }

   /**
    * Builds viewTransform = camera * rotX(tilt) * rotZ(rotation) * offsetTransform * rotX(2048). Here
    * 4096 is 1.0 and 2048 a half turn. All the AffineTrans objects are shared scratch, so the
    * result must be set on a layout before the next call.
    */
   private static void setCueTransform(int tilt, int rotation, int x, int y, int z) {
      int shiftedX = x + (eyeShift * (lookupCosine(rotation + 1024) >> 2) >> 14);
      int shiftedY = y + (eyeShift * (lookupSine(rotation + 1024) >> 2) >> 14);
      offsetTransform.set(4096, 0, 0, -shiftedX << 1, 0, 4096, 0, shiftedY << 1, 0, 0, 4096, z);
      zoomTransform.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, camZoom >> 13);
      flipTransform.setIdentity();
      tiltTransform.setIdentity();
      panTransform.setIdentity();
      flipTransform.rotationX(2048);
      tiltTransform.rotationX(tilt & 4095);
      panTransform.rotationZ(rotation & 4095);
      viewTransform.mul(tiltTransform, panTransform);
      flipTransform.mul(offsetTransform, flipTransform);
      tiltTransform.mul(viewTransform, flipTransform);
      viewTransform.mul(zoomTransform, tiltTransform);
   }

   // Projects a table line into screen space, clipping it at the near plane.
   private static void projectToScreen(int x1, int y1, int x2, int y2, int[] out) {
      int behind = 0;
      int sinTilt = lookupSine(camTilt) >> 8;
      int cosTilt = lookupCosine(camTilt) >> 8;
      int sinPan = lookupSine(camPan) >> 2;
      int cosPan = lookupCosine(camPan) >> 2;
      // This eye shift along camPan + 1024 must match the one in setCueTransform, or the
      // projected lines drift away from the rendered figures.
      int eyeX = camX + (eyeShift * (lookupCosine(camPan + 1024) >> 2) >> 14);
      int eyeY = camY + (eyeShift * (lookupSine(camPan + 1024) >> 2) >> 14);
      int dx1 = (x1 + 32768 >> 16) - eyeX;
      int dy1 = (y1 + 32768 >> 16) - eyeY;
      int depth1 = dx1 * sinPan - dy1 * cosPan >> 8;
      projected[2] = depth1 * sinTilt + camZoom >> 7;
      projected[0] = dx1 * cosPan + dy1 * sinPan >> 7;
      projected[1] = depth1 * cosTilt >> 7;
      if(projected[2] <= 4096) {
         behind = 1;
      }

      int dx2 = (x2 + 32768 >> 16) - eyeX;
      int dy2 = (y2 + 32768 >> 16) - eyeY;
      int depth2 = dx2 * sinPan - dy2 * cosPan >> 8;
      projected[5] = depth2 * sinTilt + camZoom >> 7;
      projected[3] = dx2 * cosPan + dy2 * sinPan >> 7;
      projected[4] = depth2 * cosTilt >> 7;
      if(projected[5] <= 4096) {
         behind |= 2;
      }

      switch(behind) {
      default:
         out[0] = projected[0] * 240 / projected[2] + 120;
         out[1] = projected[1] * 240 / projected[2] + 160;
         out[2] = projected[3] * 240 / projected[5] + 120;
         out[3] = projected[4] * 240 / projected[5] + 160;
         break;
      case 1: {
         int span = projected[2] - projected[5];
         out[0] = (projected[0] + (4096 - projected[2]) * (projected[0] - projected[3]) / span) * 240 / 4096 + 120;
         out[1] = (projected[1] + (4096 - projected[2]) * (projected[1] - projected[4]) / span) * 240 / 4096 + 160;
         out[2] = projected[3] * 240 / projected[5] + 120;
         out[3] = projected[4] * 240 / projected[5] + 160;
         break;
      }
      case 2: {
         int span = projected[5] - projected[2];
         out[0] = projected[0] * 240 / projected[2] + 120;
         out[1] = projected[1] * 240 / projected[2] + 160;
         out[2] = (projected[3] + (4096 - projected[5]) * (projected[3] - projected[0]) / span) * 240 / 4096 + 120;
         out[3] = (projected[4] + (4096 - projected[5]) * (projected[4] - projected[1]) / span) * 240 / 4096 + 160;
         break;
      }
      case 3:
         out[0] = 0;
         out[1] = 0;
         out[2] = dx2;
         out[3] = dy2;
      }

   }

   /**
    * Same chain as setCueTransform, but rotated by rotation - opponentAngle and translated from
    * where placeOpponent put the player. The upper body is raised 8 along z.
    */
   private static void drawOpponent(Graphics graphics, int tilt, int rotation, int x, int y, boolean upperBody) {
      if(cameraFollow) {
         try {
            int offsetX = x - opponentX;
            int offsetY = y - opponentY;
            if(upperBody) {
               offsetTransform.set(4096, 0, 0, -offsetX << 1, 0, 4096, 0, offsetY << 1, 0, 0, 4096, 8);
            } else {
               offsetTransform.set(4096, 0, 0, -offsetX << 1, 0, 4096, 0, offsetY << 1, 0, 0, 4096, 0);
            }

            zoomTransform.set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, camZoom >> 13);
            flipTransform.setIdentity();
            tiltTransform.setIdentity();
            panTransform.setIdentity();
            flipTransform.rotationX(2048);
            tiltTransform.rotationX(tilt & 4095);
            panTransform.rotationZ(rotation - opponentAngle & 4095);
            viewTransform.mul(tiltTransform, panTransform);
            flipTransform.mul(offsetTransform, flipTransform);
            tiltTransform.mul(viewTransform, flipTransform);
            viewTransform.mul(zoomTransform, tiltTransform);
            renderer3D.bind(graphics);
            playerLayout.setAffineTrans(viewTransform);
            if(upperBody) {
               torsoFigure.setPosture(torsoActions, 0, postureFrame);
               renderer3D.renderFigure(torsoFigure, 0, 0, playerLayout, playerEffect);
               if(cueSpeed == 5 || cueSpeed == 6) {
                  cueLongFigure.setPosture(cueLongActions, 0, postureFrame);
                  renderer3D.renderFigure(cueLongFigure, 0, 0, playerLayout, playerEffect);
                  int step = torsoActions.getNumFrames(0) / 160;
                  if(cueSpeed != 5 || postureFrame > 143 * step) {
                     restFigure.setPosture(restActions, 0, postureFrame);
                     renderer3D.renderFigure(restFigure, 0, 0, playerLayout, playerEffect);
                  }
               } else {
                  cueNormalFigure.setPosture(cueNormalActions, 0, postureFrame);
                  renderer3D.renderFigure(cueNormalFigure, 0, 0, playerLayout, playerEffect);
               }
            } else {
               legsFigure.setPosture(legsActions, 0, postureFrame);
               renderer3D.renderFigure(legsFigure, 0, 0, playerLayout, playerEffect);
            }

            renderer3D.flush();
         } catch (Exception e) {
            System.out.println("sph: error in drawOpponent().. poly_mascot.pjava .. ");
         } finally {
            renderer3D.release(graphics);
         }

      }
   }

    private static void drawFrame(Graphics g) {
        PoolTable.screenType = 1;
        g.setClip(0, 0, 240, 320);
        if (cameraFollow) {
            needsRedraw = true;
        }
        drawBackground(g);

        byte[] arrowOutline = {
                0, 0, 36, 0,
                27, 10, 49, 32,
                32, 49, 10, 27,
                0, 36, 0, 0
        };

        if (pocketCalled && calledPocket != -1) {
            g.setClip(0, 0, 240, 320);
            int pocketX = pocketCoords[calledPocket * 2] << 16;
            int pocketY = pocketCoords[calledPocket * 2 + 1] << 16;
            int signX = (pocketX > 0) ? -1 : 1;
            int signY = (pocketY > 0) ? -1 : 1;

            // marker drawn from the highlighted point towards the table centre
            for (int i = 0; i < 7; i++) {
                drawProjectedLine(g,
                        pocketX + signX * (arrowOutline[i * 2] << 16) + signX * 10 * 65536,
                        pocketY + signY * (arrowOutline[i * 2 + 1] << 16) + signY * 10 * 65536,
                        pocketX + signX * (arrowOutline[i * 2 + 2] << 16) + signX * 10 * 65536,
                        pocketY + signY * (arrowOutline[i * 2 + 3] << 16) + signY * 10 * 65536,
                        0xffffff, true, false);
            }
        }
        drawBalls(g);

        if (cameraMode != 0) {
            g.setClip(0, 0, 240, 320);
            drawCushionTops(g, camTilt, camPan, camX, camY);
        }

        if (hintMode != 0 && cameraFollow) {
            g.setClip(0, 0, 240, 320);
            drawOpponent(g, camTilt, camPan, camX, camY, true);
        }

        if (followBall && currentScreen == 12) {
            animStep--;
            if (animStep == 0) {
                animStep = 5;
            }
        }

        if ((currentScreen == 3 ||
                currentScreen == 38 || currentScreen == 39 || currentScreen == 7 ||
                currentScreen == 8 || currentScreen == 42 || currentScreen == 43 ||
                currentScreen == 10 || currentScreen == 40 || currentScreen == 4 ||
                currentScreen == 5) && eyeShift == 0) {
            // Drawn only while eyeShift is zero, with the eye not pushed forward along the view.
            drawAimGuide(g, aimAngle);
        }
        drawHud(g, 1);
        paintScreen(g);
    }

    private static void drawBackground(Graphics g) {
        if (cameraMode != 0 && currentScreen == 3) {
            draw3DRoom(g, camTilt, camPan, camX, camY);
            draw3DModel(g, camTilt, camPan, camX, camY);
            return;
        }
        if (needsRedraw) {
            needsRedraw = false;
            draw3DRoom(backGraphics, camTilt, camPan, camX, camY);
            draw3DModel(backGraphics, camTilt, camPan, camX, camY);
        } else if (cameraFollow) {
            draw3DModel(backGraphics, camTilt, camPan, camX, camY);
        }
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawProjectedLine(Graphics g, int wx1, int wy1, int wx2, int wy2, int color, boolean drawLine, boolean drawDot) {
        int clipMask = 0;
        int sinTilt = (lookupSine(camTilt) >> 1) >> 7;
        int cosTilt = (lookupCosine(camTilt) >> 1) >> 7;
        int sinPan = lookupSine(camPan) >> 2;
        int cosPan = lookupCosine(camPan) >> 2;

        // eye position moved along the view direction by eyeShift
        int offX = (eyeShift * (lookupCosine(camPan + 1024) >> 2) >> 14);
        int offY = (eyeShift * (lookupSine(camPan + 1024) >> 2) >> 14);

        int dx = ((wx1 + 32768) >> 16) - (camX + offX);
        int dy = ((wy1 + 32768) >> 16) - (camY + offY);

        int depth = (dx * sinPan - dy * cosPan) >> 8;
        int cx = (depth * sinTilt + camZoom) >> 7;
        int cy = (dx * cosPan + dy * sinPan) >> 7;
        int cz = (depth * cosTilt) >> 7;

        projected[2] = cx;
        projected[0] = cy;
        projected[1] = cz;
        // point lies behind the near plane
        if (projected[2] <= 4096) {
            clipMask = 1;
        }

        dx = ((wx2 + 32768) >> 16) - (camX + offX);
        dy = ((wy2 + 32768) >> 16) - (camY + offY);

        depth = (dx * sinPan - dy * cosPan) >> 8;
        cx = (depth * sinTilt + camZoom) >> 7;
        cy = (dx * cosPan + dy * sinPan) >> 7;
        cz = (depth * cosTilt) >> 7;

        projected[5] = cx;
        projected[3] = cy;
        projected[4] = cz;
        if (projected[5] <= 4096) {
            clipMask |= 2;
        }

        int x2 = dx;
        int y2 = dy;
        g.setColor(color);
        switch (clipMask) {
            case 0 -> {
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
        // is then over 4096, so projected[5] >> 7 is at least 32 and dotSize is at most 90.
        if (drawDot && clipMask < 2) {
            int dotSize = 2880 / (projected[5] >> 7);
            g.setColor(clothColors[colorIndex]);
            g.fillArc(x2 - (dotSize >> 1), y2 - (dotSize >> 1), dotSize, dotSize, 0, 360);
            g.setColor(color);
            g.drawArc(x2 - (dotSize >> 1), y2 - (dotSize >> 1), dotSize, dotSize, 0, 360);
        }
    }

    private static void drawBalls(Graphics g) {
        if (frameData[currentFrame][48] != 0) {
            if (frameData[currentFrame][48] == 1) {
                SoundManager.play(1, false);
            }
            frameData[currentFrame][48] = 0;
        }

        int sinTilt = (lookupSine(camTilt) >> 1) >> 7;
        int cosTilt = (lookupCosine(camTilt) >> 1) >> 7;
        int sinPan = lookupSine(camPan) >> 2;
        int cosPan = lookupCosine(camPan) >> 2;

        int offX = (eyeShift * (lookupCosine(camPan + 1024) >> 2) >> 14);
        int offY = (eyeShift * (lookupSine(camPan + 1024) >> 2) >> 14);

        int maxBucket = 0;
        int minBucket = 64;

        for (int j = 0; j < 16; j++) {
            if ((frameData[currentFrame][j * 3 + 0] & 65535) == 32768) continue;

            int ballX = frameData[currentFrame][j * 3 + 0];
            int ballY = frameData[currentFrame][j * 3 + 1];
            short zOffset = frameData[currentFrame][j * 3 + 2];

            // interpolate between the previous and the current frame
            if ((j == 0 || balls[j][17] == 101) && followBall) {
                int prevStep = currentFrame - 1;
                if (prevStep < 0) prevStep = 23;
                if (currentFrame != landFrame) {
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
            int depth = (dx * sinPan - dy * cosPan) >> 8;
            int px = depth * sinTilt + camZoom;
            int py = dx * cosPan + dy * sinPan;
            int pz = depth * cosTilt;

            if (px > 524288) {
                // This matches the dot size in drawProjectedLine. For example, px = 1474560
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
                    int liftZ = zOffset << 6;
                    if (followBall && currentFrame != landFrame) {
                        int prevFrame = currentFrame - 1;
                        if (prevFrame < 0) prevFrame = 23;
                        liftZ = (frameData[prevFrame][j * 3 + 2] << 6) + ((zOffset << 6) - (frameData[prevFrame][j * 3 + 2] << 6)) * (5 - animStep) / 5;
                        // followBall ends once the ball whose triple starts at watchedSlot shows lift between
                        // frames but zero lift in the current frame.
                        if (j * 3 == watchedSlot && liftZ > 0 && zOffset << 6 == 0) {
                            followBall = false;
                        }
                    }
                    int dzScreen = pz + liftZ * sinTilt;
                    int pxScreen = px - liftZ * cosTilt;
                    balls[j][18] = py * 240 / pxScreen + 120 - (ballSize >> 1);
                    int topOffset = (-lookupSine(camTilt) * ballSize >> 17) + (ballSize >> 1);
                    balls[j][19] = dzScreen * 240 / pxScreen + 160 - topOffset;
                    ballScreenX = py * 240 / px + 120 - (ballSize >> 1);
                    ballScreenY = pz * 240 / px + 160 - topOffset;
                } else {
                    ballScreenX = py * 240 / px + 120 - (ballSize >> 1);
                    int topOffset = (-lookupSine(camTilt) * ballSize >> 17) + (ballSize >> 1);
                    ballScreenY = pz * 240 / px + 160 - topOffset;
                    balls[j][18] = ballScreenX;
                    balls[j][19] = ballScreenY;
                }

                balls[j][20] = ballSize;
                balls[j][23] = px;

                if (ballSize > 8 && cameraMode != 0 && zOffset > -1) {
                    int shadowClipOffset = 32 - ballSize << 2;
                    int shadowY = ballScreenY + (ballSize - (shadowClip[shadowClipOffset + 1] & 0xff) + 2);
                    g.setClip(ballScreenX, shadowY, shadowClip[shadowClipOffset + 0] & 0xff, shadowClip[shadowClipOffset + 1] & 0xff);
                    g.drawImage(shadowImage, ballScreenX - (shadowClip[shadowClipOffset + 2] & 0xff), shadowY - (shadowClip[shadowClipOffset + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
                }

                int bucket;
                if (cameraMode == 0) {
                    bucket = j;
                    balls[j][20]++;
                } else {
                    bucket = px >> 19;
                }

                // insert into the bucket's list, ordered from far to near
                int node = bucketHeads[bucket];
                int prevNode = -1;
                while (node >= 0 && balls[node][23] > px) {
                    prevNode = node;
                    node = balls[node][26];
                }
                if (prevNode < 0) {
                    balls[j][26] = bucketHeads[bucket];
                    bucketHeads[bucket] = j;
                } else {
                    balls[j][26] = balls[prevNode][26];
                    balls[prevNode][26] = j;
                }
                if (bucket > maxBucket) maxBucket = bucket;
                if (bucket < minBucket) minBucket = bucket;
            }
        }

        if ((cueMode & 0x2) != 0) {
            g.setClip(0, 0, 240, 320);
            if (currentScreen == 33) {
                g.setColor(0xffffff);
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
        if (currentScreen == 33 && bestPocket >= 0) {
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
        // maxBucket holds the largest bucket seen. Buckets are drawn from farthest to nearest, so
        // nearer balls paint over farther ones.
        for (int j = maxBucket; j >= minBucket; j--) {
            if (bucketHeads[j] < 0) continue;
            int ball = bucketHeads[j];
            bucketHeads[j] = -1;
            do {
                int bx = balls[ball][18];
                int by = balls[ball][19];
                int spriteSize = balls[ball][20];
                short z = frameData[currentFrame][ball * 3 + 2];
                int imageIndex = balls[ball][25];
                if (balls[ball][17] == 100) {
                    g.setClip(0, 0, 240, 320);
                    drawBottle(g, camTilt, camPan, camX, camY, ball);
                } else {
                    // a ball below the cloth is cut off at the table edge
                    if (z < 0) {
                        by -= z - 6;
                        g.setClip(bx, by, spriteSize, spriteSize + z);
                    } else {
                        g.setClip(bx, by, spriteSize, spriteSize);
                    }
                    int ballClipOffset = 32 - spriteSize << 2;
                    g.drawImage(ballImages[imageIndex], bx - (ballClip[ballClipOffset + 2] & 0xff), by - (ballClip[ballClipOffset + 3] & 0xff), Graphics.TOP | Graphics.LEFT);
                }
                ball = balls[ball][26];
            } while (ball >= 0);
        }
    }

    private static void drawAimGuide(Graphics g, int angle) {
        g.setClip(0, 0, 240, 320);
        if (cameraMode == 0) {
            int size = balls[0][20];
            int cx = balls[0][18] + (size >> 1);
            int cy = balls[0][19] + (size >> 1);
            int startX = cx + (lookupSine(angle) * size >> 16);
            int startY = cy + (lookupCosine(angle) * size >> 16);
            int endX = startX + (lookupSine(angle) * 150 >> 16);
            int endY = startY + (lookupCosine(angle) * 150 >> 16);
            g.setColor(0x997722);
            g.drawLine(startX, startY, endX, endY);
            g.drawLine(startX + 1, startY, endX + 1, endY);
            g.drawLine(startX, startY + 1, endX, endY + 1);
            return;
        }
        if (gameMode == 0 && currentPlayer == 1 || gameMode == 4 &&
                (currentScreen == 34 || currentScreen == 35 || currentScreen == 37 ||
                        currentScreen == 38 || currentScreen == 39 || currentScreen == 40 || currentScreen == 43)) {
            cameraFollow = true;
            return;
        }

        g.translate(0, cueOffset);
        g.setClip(114, 161, 12, 160);
        // cueType selects which 12-pixel-wide column of cuesImage shows through the 12 x 160
        // clip.
        g.drawImage(cuesImage, 114 - cueType * 12, 161, Graphics.TOP | Graphics.LEFT);
        g.translate(0, -cueOffset);
    }

    private static void drawHud(Graphics g, int y) {
        int x = 0;
        int x2 = 0;
        int x3 = 0;
        int leftWidth = 0;
        int leftHeight = 0;
        boolean challenge;
        if (gameType == 1 || gameType == 2 && gameMode == 4) {
            challenge = true;
        } else {
            challenge = false;
        }
        if (gameMode == 3) {
            return;
        }

        if (gameType == 2) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0xffffff);
            PoolTable.backGraphics = g;
            PoolTable.drawText(1, y - 6, 0, PoolTable.playerName, 0, PoolTable.playerName.length, 0, Graphics.TOP | Graphics.LEFT);

            // ignore trailing blanks when measuring
            int count = 3;
            while (count > 0 && PoolTable.playerName[count - 1] <= ' ') {
                count--;
            }
            leftWidth = PoolTable.textWidth(0, PoolTable.playerName, 0, count);
            leftHeight = PoolTable.lineHeight(0) - 10;
        } else {
            g.setClip(1, y, hudClip[0] & 255, hudClip[1] & 255);
            g.drawImage(hudImage, 1 - (hudClip[2] & 255), y - (hudClip[3] & 255), Graphics.TOP | Graphics.LEFT);
            leftWidth = hudClip[0] & 255;
            leftHeight = hudClip[1] & 255;
        }

        if (challenge || matchType != 2) {
            int arrow = playerGroups[0];
            if (bonusFlag != 0 && assistFlag == 0 && currentPlayer == 0) {
                arrow = 2;
            }
            // iconsClip has three entries, and any other value draws no arrow. bonusFlag without
            // assistFlag forces entry 2 for the player whose turn it is.
            if (arrow >= 0 && arrow < 3) {
                x2 = 1 + leftWidth + 2;
                x3 = y;
                arrow <<= 2;
                g.setClip(x2, x3, iconsClip[arrow + 0] & 255, iconsClip[arrow + 1] & 255);
                g.drawImage(iconsImage, x2 - (iconsClip[arrow + 2] & 255), x3 - (iconsClip[arrow + 3] & 255), Graphics.TOP | Graphics.LEFT);
            }
        }

        if (!challenge) {
            x = 240 - ((hudClip[4] & 255) + 1);
            g.setClip(x, y, hudClip[4] & 255, hudClip[5] & 255);
            g.drawImage(hudImage, x - (hudClip[6] & 255), y - (hudClip[7] & 255), Graphics.TOP | Graphics.LEFT);
            if (matchType != 2) {
                int arrow = playerGroups[1];
                if (bonusFlag != 0 && assistFlag == 0 && currentPlayer == 1) {
                    arrow = 2;
                }
                if (arrow >= 0 && arrow < 3) {
                    x2 = arrow << 2;
                    x3 = 1 + (hudClip[4] & 255) + (iconsClip[x2 + 0] & 255) + 2;
                    x = 240 - x3;
                    g.setClip(x, y, iconsClip[x2 + 0] & 255, iconsClip[x2 + 1] & 255);
                    g.drawImage(iconsImage, x - (iconsClip[x2 + 2] & 255), y - (iconsClip[x2 + 3] & 255), Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (gameType != 1) {
            PoolTable.backGraphics = g;
            PoolTable.levelData[200] = attemptCounts[PoolTable.venue][PoolTable.stage];
            int textLength = PoolTable.wrapText(PoolTable.hudText, 0, 1, 54);
            PoolTable.drawText(238, y, 1, PoolTable.hudText, 0, textLength, 0, Graphics.TOP | Graphics.RIGHT);
        }

        if (currentPlayer == 0) {
            x2 = 1;
        } else {
            x2 = 240 - ((hudClip[8] & 255) + 1);
        }
        g.setClip(x2, y + leftHeight - 4, hudClip[8] & 255, hudClip[9] & 255);
        g.drawImage(hudImage, x2 - (hudClip[10] & 255), y + leftHeight - (hudClip[11] & 255) - 3, Graphics.TOP | Graphics.LEFT);
        if (!challenge && matchType == 2 && gameMode != 3) {
            x3 = 93;
            g.setClip(92, 0, 55, 320);
            g.setGrayScale(255);
            // Balls in the strip are 18 pixels apart. Up to 7, the box stays left and the image
            // scrolls: lowestBall 3 puts the image at 93 - 36 = 57. Above 7, the image stays at -15
            // and the box moves right: lowestBall 9 puts the box at 128.
            if (lowestBall > 7) {
                g.fillRect(92 + (lowestBall - 7) * 18, y - 1, 19, 19);
                x3 = 93 + (lowestBall - 7) * 18;
            } else {
                g.fillRect(92, y - 1, 19, 19);
            }
            g.drawImage(nineBallsImage, x3 - (lowestBall - 1) * 18, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Paints the current screen selected by currentScreen. Several screens also count pauseFrames or
     * cueDelay down once per paint and call showScreen, so painting drives their timing.
     */
    private static void paintScreen(Graphics g) {
        int clipX;
        int clipY;
        int frame;
        int dotX;
        int dotY;
        switch (currentScreen) {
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
                // In gameMode 1, a screen showing only the open page is drawn while the
                // current player differs from lastPlayer.
                if (gameMode == 1 && currentPlayer != lastPlayer) {
                    PoolTable.drawPage(g);
                    return;
                }
                break;

            case 11:
                g.setClip(0, 0, 240, 320);
                if (gameMode == 0 && currentPlayer == 1) {
                    break;
                }

                g.drawImage(ballShadowImage, 2, 319, Graphics.BOTTOM | Graphics.LEFT);
                // With cameraMode at 0, four stripe triangles bracket the square at balls[0][18..20]
                // (x, y, size). Each sits 3 pixels outside one edge and narrows away from the
                // square.
                if (cameraMode == 0) {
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
                g.drawImage(ballShadowImage, 2, 319, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(cueStickImage, 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
                return;

            case 4:
                clipX = 0;
                clipY = 0;
                g.setColor(14155784);
                g.setClip(181, 0, 79, 320);
                g.fillRect(181, 0, 59, 320);
                g.drawImage(panelImage, 181, 0, Graphics.TOP | Graphics.LEFT);
                for (int i = 40; i < 320; i += 20)
                {
                    g.setClip(181, i, 20, 20);
                    g.drawImage(panelImage, 181, i - 20, Graphics.TOP | Graphics.LEFT);
                }

                g.setClip(0, 0, 240, 320);
                clipX = 203;
                if (swerveFlag != 0) {
                    g.drawImage(swerveImage, 204, 170, Graphics.VCENTER | Graphics.RIGHT);
                } else if (jumpFlag != 0) {
                    g.drawImage(jumpImage, 204, 170, Graphics.VCENTER | Graphics.RIGHT);
                } else {
                    g.drawImage(spinImage, 204, 170, Graphics.VCENTER | Graphics.RIGHT);
                }
                g.drawImage(cueBallImage, 203, 108, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 240, 320 - (PoolTable.getBarHeight(1) + 1));
                g.setColor(162, 0, 6);
                g.fillRect(218, 146, 6, 128);
                g.drawImage(cueImage, 216, 142, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 240, 320);
                if (swerveFlag != 0 || jumpFlag != 0) {
                    // spinJumpClip holds three 4-byte records (width, height, x offset, y offset)
                    // at offsets 0, 4 and 8, read unsigned with & 0xff. Record 8 is used when
                    // jumpFlag is set, record 4 when swerveFlag is negative, and record 0 otherwise. The
                    // clip position always uses the height byte of record 0. For example, if that
                    // byte is 20, clipY is 88, clipX is 209 for record 8 and 215 for record 4.
                    clipY = 108 - (spinJumpClip[1] & 0xff);
                    frame = 0;
                    if (jumpFlag != 0) {
                        frame = 8;
                        clipX = 219 - ((spinJumpClip[1] & 0xff) >> 1);
                    } else if (swerveFlag < 0) {
                        frame = 4;
                        clipX = 235 - (spinJumpClip[1] & 0xff);
                    }
                    // The clip cuts one frame out of the spinJumpImage sheet. Drawing the sheet at the
                    // clip origin minus the record's offsets puts that frame's top-left corner at
                    // the clip origin.
                    g.setClip(clipX, clipY, spinJumpClip[frame + 0] & 0xff, spinJumpClip[frame + 1] & 0xff);
                    g.drawImage(spinJumpImage, clipX - (spinJumpClip[frame + 2] & 0xff), clipY - (spinJumpClip[frame + 3] & 0xff), Graphics.TOP | Graphics.LEFT);

                } else {
                    dotX = clipX + (15 + spinY);
                    dotY = 108 + (16 - spinX);
                    g.setColor(0);
                    g.fillRect(dotX - 1, dotY - 1, 3, 3);
                }
                g.setClip(0, 0, 240, 320);
                PoolTable.drawSoftKeys(g, false);
                PoolTable.drawControls(g);
                return;

            case 10:
            case 40:
                if ((PoolTable.viewMode == 2 || PoolTable.viewMode == 1) && (shotPhase == 0 || shotPhase == 1)) {
                    PoolTable.drawSoftKeys(g, true);
                }
                return;

            case 5:
                clipX = 0;
                clipY = 0;
                g.setColor(14155784);
                g.setClip(181, 0, 79, 320);
                g.fillRect(181, 0, 59, 320);
                g.drawImage(panelImage, 181, 0, Graphics.TOP | Graphics.LEFT);

                for (int j = 40; j < 320; j += 20) {
                    g.setClip(181, j, 20, 20);
                    g.drawImage(panelImage, 181, j - 20, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(0, 0, 240, 320);
                clipX = 0;
                g.drawImage(powerImage, 204, 170, Graphics.VCENTER | Graphics.RIGHT);
                g.drawImage(cueBallImage, 203, 108, Graphics.TOP | Graphics.LEFT);
                g.setClip(229, 157, 9, 6);
                g.drawImage(boardImage, 229, 157, Graphics.TOP | Graphics.LEFT);
                g.setClip(229, 188, 9, 6);
                g.drawImage(boardImage, 229, 183, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 240, 320 - (PoolTable.getBarHeight(1) + 1));
                g.setColor(0);
                g.fillRect(211, 204, 16, 1);
                g.fillRect(211, 173, 16, 1);
                g.fillRect(211, 142, 16, 1);
                g.setColor(162, 0, 6);
                g.fillRect(218, 142 + (power - 2) + 4, 6, 128);
                g.drawImage(cueImage, 216, 142 + (power - 2), Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 240, 320);
                PoolTable.drawSoftKeys(g, false);
                PoolTable.drawControls(g);
                return;

            case 6:
                PoolTable.drawPage(g);
                pauseFrames--;
                if (pauseFrames == 0) {
                    showScreen(0);
                }
                return;

            case 13:
                PoolTable.drawPage(g);
                pauseFrames--;
                if (pauseFrames == 0) {
                    // Before the turn can pass, currentRun is stored as the player's best at
                    // playerStats[10] or [11] if it beats the stored value.
                    if (currentRun > playerStats[10 + currentPlayer]) {
                        playerStats[10 + currentPlayer] = currentRun;
                    }
                    // The turn passes (currentPlayer toggles between 0 and 1) unless gameMode is 3
                    // or gameType is 1. currentRun is reset only when the turn passes.
                    if (gameMode != 3 && gameType != 1) {
                        currentRun = 0;
                        currentPlayer ^= 1;
                    }
                    if (turnResult < 5) {
                        if (matchType == 0) {
                            if (turnResult == 1 || turnResult == 2 || turnResult == 3) {
                                bonusFlag = 1;
                                assistFlag = 0;
                                showScreen(0);
                                return;
                            }
                            if (turnResult == 4) {
                                if (gameMode != 3 && gameType != 1) {
                                    bonusFlag = 1;
                                    assistFlag = 0;
                                }
                                balls[0][1] = -6553600;
                                placeCueBall();
                                showScreen(0);
                                return;
                            }

                        } else {
                            placeCueBall();
                            showScreen(0);
                            return;
                        }

                    } else if (turnResult == 5) {
                        if (matchType == 2) {
                            respotNineBall();
                            if (balls[0][21] == 0) {
                                placeCueBall();
                                turnResult = 4;
                            }
                            showScreen(0);

                        } else {
                            if (gameMode == 1 || (gameMode == 0 && currentPlayer == 0)) {
                                SoundManager.play(3, false);
                            }
                            pauseFrames = 50;
                            showScreen(15);
                        }
                        return;
                    }

                }
                return;

            case 14:
                PoolTable.drawPage(g);
                pauseFrames--;
                if (pauseFrames == 0) {
                    currentRun = 0;
                    currentPlayer ^= 1;
                    if (matchType == 0) {
                        setupStage(false, false);
                        bonusFlag = 1;
                        assistFlag = 0;
                        turnResult = 4;
                        showScreen(0);

                    } else if (matchType == 2) {
                        if (balls[5][21] == 0) {
                            respotNineBall();
                        }
                        placeCueBall();
                        turnResult = 4;
                        showScreen(0);

                    } else if (gameMode == 0 && currentPlayer == 1) {
                        retryCount++;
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
                            turnResult = 4;
                        } else {
                            showScreen(0);
                        }
                    } else {
                        // Resetting cameraMode to 0 makes the bracket stripes appear again on screen
                        // 11.
                        menuSelection = 0;
                        showScreen(28);
                        cameraMode = 0;
                    }
                }
                return;

            case 45:
                g.setClip(0, 0, 240, 320);
                PoolTable.drawSoftKeys(g, false);
                return;

            case 12:
                // Shows only the open page for cueDelay paints before the cue screen is
                // drawn.
                if (cueDelay > 0) {
                    cueDelay--;
                    PoolTable.drawPage(g);
                    return;
                }
                if (followBall) {
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(cueStickImage, 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
                    PoolTable.drawSoftKeys(g, true);
                    return;
                }
                g.setClip(0, 0, 240, 320);
                if ((PoolTable.viewMode == 2 || PoolTable.viewMode == 1) && shotPhase == 1) {
                    PoolTable.drawSoftKeys(g, true);
                }
                g.setClip(0, 0, 240, 320);
                g.drawImage(cueStickImage, 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
                return;

            case 15:
                if (gameMode != 3) {
                    PoolTable.drawPage(g);
                }
                pauseFrames--;
                if (pauseFrames == 0) {
                    // menuVariant is 2 only when gameMode is 0 and player 0 is current; otherwise
                    // it is 1.
                    if (gameMode == 0 && currentPlayer == 0) {
                        menuVariant = 2;
                    } else {
                        menuVariant = 1;
                    }

                    // Goes to screen 48 when the called pocket is the eight ball's and to screen
                    // 49 otherwise. calledPocket is cleared so the next pass through this screen
                    // goes on to 51 or 16.
                    if (menuVariant != 0 && pocketCalled && calledPocket != -1) {
                        if (calledPocket == eightBallPocket) {
                            showScreen(48);

                        } else {
                            showScreen(49);
                        }
                        calledPocket = -1;
                        return;
                    }

                    if (gameType == 2) {
                        showScreen(51);

                    } else {
                        buildMenu();
                        showScreen(16);
                    }
                }
                return;

            case 31:
                PoolTable.drawPage(g);
                pauseFrames--;
                if (pauseFrames == 0) {
                    showScreen(0);
                }
                return;

            case 16:
                PoolTable.drawPage(g);
                return;

            case 17:
                PoolTable.drawPage(g);
                return;

            case 18:
                PoolTable.drawPage(g);
                menuSelection = 0;
                showScreen(20);
                return;

            case 19:
                PoolTable.drawPage(g);
                menuSelection = 0;
                showScreen(21);
                return;

            case 20:
            case 21:
                PoolTable.drawPage(g);
                return;

            case 22:
                PoolTable.drawPage(g);
                return;

            case 23:
                return;

            case 24:
                PoolTable.drawPage(g);
                return;

            case 25:
                PoolTable.drawPage(g);
                return;

            case 26:
                PoolTable.drawPage(g);
                PoolTable.drawSoftKeys(g, false);
                return;

            case 27:
                PoolTable.drawPage(g);
                return;

            case 28:
                PoolTable.drawPage(g);
                return;

            case 29:
                PoolTable.drawPage(g);
                return;

            case 30:
                PoolTable.drawPage(g);
                return;

            case 32:
                g.setClip(0, 0, 240, 320);
                g.drawImage(cameraImage, 2, 319, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(cueStickImage, 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
                return;

            case 33:
                PoolTable.drawPage(g);
                PoolTable.drawSoftKeys(g, false);
                return;

            case 34:
                PoolTable.drawPage(g);
                menuSelection = 0;
                showScreen(35);
                return;

            case 35:
            case 36:
                PoolTable.drawPage(g);
                return;

            case 37:
            case 52:
                PoolTable.drawPage(g);
                return;
            case 44:
            case 48:
            case 49:
                PoolTable.drawPage(g);
                return;

            case 7:
            case 8:
            case 38:
            case 39:
                g.setClip(0, 0, 240, 320);
                if ((PoolTable.viewMode == 2 || PoolTable.viewMode == 1) && shotPhase == 0) {
                     PoolTable.drawSoftKeys(g, true);
                }
                g.setClip(0, 0, 240, 320);
                g.drawImage(cueStickImage, 238, 319, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            case 51:
                PoolTable.drawPage(g);
        }
    }

    // Draws vertical lines that shrink by two pixels each step, shifting by step horizontally
    private static void drawVerticalStripes(Graphics g, int x, int y, int length, int step) {
        for (; length > 0; length -= 2) {
            g.fillRect(x, y, 1, length);
            x += step;
            y++;
        }
    }

    // Draws horizontal lines that shrink by two pixels each step, shifting by step vertically
    private static void drawHorizontalStripes(Graphics g, int x, int y, int length, int step) {
        for (; length > 0; length -= 2) {
            g.fillRect(x, y, length, 1);
            y += step;
            x++;
        }
    }

    /**
     * Loads one group of resources per stage, calling the garbage collector first to keep peak
     * memory lower. Any exception abandons the rest of that stage and sets loadFailed to 1. Stage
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
                    byte[] imageData = ResourceLoader.loadBytes("/solid.png", 1929);
                    byte[] palette = ResourceLoader.loadBytes("/solidpal.bin", 233);

                    for (int i = 0; i < 9; i++) {
                        ballImages[i] = ResourceLoader.decodePalettedImage(imageData, palette, 1929, i);
                    }

                    System.gc();
                    imageData = ResourceLoader.loadBytes("/stripe.png", 2057);
                    palette = ResourceLoader.loadBytes("/stripepal.bin", 225);

                    for (int i = 0; i < 7; i++) {
                        ballImages[i + 9] = ResourceLoader.decodePalettedImage(imageData, palette, 2057, i);
                    }

                    System.gc();
                    ballClip = ResourceLoader.loadBytes("/balls.bin", 128);
                    shotRecord = new short[2800];
                    return;
                }

                case 2:
                    challengeData = ResourceLoader.loadShorts("/chals.bin", 960);
                    cueImage = Image.createImage("/cue.png");
                    cuesImage = Image.createImage("/cues.png");
                    cueStickImage = Image.createImage("/gm.png");
                    ballShadowImage = Image.createImage("/gs.png");
                    loadLocalizedImages(PoolTable.language, false);
                    bucketHeads = new int[64];
                    frameData = new short[24][51];
                    balls = new int[16][27];
                    ballsOff = new int[16];
                    return;

                case 3:
                    setupStage(true, true);
                    return;

                case 5:
                    if (matchType == 0 || gameType == 1) {

                        iconsImage = Image.createImage("/icons.png");
                    } else {
                        iconsImage = Image.createImage("/icons2.png");
                    }
                    iconsClip = ResourceLoader.loadBytes("/icons.bin", 12);
                    cueBallImage = Image.createImage("/cueball.png");
                    if (gameMode == 4) {
                        setupBottles();
                    }
                    return;

                case 6: {
                    byte[] palettes = ResourceLoader.loadBytes("/shadpals.bin", 48);
                    byte[] shadowData = ResourceLoader.loadBytes("/shadow.png", 288);
                    // selectedTable values 0-3 map to the same colorIndex. Any other value,
                    // including the initial -1, keeps the previous colorIndex.
                    switch (selectedTable) {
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
                    shadowClip = ResourceLoader.loadBytes("/shadow.bin", 100);
                    return;
                }

                case 7:
                    historyBuffer = new int[300];
                    return;

                case 8:
                    System.gc();
                    return;

                case 4:
                    spinJumpImage = Image.createImage("/spinjump.png");
                    spinJumpClip = ResourceLoader.loadBytes("/spinjump.bin", 12);

                    panelImage = Image.createImage("/rip.png");
                    loadLocalizedImages(PoolTable.language, true);
                    boardImage = Image.createImage("/mys.png");
                    nineBallsImage = Image.createImage("/9balls.png");
                    cameraImage = Image.createImage("/cam.png");
                    return;
            }
        } catch (Exception exception) {
            loadFailed = 1;
            return;
        }
    }

    /**
     * Loads the label images for languages 0-4 by file suffix. The loadHud flag picks the HUD image
     * and its 12-byte clip table instead of the four shot labels. Any other language leaves
     * binSize at 0, so nothing is loaded and the fields keep their previous values.
     */
    private static void loadLocalizedImages(int lang, boolean loadHud) {
        int binSize = 0;
        String suffix = "_en";
        switch (lang) {
            case 0:
                suffix = "_en";
                binSize = 12;
                break;

            case 1:
                suffix = "_fr";
                binSize = 12;
                break;

            case 2:
                suffix = "_de";
                binSize = 12;
                break;

            case 3:
                suffix = "_it";
                binSize = 12;
                break;

            case 4:
                suffix = "_es";
                binSize = 12;
                break;
        }

        try {
            if (binSize != 0) {
                if (!loadHud) {
                    spinImage = Image.createImage("/spin" + suffix + ".png");
                    powerImage = Image.createImage("/power" + suffix + ".png");
                    swerveImage = Image.createImage("/swerve" + suffix + ".png");
                    jumpImage = Image.createImage("/jump" + suffix + ".png");
                } else {
                    hudImage = Image.createImage("/hud" + suffix + ".png");
                    hudClip = ResourceLoader.loadBytes("/hud" + suffix + ".bin", binSize);
                }
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The in-game controller, called by updateGame once a tick before the physics. It reads the
     * keys for the current screen (currentScreen) and moves the game on; a page opened over the
     * game keeps its cursor in menuSelection. menuCursor latches the screen of the last tick and
     * menuTimer counts the ticks spent on it.
     */
    private static void updateState() {
        if (aiParams[7] == 0) {
            System.arraycopy(defaultAiParams, 0, aiParams, 0, 9);
        }
        boolean entry = currentScreen != menuCursor;
        if (entry) {
            menuCursor = currentScreen;
            menuTimer = 0;
        } else {
            menuTimer++;
        }
        int keys = keyState;
        // Fire or the left soft key confirms a page; the right soft key goes back.
        boolean ok = (keys & 80) != 0;
        boolean back = (keys & 32) != 0;
        boolean cpu = gameMode == 0 && currentPlayer == 1;
        boolean challenge = gameType == 1 || (gameType == 2 && gameMode == 4);
        switch (currentScreen) {
            case 0:
                dispatchTurn();
                break;
            case 1:
            case 26:
                if (ok || (currentScreen == 1 && menuTimer >= 20)) {
                    lastPlayer = currentPlayer;
                    showScreen(0);
                }
                break;
            case 11:
                if (entry) {
                    if (cpu && bankShot) {
                        placeCueBall();
                    }
                    restoreCue();
                    if (cpu) {
                        turnResult = 0;
                        showScreen(7);
                    }
                    break;
                }
                if (pauseFrames > 0) {
                    pauseFrames--;
                    break;
                }
                int dx = (keys & 1) != 0 ? -4 : (keys & 2) != 0 ? 4 : 0;
                int dy = (keys & 4) != 0 ? 4 : (keys & 8) != 0 ? -4 : 0;
                if ((dx != 0 || dy != 0) && moveCueBall(balls[0][0] + (dx << 16), balls[0][1] + (dy << 16))) {
                    writeCueFrame();
                }
                if ((keys & 64) != 0) {
                    cameraMode = cameraMode != 0 ? 0 : actionFlag > 0 ? actionFlag : 1;
                    keyState = 0;
                } else if ((keys & 16) != 0) {
                    turnResult = 0;
                    cameraFollow = false;
                    keyState = 0;
                    showScreen(3);
                }
                break;
            case 3:
                updateAim();
                if ((keys & 64) != 0) {
                    actionFlag = (actionFlag + 1) % 3;
                    keyState = 0;
                } else if ((keys & 4) != 0) {
                    keyState = 0;
                    if (challenge) {
                        loadLevel();
                        bestPocket = -1;
                        computePath(aimAngle, power * 12);
                    } else {
                        chooseShot(defaultAiParams);
                        if (ballAimed < 0) {
                            break;
                        }
                        computePath(bestAngle, 600);
                    }
                    cameraMode = 0;
                    showScreen(33);
                } else if ((keys & 16) != 0) {
                    keyState = 0;
                    showScreen(4);
                } else if (back) {
                    openPause();
                }
                break;
            case 33:
                if ((keys & 16) != 0 || back) {
                    if ((keys & 16) != 0 && !challenge) {
                        aimAngle = bestAngle & 4095;
                    }
                    keyState = 0;
                    showScreen(3);
                }
                break;
            case 4:
                // Pushing past the top edge asks for a jump and past a side for a swerve; the
                // opposite key takes it back first.
                if ((keys & 4) != 0) {
                    if (spinX < 12) {
                        spinX++;
                    } else if (swerveFlag == 0) {
                        jumpFlag = 64;
                    }
                } else if ((keys & 8) != 0) {
                    if (jumpFlag != 0) {
                        jumpFlag = 0;
                    } else if (spinX > -12) {
                        spinX--;
                    }
                } else if ((keys & 3) != 0) {
                    int dir = (keys & 1) != 0 ? -1 : 1;
                    if (swerveFlag * dir > 0) {
                        swerveFlag = 0;
                    } else if (swerveFlag == 0) {
                        if (spinY * dir < 12) {
                            spinY += dir;
                        } else if (jumpFlag == 0) {
                            swerveFlag = -128 * dir;
                        }
                    }
                } else if ((keys & 16) != 0) {
                    keyState = 0;
                    showScreen(5);
                } else if (back) {
                    keyState = 0;
                    showScreen(3);
                }
                break;
            case 5:
                if ((keys & 8) != 0) {
                    power = power < 60 ? power + 2 : 62;
                } else if ((keys & 4) != 0) {
                    power = power > 4 ? power - 2 : 2;
                } else if ((keys & 16) != 0) {
                    keyState = 0;
                    showScreen(gameMode == 4 ? 38 : 10);
                } else if (back) {
                    keyState = 0;
                    showScreen(4);
                }
                break;
            case 7:
            case 38:
                if (entry) {
                    if (currentScreen == 7) {
                        chooseShot(aiParams);
                        aimAngle = bestAngle & 4095;
                        if (targetGroup == 255) {
                            calledPocket = bestPocket;
                            pocketCalled = true;
                        }
                        spinX = spinY = swerveFlag = jumpFlag = 0;
                        int c = 65536 - bestRating;
                        c = c < 16384 ? 16384 : c > 65536 ? 65536 : c;
                        int newPower = 3 * ResourceLoader.squareRoot(bestDistSq) / 128
                                + (((3 * ResourceLoader.squareRoot(bestDist) / 128 + 2) * 3 / 2) << 16) / c
                                + 2 + aiParams[4];
                        if (breakShot) {
                            newPower = 62;
                        }
                        power = newPower < 6 ? 6 : newPower > 62 ? 62 : newPower;
                    }
                    cameraMode = actionFlag != 0 ? actionFlag : 1;
                    placeOpponent(1, balls[0][0] >> 16, balls[0][1] >> 16, aimAngle);
                }
                if (back) {
                    openPause();
                } else if (menuTimer >= (currentScreen == 7 ? (aiParams[8] > 5 ? aiParams[8] : 5) : 3)) {
                    showScreen(currentScreen + 1);
                }
                break;
            case 8:
            case 39:
                updatePlayerAnimation();
                if (back) {
                    openPause();
                } else if (cueSpeed < 0 || menuTimer > 40) {
                    showScreen(currentScreen == 8 ? 10 : 40);
                }
                break;
            case 10:
            case 40:
                if (currentScreen == 40 || cpu) {
                    if (entry) {
                        selectShotAnimation(2);
                    }
                    updatePlayerAnimation();
                    if (cueSpeed < 0 || menuTimer > 40) {
                        strike(currentScreen == 40 ? 43 : 42);
                    }
                } else if (menuTimer < 4) {
                    cueOffset = (menuTimer + 1) * (2 + power / 4);
                } else if (menuTimer == 4) {
                    cueOffset = -6;
                } else {
                    strike(42);
                }
                break;
            case 42:
            case 43:
                if (phase == 24) {
                    phase = 25;
                    cueDelay = 0;
                    showScreen(12);
                }
                break;
            case 12:
                if (back) {
                    openPause();
                }
                break;
            case 16:
                if ((keys & 12) != 0) {
                    menuSelection = (menuSelection + ((keys & 4) != 0 ? menuItemCount - 1 : 1)) % menuItemCount;
                    keyState = 0;
                } else if (ok) {
                    keyState = 0;
                    SoundManager.play(2, false);
                    switch (menuItems[menuSelection]) {
                        case 0:
                            if (menuVariant == 0) {
                                showScreen(resumeScreen);
                            } else {
                                leaveGame();
                            }
                            break;
                        case 2:
                        case 7:
                            startRound(false);
                            break;
                        case 6:
                            PoolTable.play();
                            break;
                        case 3:
                            showScreen(19);
                            break;
                        case 4:
                            currentFrame = (currentFrame + 1) % 24;
                            recordPos = 0;
                            replayRepeat = 0;
                            showScreen(32);
                            break;
                        case 30:
                            // A missed shot is one that scored no visit.
                            for (int k = 0; k < 2; k++) playerStats[4 + k] = playerStats[k] - playerStats[2 + k];
                            showScreen(25);
                            break;
                        default:
                            leaveGame();
                    }
                } else if (back && menuVariant == 0) {
                    keyState = 0;
                    showScreen(resumeScreen);
                }
                break;
            case 19:
            case 21:
            case 25:
                if (currentScreen == 25 && (keys & 3) != 0) {
                    currentPlayer ^= 1;
                    keyState = 0;
                    showScreen(25);
                } else if (ok || back) {
                    keyState = 0;
                    buildMenu();
                    showScreen(16);
                }
                break;
            case 32:
                if ((keys & 64) != 0) {
                    cameraMode = cameraMode == 0 ? 7 : cameraMode == 7 ? 8 : 0;
                    keyState = 0;
                } else if ((keys & 16) != 0 || back) {
                    keyState = 0;
                    currentFrame = (currentFrame + 23) % 24;
                    buildMenu();
                    showScreen(16);
                }
                break;
            case 22:
                if (--pauseFrames <= 0) {
                    endChallenge();
                }
                break;
            case 23:
            case 41:
                if (--idleTimer <= 0) {
                    endChallenge();
                }
                break;
            case 51:
                if (ok) {
                    keyState = 0;
                    if (menuVariant == 0) {
                        if (gameMode != 4 && bankShot) {
                            currentPlayer = (random.nextInt() >> 5) & 1;
                            lastPlayer = currentPlayer;
                            showScreen(26);
                        } else {
                            showScreen(0);
                        }
                    } else {
                        if (menuVariant == 2) {
                            awardAchievement();
                        }
                        buildMenu();
                        showScreen(16);
                    }
                }
                break;
            case 27:
            case 28:
            case 29:
            case 30:
                int itemCount = currentScreen == 28 ? 3 : 2;
                if ((keys & 12) != 0) {
                    menuSelection = (menuSelection + ((keys & 4) != 0 ? itemCount - 1 : 1)) % itemCount;
                    keyState = 0;
                    break;
                }
                if (!ok) {
                    break;
                }
                keyState = 0;
                int next = 0;
                if (currentScreen == 27) {
                    int group = menuSelection & 1;
                    for (int l = 0; l < ballsOffCount; l++) {
                        if (ballsOff[l] < 2) playerStats[6 + currentPlayer] -= 1;
                        if (ballsOff[l] == group) playerStats[6 + currentPlayer] += 1;
                    }
                    playerGroups[currentPlayer] = group;
                    playerGroups[currentPlayer ^ 1] = group ^ 1;
                } else if (currentScreen == 28) {
                    if (menuSelection != 2) {
                        setupStage(false, false);
                        turnResult = 4;
                    }
                    if (menuSelection == 1) {
                        next = 6;
                    }
                } else if (currentScreen == 29) {
                    inHand = menuSelection == 0 ? 1 : 0;
                } else if (menuSelection == 1) {
                    next = 6;
                }
                if (next == 6) {
                    lastPlayer = currentPlayer;
                    currentPlayer ^= 1;
                    pauseFrames = 25;
                }
                showScreen(next);
                break;
            case 44:
                if (ok || menuTimer >= 30) {
                    keyState = 0;
                    if (calledPocket < 0) {
                        calledPocket = 0;
                    }
                    pocketCalled = true;
                    showScreen(45);
                }
                break;
            case 45:
                if ((keys & 3) != 0) {
                    calledPocket = (calledPocket + ((keys & 1) != 0 ? pocketCount - 1 : 1)) % pocketCount;
                    keyState = 0;
                } else if ((keys & 16) != 0) {
                    keyState = 0;
                    showScreen(3);
                }
                break;
            case 48:
            case 49:
                if (ok || menuTimer >= 30) {
                    keyState = 0;
                    if (menuVariant != 0) {
                        pauseFrames = 1;
                        showScreen(15);
                    } else {
                        showScreen(0);
                    }
                }
                break;
            case 37:
            case 35:
            case 20:
            case 36:
            case 24:
            case 52:
            case 17:
                if (ok || (currentScreen != 35 && currentScreen != 20 && currentScreen != 36 && menuTimer >= (currentScreen == 37 ? 20 : 30))) {
                    keyState = 0;
                    if (currentScreen == 17) {
                        buildMenu();
                        showScreen(16);
                    } else {
                        showScreen(0);
                    }
                }
                break;
        }
    }

    // Screen 0: resets the per-shot settings and decides who shoots and how.
    private static void dispatchTurn() {
        spinX = spinY = swerveFlag = jumpFlag = 0;
        cueOffset = 0;
        snapDirection = 0;
        if (power < 2 || power > 62) {
            power = 31;
        }
        if (matchType == 2) {
            targetGroup = lowestBall;
        } else if (playerGroups[currentPlayer] < 0) {
            targetGroup = -1;
        } else {
            targetGroup = 255;
            for (int i = 1; i < 16; i++) {
                if (balls[i][21] == 1 && balls[i][17] == playerGroups[currentPlayer]) {
                    targetGroup = playerGroups[currentPlayer];
                    break;
                }
            }
        }
        if (gameType == 1 || (gameType == 2 && gameMode == 4)) {
            cameraFollow = false;
            showScreen(3);
            return;
        }
        if (gameMode == 1 && currentPlayer != lastPlayer) {
            showScreen(1);
            return;
        }
        int code = turnResult;
        turnResult = 0;
        if (bankShot || code == 4 || (matchType != 0 && code >= 1 && code <= 3) || (matchType == 2 && code == 5)) {
            cameraMode = 0;
            showScreen(11);
        } else if (gameMode == 0 && currentPlayer == 1) {
            showScreen(7);
        } else {
            cameraFollow = false;
            // On the 8-ball the player calls its pocket first.
            showScreen(matchType < 2 && targetGroup == 255 ? 44 : 3);
        }
    }

    // Puts a pocketed cue ball back on the table at rest.
    private static void restoreCue() {
        balls[0][21] = 1;
        balls[0][2] = 0;
        balls[0][3] = balls[0][4] = balls[0][5] = 0;
        balls[0][22] = 0;
        if (isPointBlocked(0, balls[0][0], balls[0][1]) != 0) {
            respotCueBall();
        } else {
            writeCueFrame();
        }
    }

    private static void writeCueFrame() {
        for (int i = 0; i < 3; i++) {
            frameData[currentFrame][i] = (short) (balls[0][i] + 32768 >> 16);
        }
        frameData[currentFrame][48] = 0;
    }

    // Fires the cue ball and shows the strike screen; updateGame records the first frames there.
    private static void strike(int next) {
        if (shotPhase == 0) {
            shotPhase = 1;
        }
        playerStats[currentPlayer]++;
        cueOffset = 0;
        ballsOffCount = 0;
        firstHit = -1;
        for (int i = 0; i < 16; i++) {
            balls[i][24] = 0;
        }
        recordPos = 0;
        replayRepeat = 0;
        watchSwitchFrame = -1;
        setupBall(-aimAngle & 4095, cueType, true);
        followBall = jumpStarted;
        jumpStarted = false;
        if (currentFrame != 23) {
            System.arraycopy(frameData[currentFrame], 0, frameData[23], 0, 51);
        }
        frameData[23][48] = 0;
        currentFrame = 23;
        frameIndex = -1;
        anyMoving = 1;
        SoundManager.play(0, false);
        phase = 24;
        showScreen(next);
    }

    private static void openPause() {
        keyState = 0;
        resumeScreen = currentScreen;
        buildMenu();
        showScreen(16);
    }

    // Leaves the game through level 3, which frees the game and loads the menus again.
    private static void leaveGame() {
        menuSet = 1;
        loadArg = -1;
        nextMode = 4;
        setScreen(3);
    }

    private static void endChallenge() {
        if (shotPhase != 2) {
            shotPhase = 2;
            if (gameType == 2 && gameMode == 4) {
                attemptCounts[PoolTable.venue][PoolTable.stage]++;
            }
        }
        if (gameType == 2) {
            showScreen(51);
        } else {
            buildMenu();
            showScreen(16);
        }
    }
}
