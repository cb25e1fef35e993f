/*
 * Boots a MIDlet inside MicroEmulator's headless runner and gives tests its display access, the
 * current Displayable and a copy of the painted screen. start must be called first. It blocks
 * until a Displayable is current, using the same waitUntil polling loop that tests use for any
 * other condition.
 */
package com.iplay._3dpool3;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Headless MicroEmulator harness: starts the MIDlet on a 240x320 device, no X display needed. */
public final class Emu {
    public final MIDlet midlet;
    public final DisplayAccess display;

    private Emu(MIDlet m) {
        midlet = m;
        // The display access is fetched once from the bridge for this MIDlet, and key presses and
        // getCurrent all go through it.
        display = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    }

    /** startApp runs on the calling thread; waits until the first Displayable is current. */
    public static Emu start(Class<? extends MIDlet> midletClass) throws InterruptedException {
        // Set before Headless.main runs, so that AWT never asks for a display.
        System.setProperty("java.awt.headless", "true");
        // "--appclassloader system": microemu's ASM 3.1 cannot instrument Java 17 class files
        Headless.main(new String[] {"--resizableDevice", "240", "320",
            "--appclassloader", "system", midletClass.getName()});
        // Headless.main has returned by now with startApp done, so the bridge's current MIDlet is
        // the one just launched.
        Emu e = new Emu(MIDletBridge.getCurrentMIDlet());
        e.waitUntil(() -> e.display.getCurrent() != null, 5000);
        return e;
    }

    public Displayable current() { return display.getCurrent(); }

    /** What the emulator shows, 240*320 ARGB, as last painted. */
    public int[] screen() {
        // The pixel array is cloned so that later repaints do not change what the caller is
        // inspecting.
        return DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getData().clone();
    }

    public interface Cond { boolean ok(); }

    /**
     * The condition is always checked at least once, and the deadline only after it fails, so a
     * condition that already holds returns even when ms is 0; otherwise it polls every 2 ms.
     */
    public void waitUntil(Cond c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + ms + " ms");
            Thread.sleep(2);
        }
    }
}
