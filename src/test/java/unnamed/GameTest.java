/*
 * Plays games through the Play helper, pressing keys between single game ticks, and checks turns,
 * fouls, the computer's shot choice, practice scratches and the pause menu. autoplay records each
 * change of screen and player, so tests can search that list for transitions. Other tests set up
 * positions by writing PoolCanvas statics through reflection. Each test begins with Play.start,
 * which leaves any running game and starts a new match. The tests therefore share one emulator,
 * but not a game.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Games played with the keys from PoolTable.startMatch through updateGame and paint. */
class GameTest {
    /**
     * These are key codes as the canvas receives them. RIGHT_SOFT opens the pause menu in the
     * tests below.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT_SOFT = -7;

    /** Plays for n ticks, pressing fire on every page that waits for the player; returns "screen/player" per change. */
    static List<String> autoplay(int n) throws Exception {
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            int k = PoolCanvas.currentScreen;
            String s = k + "/" + Play.get("currentPlayer");
            // Only changes are kept, so for ticks seen as 3/0, 3/0, 12/0 the list is [3/0, 12/0].
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(s)) seen.add(s);
            // In game mode 0 player 1 is played by the game itself, so its aiming and ball-in-hand
            // screens are left to tick on their own.
            boolean human = !(Play.get("gameMode") == 0 && Play.get("currentPlayer") == 1);
            // Pages 26, 1 and 27 to 30 get fire whoever plays. Screen 11 is pressed only once
            // pauseFrames has run down to 0.
            if (k == 26 || k == 1 || (human && (k == 3 || k == 4 || k == 5 || k == 44 || k == 45 || (k == 11 && Play.get("pauseFrames") == 0)))
                    || k == 27 || k == 28 || k == 29 || k == 30) {
                Play.key(FIRE);
            } else {
                Play.tick();
            }
        }
        return seen;
    }

    @Test
    void againstTheComputerBothShootAndAFoulGivesBallInHand() throws Exception {
        // The arguments are gameType, gameMode, rules, state and stage, in Play.start's order.
        Play.start(0, 0, 1, 99, 0);
        List<String> seen = autoplay(1500);
        assertTrue(seen.contains("42/0") && seen.contains("42/1"), seen.toString());
        boolean inHandAfterFoul = false;
        // A foul shows as screen 13 followed two entries later by 11, as in 13/0, 1/1, 11/1, which
        // matches the order of pages the in-off test in PagesTest waits through.
        for (int i = 2; i < seen.size(); i++) {
            inHandAfterFoul |= seen.get(i - 2).startsWith("13/") && seen.get(i).startsWith("11/");
        }
        assertTrue(inHandAfterFoul, seen.toString());
    }

    @Test
    void computerBreakBlockedOnTheStraightLineKeepsTheCushionShot() throws Exception {
        Play.start(0, 0, 0, 99, 0);
        int[][] balls = (int[][]) Play.field("balls");
        // Ball positions are 16.16 fixed point, so -42 << 16 puts the cue ball at x = -42.
        balls[0][0] = -42 << 16;              // left of ball 4 (-13, 100); ball 2 stands on the line to it
        balls[0][1] = -100 << 16;
        Play.set("flipped", 1);
        // chooseShot is private and static, so it is made accessible and invoked with a null
        // receiver.
        java.lang.reflect.Method choose = PoolCanvas.class.getDeclaredMethod("chooseShot", int[].class);
        choose.setAccessible(true);
        assertEquals(4, choose.invoke(null, Play.field("aiParams")));
        assertEquals(65536, Play.get("bestRating"), "the cushion shot's rating");
    }

    @Test
    void twoPlayersTakeTurns() throws Exception {
        Play.start(0, 1, 0, 99, 0);
        List<String> seen = autoplay(600);
        assertTrue(seen.contains("42/0") && seen.contains("42/1"), seen.toString());
        assertTrue(seen.stream().anyMatch(s -> s.startsWith("1/")), "the turn page shows " + seen);
    }

    @Test
    void practiceScratchPutsTheCueBallBackInHand() throws Exception {
        Play.start(0, 3, 0, 99, 0);
        assertEquals(11, PoolCanvas.currentScreen);
        Play.key(FIRE);
        assertEquals(3, PoolCanvas.currentScreen);
        // the near right cushion's line passes above the balls at mid-screen: its top is not drawn over them
        assertFalse(((boolean[]) Play.field("cushionDrawn"))[1]);
        // Taking a full turn as 4096 units, three presses giving 1536 is three eighths of it.
        for (int i = 0; i < 3; i++) Play.key('1');   // three eighths of a turn: at the near left corner pocket
        assertEquals(1536, Play.get("aimAngle"));
        // Three fires take the shot from aiming to the strike, as PagesTest.strike does.
        Play.key(FIRE);
        Play.key(FIRE);
        Play.key(FIRE);
        // The test waits up to 10 ticks for the shot screen 12, then up to 300 for the shot to
        // finish.
        Play.until(() -> PoolCanvas.currentScreen == 12, 10);
        Play.until(() -> PoolCanvas.currentScreen != 12, 300);
        int[][] balls = (int[][]) Play.field("balls");
        assertEquals(11, PoolCanvas.currentScreen);
        // Slot 21 is 1 again, so the cue ball is back on the table. PagesTest.endShot clears this
        // slot for potted balls.
        assertEquals(1, balls[0][21]);
        // The lambda cannot throw Play.get's checked exception, so it is wrapped.
        Play.until(() -> {
            try { return Play.get("pauseFrames") == 0; } catch (Exception e) { throw new RuntimeException(e); }
        }, 30);
        int x = balls[0][0];
        Play.key(LEFT);
        // One LEFT press moves the ball in hand 4 units, which is 4 << 16 in fixed point.
        assertEquals(x - (4 << 16), balls[0][0]);
    }

    @Test
    void pauseMenuResumesAndQuitsToTheMainMenu() throws Exception {
        Play.start(0, 3, 0, 99, 0);
        Play.key(FIRE);
        assertEquals(3, PoolCanvas.currentScreen);
        Play.key(RIGHT_SOFT);
        assertEquals(16, PoolCanvas.currentScreen);
        Play.key(FIRE);                       // item 0: resume
        assertEquals(3, PoolCanvas.currentScreen);
        Play.key(RIGHT_SOFT);
        Play.key(UP);                         // the cursor wraps to the last item: quit
        Play.key(FIRE);
        // Play stopped the game thread, so after quitting to level 3 it is restarted here to carry
        // the loading on to the menu at level 4.
        assertEquals(3, PoolCanvas.level);
        Play.canvas.startThread();
        Play.emu.waitUntil(() -> PoolCanvas.level == 4, 10000);
    }
}
