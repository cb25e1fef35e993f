/*
 * Runs the whole game in an emulator and presses keys as a player would, then checks
 * SoundManager's players. Nothing may play with sound off, and a player starts once sound is on.
 * Hiding the canvas stops every player, and showing it again closes the old ones and loads a fresh
 * array. The test steers only by polling static fields of PoolCanvas and PoolTable, so it depends
 * on the menu order and on the game thread updating them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iplay._3dpool3.Emu;
import com.iplay._3dpool3.Pool3;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class SoundTest {
    static final int FIRE = -5, DOWN = -2, BACK = -7;
    Emu emu;

    // a key held over one game tick (100 ms), as a thumb does
    void key(int k) throws Exception {
        emu.display.keyPressed(k);
        // 130 ms outlasts one tick, so at least one tick sees the key down, and the 60 ms after
        // release lets a tick see it up, so two calls count as two presses.
        Thread.sleep(130);
        emu.display.keyReleased(k);
        Thread.sleep(60);
    }

    void fireUntil(Emu.Cond c) throws Exception {
        // The condition is tested before each press, so nothing is pressed if it already holds.
        // After 20 s the assertion fails and reports level, page and screen.
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            assertTrue(System.currentTimeMillis() < end, "level " + PoolCanvas.level + " page "
                    + PoolTable.menuId + " screen " + PoolCanvas.currentScreen);
            key(FIRE);
        }
    }

    static boolean started(int i) {
        return SoundManager.players[i].getState() == Player.STARTED;
    }

    // the first trick shot from the main menu, up to its first frame on the table
    void startTrick() throws Exception {
        key(DOWN);
        key(DOWN);
        fireUntil(() -> PoolCanvas.level == 5);
        // From level 5 the test only waits, so no extra FIRE reaches the table while it loads.
        emu.waitUntil(() -> PoolCanvas.level == 6, 5000);
    }

    @Test
    void pocketSoundFollowsSoundOptionAndHideStopsAll() throws Exception {
        emu = Emu.start(Pool3.class);
        try {
            // language, then "sound off" on the sound page, logos, main menu
            fireUntil(() -> PoolTable.menuId == PoolTable.SOUND);
            key(DOWN);
            fireUntil(() -> PoolTable.menuId == PoolTable.MAIN);
            startTrick();
            fireUntil(() -> PoolCanvas.currentScreen == 12);
            // the shot's frames (the pocketed ball with them) are shown, then the result
            emu.waitUntil(() -> PoolCanvas.currentScreen != 12, 20000);
            // With sound off, none of the five players, indices 0 to 4, may be in the started
            // state.
            for (int i = 0; i < 5; i++) assertFalse(started(i), "player " + i);

            // back to the main menu, sound on from the options page
            fireUntil(() -> PoolCanvas.level == 4 && PoolTable.menuId == PoolTable.MAIN);
            for (int i = 0; i < 3; i++) key(DOWN);
            // The option counts as on when bit 0 of allowedActions is set, and FIRE is pressed
            // until it is, whatever it was before.
            fireUntil(() -> PoolCanvas.allowedActions % 2 == 1);
            key(BACK);
            startTrick();
            fireUntil(() -> started(1));

            // another screen (a call) hides the canvas: all stops; showing it loads new players
            Displayable canvas = emu.current();
            // The old array is kept so its players can still be checked after showing the canvas
            // swaps in a new one.
            Player[] old = SoundManager.players;
            emu.display.setCurrent(new Form(""));
            emu.waitUntil(() -> PoolCanvas.wasHidden, 2000);
            for (int i = 0; i < 5; i++) assertNotEquals(Player.STARTED, old[i].getState(), "player " + i);
            emu.display.setCurrent(canvas);
            emu.waitUntil(() -> !PoolCanvas.wasHidden, 2000);
            assertEquals(Player.CLOSED, old[1].getState());
            assertEquals(Player.PREFETCHED, SoundManager.players[1].getState());
            assertTrue(SoundManager.hasMusic());
        } finally {
            // destroyApp runs in finally, so the emulated MIDlet ends even when an assertion
            // failed.
            MIDletBridge.getMIDletAccess(emu.midlet).destroyApp(true);
        }
        // With the music name "none", hasMusic is false, unlike after the game's own load above.
        SoundManager.load(new String[] {"pocket"}, 1, new String[] {"none"}, 1);
        assertFalse(SoundManager.hasMusic());
    }
}
