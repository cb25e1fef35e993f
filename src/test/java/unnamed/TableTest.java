/*
 * Boots the game to the main menu and stops its canvas thread. It then drives the level 5 load
 * tick by tick from the test thread and records the first step that sets loadFailed. The tests
 * read and write PoolCanvas's private static fields and call its private methods through
 * reflection. roll zeroes every ball, places the cue ball alone and steps the physics until
 * nothing moves. All this state is static and shared, so each roll resets what it relies on rather
 * than trusting the test before it.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplay._3dpool3.Emu;
import com.iplay._3dpool3.Pool3;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Loads an 8-ball frame on the standard table as level 5 does, then rolls a lone ball with the canvas's physics. */
class TableTest {
    /**
     * Stays -1 when every load step ran without setting loadFailed.
     */
    static int failedStep = -1;
    static int levelAfterLoad;

    @BeforeAll
    static void loadFrame() throws Exception {
        Emu emu = Emu.start(Pool3.class);
        emu.waitUntil(() -> PoolCanvas.level == 4, 10000);
        // the ticks of level 5 run on this thread from here on
        PoolCanvas.stopThread();
        // The sleep lets a tick already under way end before the fields below are written.
        Thread.sleep(300);
        PoolTable.gameType = 0;
        PoolTable.gameMode = 0;
        PoolTable.matchType = 0;
        PoolTable.state = 99;
        PoolTable.language = 0;
        PoolCanvas.selectedTable = 0;
        PoolCanvas.syncFromState();
        PoolCanvas.nextMode = 6;
        PoolCanvas.setScreen(5);
        for (int tick = 0; tick < 16 && failedStep < 0; tick++) {
            // With countdown at 1, step is 0, and at -11 it is 12. It is read before updateFade
            // runs, so it names the step that call performs.
            int step = 1 - PoolCanvas.countdown;
            call("updateFade");
            if (PoolCanvas.loadFailed != 0) {
                failedStep = step;
            }
        }
        levelAfterLoad = PoolCanvas.level;
    }

    @AfterAll
    static void stop() {
        PoolCanvas.stopThread();
        SoundManager.stopAll();
    }

    @Test
    void loadingRunsStepsZeroToTwelveWithoutARetry() throws Exception {
        assertEquals(-1, failedStep, "step that set frameCount2");
        assertEquals(6, levelAfterLoad);
        assertEquals(6, ((Number) get("cushionCount")).intValue());
        assertEquals(6, ((Number) get("pocketCount")).intValue());
    }

    @Test
    void ballDrivenAtTheSideCushionComesBack() throws Exception {
        int[][] path = roll(0, -100, 1024, 20);     // angle 1024: straight along +x
        int maxX = -1000;
        int returned = 0;
        for (int[] p : path) {
            // Driven along +x, the ball must keep y at -100 and stay within x = ±94.
            assertTrue(p[0] <= 94 && p[0] >= -94 && p[1] == -100, Arrays.toString(p));
            maxX = Math.max(maxX, p[0]);
            // A frame counts as returned once the ball has reached x 93 or more and is back below
            // 60, more than 33 px off that cushion.
            if (maxX >= 93 && p[0] < 60) {
                returned++;
            }
        }
        assertTrue(returned > 0, "never came back from x " + maxX);
        // Index 21 is 1 while the ball is on the table, as roll sets it, and 0 once it is
        // pocketed.
        assertEquals(1, ((int[][]) get("balls"))[0][21]);
    }

    @Test
    void ballRolledAtTheCornerIsPocketed() throws Exception {
        // Angle 1536 moves equally in +x and -y, so from (0, -100) the ball travels 94 px each way
        // to (94, -194).
        roll(0, -100, 1536, 20);                      // towards the corner pocket (94, -194)
        int[] cue = ((int[][]) get("balls"))[0];
        assertEquals(0, cue[21]);
        assertEquals(94, cue[0] >> 16);
        assertEquals(-194, cue[1] >> 16);
        assertEquals(1, get("ballsOffCount"));
        // 254 is the value roll writes into balls[0][17], so the pocketed list records that entry.
        assertEquals(254, ((int[]) get("ballsOff"))[0]);
    }

    // the cue ball alone at (x, y) px, struck as strike() does; returns its centre per frame
    static int[][] roll(int x, int y, int angle, int power) throws Exception {
        // Positions are 16.16 fixed point: x << 16 stores whole pixels, and >> 16 below floors
        // them back, so -100 returns exactly.
        int[][] balls = (int[][]) get("balls");
        for (int[] b : balls) {
            Arrays.fill(b, 0);
        }
        balls[0][0] = x << 16;
        balls[0][1] = y << 16;
        balls[0][17] = 254;
        balls[0][21] = 1;
        PoolCanvas.power = power;
        for (String f : new String[] {"spinX", "spinY", "swerveFlag", "jumpFlag", "recordPos", "ballsOffCount"}) {
            set(f, 0);
        }
        set("followBall", false);
        set("firstHit", -1);
        set("frameIndex", -1);
        call("setupBall", angle, 0, true);
        set("anyMoving", 1);
        int[][] path = new int[300][];
        int n = 0;
        while ((Integer) get("anyMoving") != 0 && n < path.length) {
            call("stepPhysics");
            path[n++] = new int[] {balls[0][0] >> 16, balls[0][1] >> 16};
        }
        assertTrue(n < path.length, "still moving");
        return Arrays.copyOf(path, n);
    }

    static Object get(String name) throws Exception {
        // A null receiver works because every field reached here is static, and setAccessible
        // opens private ones.
        return field(name).get(null);
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    static Field field(String name) throws Exception {
        Field f = PoolCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void call(String name, Object... args) throws Exception {
        // This calls the first declared method with that name and argument count, without
        // comparing parameter types. invoke unboxes Integer and Boolean arguments.
        for (Method m : PoolCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(null, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
