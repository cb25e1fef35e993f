/*
 * The multi-tap state (lastKey, lastTime, tap) lives in static fields across calls, so a repeat
 * press overwrites the last character instead of appending one. The name is edited in place in
 * whatever array PoolTable.inputField points at, and its length is found on every call by
 * scanning. The menu code watches inputField turn null to learn that the name was confirmed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Multi-tap text entry into PoolTable.inputField, the player's name. A digit key types its first
 * letter; the same key again within a second steps to the next one. The left soft key deletes,
 * fire confirms a name that is not blank.
 */
public class KeyHandler {
    /**
     * Each entry lists the characters its key cycles through, in order; keys 0 and 1 only ever
     * type their digit.
     */
    private static final String[] KEYS = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7",
            "TUV8", "WXYZ9"};
    /**
     * -1 means no repeat is pending, so the next digit always starts a new character.
     */
    private static int lastKey = -1;
    private static long lastTime;
    private static int tap;

    public static void handleKey(int keyCode, int keyBits) {
        char[] s = PoolTable.inputField;
        // the name ends at its first blank
        int n = 0;
        while (n < s.length && s[n] > ' ') {
            n++;
        }
        // the digit wins over the action bits that '2', '4', '5', '6' and '8' also carry
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            String k = KEYS[keyCode - Canvas.KEY_NUM0];
            long now = System.currentTimeMillis();
            // A repeat needs the same key, less than 1000 ms since its last press, and a character
            // already typed; n steps back onto that character so it is overwritten, e.g. three
            // quick presses of 2 give 'A', then 'B', then 'C' in one place.
            if (keyCode == lastKey && now - lastTime < 1000 && n > 0) {
                tap++;
                n--;
            } else {
                tap = 0;
            }
            // With the array full a new character is dropped and lastKey and lastTime keep their
            // values.
            if (n == s.length) {
                return;
            }
            // tap wraps around the key's letters: a fifth quick press of 2 gives 4 % 4 = 0, back
            // to 'A'.
            s[n] = k.charAt(tap % k.length());
            lastKey = keyCode;
            lastTime = now;
            return;
        }
        // Any other key ends the repeat window.
        lastKey = -1;
        // A blank written over the last character ends the name there, since the scan above stops
        // at the first blank.
        if ((keyBits & 64) != 0) {
            if (n > 0) {
                s[n - 1] = ' ';
            }
        } else if ((keyBits & 16) != 0 && n > 0) {
            PoolTable.inputActive = false;
            PoolTable.inputField = null;
        }
    }
}
