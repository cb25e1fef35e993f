/*
 * load fills the parallel names and players arrays, and play and playMusic index into them; a slot
 * whose resource failed to open stays null. The playback and load methods are synchronized on the
 * class, so a reload cannot replace the arrays in the middle of a start or stopAll. setEnabled
 * only gates effects, since playMusic never checks it.
 */
package unnamed;

import com.iplay._3dpool3.Pool3;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound effects and music over MMAPI. Every sound is the MIDI resource "/name.mid"; the effects
 * take the first slots of players, the music tracks follow them. A sound error never reaches the
 * caller.
 */
public class SoundManager {
    /**
     * Names are kept beside their players so that a closed player can be created again.
     */
    static String[] names = new String[0];
    static Player[] players = new Player[0];
    /**
     * Number of effects; music track k sits in slot sfxCount + k.
     */
    static int sfxCount;
    static boolean enabled = true;

    public SoundManager(Pool3 m) {
    }

    /** Frees the players of an earlier call, then opens one player per name. */
    public static synchronized void load(String[] sfx, int n, String[] music, int m) {
        // Null slots throw here and are skipped by the catch.
        for (int i = 0; i < players.length; i++) {
            try {
                players[i].close();
            } catch (Throwable t) {
            }
        }
        sfxCount = n;
        names = new String[n + m];
        players = new Player[n + m];
        for (int i = 0; i < n + m; i++) {
            names[i] = i < n ? sfx[i] : music[i - n];
            players[i] = create(names[i]);
        }
    }

    private static Player create(String name) {
        try {
            InputStream in = SoundManager.class.getResourceAsStream("/" + name + ".mid");
            // A missing resource leaves a null slot; later calls on that slot fail inside their
            // catch and do nothing.
            if (in == null) return null;
            Player p = Manager.createPlayer(in, "audio/midi");
            // Realizing and prefetching at load means a later start has nothing left to load.
            p.realize();
            p.prefetch();
            return p;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void start(int i, boolean loop) {
        try {
            // MicroEmulator closes a MIDI player when it reaches its end, so it is opened again.
            if (players[i].getState() == Player.CLOSED) players[i] = create(names[i]);
            Player p = players[i];
            // Stopping and rewinding first makes a sound already playing restart from the
            // beginning.
            p.stop();
            p.setMediaTime(0);
            // In MMAPI a loop count of -1 repeats without end; 1 plays once.
            p.setLoopCount(loop ? -1 : 1);
            p.start();
        } catch (Throwable t) {
        }
    }

    public static synchronized void play(int index, boolean loop) {
        if (enabled) start(index, loop);
    }

    public static synchronized void playMusic(int index, boolean loop) {
        start(sfxCount + index, loop);
    }

    public static synchronized void stopAll() {
        for (int i = 0; i < players.length; i++) {
            try {
                players[i].stop();
            } catch (Throwable t) {
            }
        }
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean hasMusic() {
        // True only when at least one music slot exists and its first track opened.
        return sfxCount < players.length && players[sfxCount] != null;
    }
}
