/*
 * The MIDlet entry point records itself in a static field, builds one PoolCanvas on the first
 * startApp and shows it on every start. Destroying it stops the canvas thread and all sound.
 * quit() runs that same teardown and then reports the MIDlet as destroyed to the platform.
 */
package com.iplay._3dpool3;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.PoolCanvas;
import unnamed.SoundManager;

public class Pool3 extends MIDlet {
    public static Pool3 instance;
    private PoolCanvas canvas;
    private boolean quitting;

    public Pool3() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after every pause, so the canvas made on the first start is kept
        // rather than rebuilt.
        if (canvas == null) {
            canvas = new PoolCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        PoolCanvas.stopThread();
        SoundManager.stopAll();
    }

    // Called on every game tick once the exit screen is painted, so only the first call acts.
    public void quit() {
        if (quitting) {
            return;
        }
        quitting = true;
        destroyApp(true);
        notifyDestroyed();
    }
}
