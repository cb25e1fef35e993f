/*
 * Reaches the game's rule pages after single shots and checks what they set. endShot fakes the end
 * of a shot: it writes the potted balls, the first ball hit and a stopped table into PoolCanvas,
 * then ticks once from screen 12, so the rule pages run without a real physics run. strike and
 * shoot play the shot for real instead. Career tests preset and read the static attemptCounts and
 * achievementFlags. These are statics on the canvas that Play keeps for all tests, so their values
 * carry over between tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The game's own pages: group choice, push-out, trick shots, career, replay. */
class PagesTest {
    /**
     * These are key codes as the canvas receives them. RIGHT_SOFT opens the pause menu.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT_SOFT = -7;

    /** From the break page to aiming, with the cue ball in hand first. */
    static void toAiming() throws Exception {
        // Waits up to 5 ticks for the break page, fires to take the ball in hand, ticks twice
        // without a key, then fires again to place it.
        Play.until(() -> PoolCanvas.currentScreen == 26, 5);
        Play.key(FIRE);
        Play.tick();
        Play.tick();
        Play.key(FIRE);
        assertEquals(3, PoolCanvas.currentScreen);
    }

    /** Ends the current shot as if the balls had stopped after the given first ball hit and pots. */
    static void endShot(int firstBall, int... potted) throws Exception {
        int[][] balls = (int[][]) Play.field("balls");
        int[] events = (int[]) Play.field("ballsOff");
        // Each potted ball is taken off the table by setting slot 21 to 0. Its type in slot 17 is
        // queued in ballsOff in the order given.
        for (int i = 0; i < potted.length; i++) {
            balls[potted[i]][21] = 0;
            events[i] = balls[potted[i]][17];
        }
        Play.set("ballsOffCount", potted.length);
        Play.set("firstHit", firstBall);
        // With nothing moving and screen 12 shown, the next tick treats the shot as finished.
        Play.set("anyMoving", 0);
        Play.call("showScreen", 12);
        // frameIndex is set one past currentFrame and wraps at 24, so currentFrame 23 gives 0.
        Play.set("frameIndex", (Play.get("currentFrame") + 1) % 24);
        Play.tick();
    }

    static int ballOfType(int type) throws Exception {
        int[][] balls = (int[][]) Play.field("balls");
        // Balls 1 to 15 are searched in order and the cue ball 0 is never returned. The first ball
        // still on the table whose slot 17 matches the type wins.
        for (int i = 1; i < 16; i++) if (balls[i][17] == type && balls[i][21] == 1) return i;
        throw new AssertionError("no ball of type " + type);
    }

    @Test
    void usEightBallPlayerChoosesTheGroupAfterPottingBoth() throws Exception {
        Play.start(0, 1, 1, 99, 0);
        toAiming();
        // bankShot false means the shot is not taken as the break.
        Play.set("bankShot", false);
        int solid = ballOfType(0);
        // Pots one ball of each type with the solid hit first, which leads to the group choice
        // page 27.
        endShot(solid, solid, ballOfType(1));
        assertEquals(27, PoolCanvas.currentScreen);
        // DOWN picks the second option, so the shooter gets group 1 and the opponent group 0.
        Play.key(DOWN);
        Play.key(FIRE);
        int[] groups = (int[]) Play.field("playerGroups");
        int cp = Play.get("currentPlayer");
        assertEquals(1, groups[cp]);
        assertEquals(0, groups[cp ^ 1]);
        assertEquals(0, PoolCanvas.currentScreen);
    }

    @Test
    void nineBallPushOutThenTheOpponentPassesBack() throws Exception {
        Play.start(0, 1, 2, 99, 0);
        toAiming();
        int shooter = Play.get("currentPlayer");
        endShot(1, ballOfType(Play.get("lowestBall") + 1));
        assertEquals(29, PoolCanvas.currentScreen);
        Play.key(FIRE);                       // push out
        // Taking the push-out leaves the cue ball in hand for it.
        assertEquals(1, Play.get("inHand"));
        endShot(-1);                          // the push-out touches nothing and is no foul
        assertEquals(30, PoolCanvas.currentScreen);
        assertEquals(shooter ^ 1, Play.get("currentPlayer"));
        Play.key(DOWN);                       // pass it back
        Play.key(FIRE);
        // Passing back returns the turn to the player who pushed out, on screen 6.
        assertEquals(6, PoolCanvas.currentScreen);
        assertEquals(shooter, Play.get("currentPlayer"));
    }

    /** Strikes the shot set up on screen 3. */
    static void strike() throws Exception {
        Play.key(FIRE);
        Play.key(FIRE);
        Play.key(FIRE);
        // Waits up to 40 ticks for the shot screen 12.
        Play.until(() -> PoolCanvas.currentScreen == 12, 40);
    }

