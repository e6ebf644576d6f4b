import java.io.InputStream;

import javax.microedition.media.Manager;

/**
 * Music and sound. enabled[0] is the menu music, enabled[1] the game music; both start off.
 * Tracks 0 and 1 are the two music files, 6 the launch sound. Without a sound device a player
 * may fail: the error is printed and the game goes on.
 */
public class Options {

    boolean[] enabled = new boolean[2];
    private javax.microedition.media.Player[] players = new javax.microedition.media.Player[7];
    private static final String[] files = {"/sound/0.mid", "/sound/1.mid", null, null, null, null, "/sound/6.wav"};
    private static final String[] types = {"audio/midi", "audio/midi", null, null, null, null, "audio/x-wav"};

    void init() {
        for (int i = 0; i < files.length; i++) {
            if (files[i] != null) {
                try {
                    InputStream stream = getClass().getResourceAsStream(files[i]);
                    players[i] = Manager.createPlayer(stream, types[i]);
                    players[i].realize();
                } catch (Exception err) {
                    System.out.println("sound " + files[i] + ": " + err);
                }
            }
        }
    }

    /**
     * Starts a track looping.
     */
    void play(int track) {
        play(track, -1);
    }

    /**
     * Plays a sound count times, -1 for ever. The launch sound is heard only with the game
     * music on.
     */
    void play(int sound, int count) {
        if (sound == 6 && !enabled[1] || players[sound] == null) {
            return;
        }
        try {
            players[sound].stop();
            players[sound].setMediaTime(0);
            players[sound].setLoopCount(count);
            players[sound].start();
        } catch (Exception err) {
            System.out.println("play " + sound + ": " + err);
        }
    }

    void stop(int track, boolean unused) {
        if (players[track] == null) {
            return;
        }
        try {
            players[track].stop();
        } catch (Exception err) {
            System.out.println("stop " + track + ": " + err);
        }
    }
}
