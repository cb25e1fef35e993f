/*
 * Starts the Pool3 MIDlet and checks that its canvas is current at 240x320, that the loading
 * screen gets painted, and that a hide followed by a show leaves only a new game thread ticking.
 * The MIDlet is destroyed in finally so that its threads do not outlive the test.
 */
package com.iplay._3dpool3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import unnamed.PoolCanvas;

class StartTest {
    @Test
    void startMakesCanvasCurrentAndPaintsLoadingScreen() throws Exception {
        Emu emu = Emu.start(Pool3.class);
        try {
            assertTrue(emu.current() instanceof PoolCanvas);
            assertEquals(240, emu.current().getWidth());
            assertEquals(320, emu.current().getHeight());
            // the first ticks load the game and move to level 3, the loading screen
            emu.waitUntil(() -> PoolCanvas.level == 3 && loadingPixels(emu.screen()) > 240 * 320 / 2, 5000);
            // hidden and shown again within a tick: the old loop ends and only the new thread ticks
            Thread old = PoolCanvas.gameThread;
            PoolCanvas canvas = (PoolCanvas) emu.current();
            canvas.hideNotify();
            canvas.showNotify();
            // The join waits at most 2 s, so an old loop that keeps running fails the isAlive
            // check instead of hanging the test.
            old.join(2000);
            assertFalse(old.isAlive());
            assertTrue(PoolCanvas.gameThread.isAlive());
        } finally {
            ((Pool3) emu.midlet).destroyApp(true);
        }
    }

    private static int loadingPixels(int[] screen) {
        int n = 0;
        for (int i = 0; i < screen.length; i++) {
            // Masking with 0xffffff drops alpha, so only the RGB value is compared.
            if ((screen[i] & 0xffffff) == 0xD80008) {
                n++;
            }
        }
        return n;
    }
}