    /** Plays the shot set up on screen 3 to its result page. */
    static void shoot() throws Exception {
        strike();
        // Waits up to 600 ticks for the balls to settle and the result page to show.
        Play.until(() -> PoolCanvas.currentScreen != 12, 600);
    }

    @Test
    void statisticsCountEachPlayersShotsAndMisses() throws Exception {
        Play.start(0, 1, 0, 99, 0);
        toAiming();
        int a = Play.get("currentPlayer");
        strike();
        endShot(ballOfType(0), ballOfType(0));        // a pot: a visit
        Play.until(() -> PoolCanvas.currentScreen == 3, 5);
        strike();
        endShot(ballOfType(0));                       // nothing potted: the turn passes
        Play.until(() -> PoolCanvas.currentScreen == 1, 5);
        Play.key(FIRE);
        Play.until(() -> PoolCanvas.currentScreen == 3, 5);
        strike();
        endShot(ballOfType(1));
        Play.key('#');
        Play.key('9');
        Play.key('9');                        // the frame ends
        Play.until(() -> PoolCanvas.currentScreen == 16, 60);
        Play.key(DOWN);
        Play.key(FIRE);                       // Statistics
        assertEquals(25, PoolCanvas.currentScreen);
        int[] d = PoolTable.levelData;
        // Each side's page is checked. Player a has 2 shots, 1 scoring visit and 1 miss; the other
        // player has 1 shot, 0 visits and 1 miss.
        for (int side = 0; side < 2; side++) {
            boolean first = Play.get("currentPlayer") == a;
            assertEquals(first ? 2 : 1, d[109], "shots played");
            assertEquals(first ? 1 : 0, d[110], "scoring visits");
            assertEquals(1, d[111], "missed shots");
            // -3 is LEFT, which turns to the other player's page.
            Play.key(-3);                     // the other player's page
        }
    }

    @Test
    void ukInOffGivesBallInHandOnTheBaulkLine() throws Exception {
        Play.start(0, 1, 0, 99, 0);
        toAiming();
        Play.set("bankShot", false);          // not the break
        strike();
        int[][] balls = (int[][]) Play.field("balls");
        // Positions are 16.16 fixed point, so this puts the cue ball at (-76, -24).
        balls[0][0] = -76 << 16;
        balls[0][1] = -24 << 16;              // the cue ball drops in a middle pocket
        endShot(ballOfType(0), 0);
        assertEquals(13, PoolCanvas.currentScreen);
        Play.until(() -> PoolCanvas.currentScreen == 1, 60);
        Play.key(FIRE);
        Play.until(() -> PoolCanvas.currentScreen == 11, 5);
        int x = balls[0][0] >> 16, y = balls[0][1] >> 16;
        // The cue ball must come back within 76 of the centre in x, and within 12 of y = -100.
        assertTrue(Math.abs(x) <= 76 && Math.abs(y + 100) <= 12, "cue ball at " + x + "," + y);
    }

    @Test
    void trickShotMadeWithTheDemonstratedShot() throws Exception {
        // Type 1 in mode 4 at stage 0 is a trick shot.
        Play.start(1, 4, 0, 0, 0);
        Play.until(() -> PoolCanvas.currentScreen == 35, 5);
        Play.key(FIRE);
        Play.until(() -> PoolCanvas.currentScreen == 3, 5);
        Play.key(UP);                         // the hint shows the stage's own shot
        assertEquals(33, PoolCanvas.currentScreen);
        assertTrue(Play.get("pathPointCount") > 0);
        Play.key(RIGHT_SOFT);
        List<Integer> screens = new ArrayList<>();
        Play.key(FIRE);
        Play.key(FIRE);
        Play.key(FIRE);
        // Records each screen the first time it appears, for up to 40 ticks, until the shot screen
        // 12 is reached.
        for (int i = 0; i < 40 && PoolCanvas.currentScreen != 12; i++) {
            if (!screens.contains(PoolCanvas.currentScreen)) screens.add(PoolCanvas.currentScreen);
            Play.tick();
        }
        assertEquals(List.of(38, 39, 40, 43), screens);   // the figure plays it
        Play.until(() -> PoolCanvas.currentScreen == 16, 900);
        assertEquals(2, PoolCanvas.menuVariant);
    }

    /** Aims half a turn away from the stage's balls and plays the shot to the end menu. */
    static void missTrick() throws Exception {
        Play.until(() -> PoolCanvas.currentScreen == 3, 5);
        Play.key('1');
        Play.key('1');
        shoot();
        Play.until(() -> PoolCanvas.currentScreen == 16, 100);   // a lost stage has no result speech
    }

