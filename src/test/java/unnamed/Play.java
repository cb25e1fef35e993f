/*
 * Keeps one emulator and canvas for every test in the package and breaks the game loop into steps
 * the test drives itself. start resets the match settings and begins a match. load hands control
 * to the game thread until level 6, then stops that thread. tick, key and until then advance the
 * game one updateGame and paint at a time. field, get, set and call reach PoolCanvas's static
 * members through reflection.
 */
package unnamed;

import com.iplay._3dpool3.Emu;
import com.iplay._3dpool3.Pool3;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts a game the way the menu does (PoolTable.startMatch), lets the game thread
 * load it, then stops that thread and runs the level 6 tick (updateGame and a paint) on the test
 * thread, so a test can press keys between ticks.
 */
final class Play {
    static Emu emu;
    static PoolCanvas canvas;
    static Image image;
    private static Method updateGame;

    static void start(int gameType, int gameMode, int rules, int state, int stage) throws Exception {
        // Only the first call boots the emulator and looks up updateGame. Later calls reuse them.
        if (emu == null) {
            emu = Emu.start(Pool3.class);
            canvas = (PoolCanvas) emu.current();
            updateGame = PoolCanvas.class.getDeclaredMethod("updateGame");
            updateGame.setAccessible(true);
            image = Image.createImage(240, 320);
        }
        // A game left at level 6 by an earlier test is quit first, so the restarted thread can
        // return to the menu.
        if (PoolCanvas.level == 6) {
            Method leave = PoolCanvas.class.getDeclaredMethod("leaveGame");
            leave.setAccessible(true);
            leave.invoke(null);
        }
        if (PoolCanvas.gameThread == null) {
            canvas.startThread();
        }
        // Level 4 must be reached before the settings below are written, or the menu tick could
        // overwrite them.
        emu.waitUntil(() -> PoolCanvas.level == 4, 10000);
        PoolTable.gameType = gameType;
        PoolTable.gameMode = gameMode;
        PoolTable.matchType = rules;
        PoolTable.state = state;
        PoolTable.venue = 0;
        PoolTable.stage = stage;
        PoolCanvas.selectedTable = 0;
        PoolCanvas.power = 31;
        PoolCanvas.shotPhase = 0;
        PoolCanvas.isWaiting = false;
        // The seeded Random(7) makes shots and the computer's choices repeat from run to run.
        PoolCanvas.random = new java.util.Random(7);
        PoolTable.startMatch();
        load();
    }

    /** Lets the game thread run the loading (level 5) to level 6, then ticks on the test thread. */
    static void load() throws Exception {
        if (PoolCanvas.gameThread == null) {
            canvas.startThread();
        }
        // On a timeout, the level, countdown and loadFailed are reported to show where the loading
        // stalled.
        try { emu.waitUntil(() -> PoolCanvas.level == 6, 10000); } catch (AssertionError e) { throw new AssertionError("level " + PoolCanvas.level + " countdown " + PoolCanvas.countdown + " frameCount2 " + PoolCanvas.loadFailed); }
        PoolCanvas.stopThread();
        // The pause lets the stopped thread's last tick end before the test thread runs its own.
        Thread.sleep(300);
        tick();
    }

    static void tick() throws Exception {
        updateGame.invoke(null);
        canvas.paint(image.getGraphics());
    }

    static void key(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        // The key is down during exactly one tick and is released afterwards.
        tick();
        canvas.keyReleased(keyCode);
    }

    /** A field of the canvas, private ones included. */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field f = PoolCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int get(String name) throws Exception {
        Object v = field(name);
        // A boolean reads as 1 or 0 and any Number through intValue; any other type throws
        // ClassCastException.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(String name, Object value) throws Exception {
        java.lang.reflect.Field f = PoolCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // The value must box to the field's type, for example an Integer for an int field, as in
        // set("flipped", 1).
        f.set(null, value);
    }

    /** Calls a private method of the canvas that takes one int. */
    static void call(String name, int arg) throws Exception {
        Method m = PoolCanvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(null, arg);
    }

    interface Cond { boolean ok(); }

    /** Ticks until the condition holds; fails after max ticks. */
    static void until(Cond c, int max) throws Exception {
        // The condition is checked before every tick, so it fails after max ticks have run without
        // it holding. With max 0 it fails at once unless the condition already holds.
        for (int i = 0; !c.ok(); i++) {
            if (i == max) throw new AssertionError("screen " + PoolCanvas.currentScreen + " after " + max + " ticks");
            tick();
        }
    }
}