    @Test
    void careerRetryStartsTheStageAgainAndCountsATry() throws Exception {
        Play.start(2, 4, 0, 0, 0);
        int before = PoolCanvas.attemptCounts[0][0];
        // Two failed rounds, each followed by a retry. The try count must grow by exactly one per
        // round.
        for (int t = 1; t <= 2; t++) {
            Play.until(() -> PoolCanvas.currentScreen == 51, 5);
            Play.key(FIRE);
            missTrick();
            assertEquals(before + t, PoolCanvas.attemptCounts[0][0]);
            Play.key(FIRE);                   // retry
            // A retry leaves level 6, so Play.load runs the loading on the game thread again
            // before ticking resumes.
            Play.load();
            assertEquals(0, PoolCanvas.shotPhase);
        }
        assertEquals(51, PoolCanvas.currentScreen);
        assertEquals(0, PoolCanvas.menuVariant);

        // A career frame against the computer at stage 1.
        Play.start(2, 0, 0, 99, 1);
        int tries = PoolCanvas.attemptCounts[0][1];
        Play.key('#');
        Play.key('9');
        Play.key('8');                        // the frame is lost
        Play.until(() -> PoolCanvas.currentScreen == 51, 60);
        Play.key(FIRE);
        Play.key(FIRE);                       // retry
        Play.load();
        assertEquals(tries + 1, PoolCanvas.attemptCounts[0][1]);

        Play.start(1, 4, 0, 0, 0);            // trick shots: the briefing again
        Play.until(() -> PoolCanvas.currentScreen == 35, 5);
        Play.key(FIRE);
        missTrick();
        Play.key(FIRE);
        Play.load();
        Play.until(() -> PoolCanvas.currentScreen == 35, 5);
    }

    @Test
    void careerFrameWonPaysItsPrizeAndOpensStages() throws Exception {
        // These preset progress values, together with two earlier tries on stage 1, make this
        // start the third try.
        byte[] flags = PoolCanvas.achievementFlags[0];
        flags[0] = 2;
        flags[2] = 2;
        flags[1] = 1;
        PoolCanvas.attemptCounts[0][1] = 2;
        Play.start(2, 0, 0, 99, 1);           // the third try: the briefing says so
        assertTrue(PoolTable.levelData[120] >= 7, "speech " + PoolTable.levelData[120]);
        // A Random whose nextInt is always -1 checks that the speech choice stays between 7 and 9
        // when the draw is negative.
        PoolCanvas.random = new java.util.Random() { public int nextInt() { return -1; } };
        Play.call("showScreen", 51);          // again, with a negative int drawn
        int speech = PoolTable.levelData[120];
        assertTrue(speech >= 7 && speech <= 9, "speech " + speech + " before a third try");
        int money = PoolCanvas.money;
        Play.key('#');
        Play.key('9');
        Play.key('9');                        // the frame is won
        Play.until(() -> PoolCanvas.currentScreen == 51, 60);
        Play.key(FIRE);
        assertEquals(16, PoolCanvas.currentScreen);
        // Winning adds prizeMoney[5] to money, moves stage 1's flag from 1 to 2, and sets stages
        // 3, 4, 5 and 7 to 1.
        assertEquals(money + PoolCanvas.prizeMoney[5], PoolCanvas.money);
        assertEquals(2, flags[1]);
        for (int s : new int[] {3, 4, 5, 7}) assertEquals(1, flags[s], "stage " + s);
    }

    @Test
    void replayShowsTheRecordedShotAgain() throws Exception {
        Play.start(0, 3, 0, 99, 0);
        Play.key(FIRE);
        // The array reference is taken once and its rows are read live while the shot plays.
        short[][] frames = (short[][]) Play.field("frameData");
        Play.key(FIRE);
        Play.key(FIRE);
        Play.key(FIRE);
        Play.until(() -> PoolCanvas.currentScreen == 12, 40);
        List<Integer> played = new ArrayList<>();
        while (PoolCanvas.currentScreen == 12) {
            // Element 1 of the current frame's row is recorded on every tick of the shot.
            played.add((int) frames[Play.get("currentFrame")][1]);
            Play.tick();
        }
        Play.until(() -> PoolCanvas.currentScreen == 3, 5);
        Play.key(RIGHT_SOFT);
        Play.key(DOWN);
        Play.key(DOWN);                       // pause menu of practice: resume, leave, replay, quit
        Play.key(FIRE);
        assertEquals(32, PoolCanvas.currentScreen);
        // The first 8 replayed frames must match the recorded values to within 1.
        for (int i = 0; i < 8; i++) {
            Play.tick();
            int y = frames[Play.get("currentFrame")][1];
            assertTrue(Math.abs(y - played.get(i)) <= 1, "frame " + i + ": " + y + " against " + played);
        }
    }
}
