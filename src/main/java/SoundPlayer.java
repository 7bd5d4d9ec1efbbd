/*
 * Loads a fixed number of audio tracks from resources named by track number, with an extension set
 * by format (0 amr, 1 midi, 2 wav), and realizes one MMAPI Player per track up front. selectTrack
 * sets the track that play, pause, rewind and setPosition act on, and rewinds the previous track
 * first if it was playing. setVolume applies one level to every track, and release closes the
 * players and drops the array.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

    private final int formatAmr = 0;
    private final int formatMidi = 1;
    private final int formatWav = 2;
    private Player[] players;
    private InputStream stream;
    private VolumeControl[] volumeControls;
    private int currentIndex;
    private String fileExtension;
    private String mimeSubtype;
    private int trackCount;

    /**
     * A missing resource or a failed realize throws, which ends the loop quietly and leaves later
     * tracks null; the null checks in play, pause and rewind cover those slots.
     */
    public SoundPlayer(int format, int trackCount) {
        try {
            this.trackCount = trackCount;
            setFormat(format);
            currentIndex = 0;
            players = new Player[trackCount];
            volumeControls = new VolumeControl[trackCount];
            for (int track = 0; track < trackCount; track++) {
                // Track n is read from the JAR root; for example, format 1 and track 2 load
                // "/2.mid" as audio/midi.
                stream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(track).append(".").append(fileExtension).toString());
                players[track] = Manager.createPlayer(stream, new StringBuffer().append("audio/").append(mimeSubtype).toString());
                players[track].realize();
                volumeControls[track] = (VolumeControl) players[track].getControl("VolumeControl");
            }

            stream = null;
            System.gc();
        } catch (Exception e) {
            return;
        }

    }

    public void selectTrack(int track) {
        if (track < 0 || track >= players.length) {
            System.out.println("soundOpen Error!");
            return;
        }
        // A playing outgoing track is stopped and reset to time 0, while a paused one keeps its
        // position.
        if (currentIndex >= 0 && currentIndex < players.length) {
            rewind();
        }
        currentIndex = track;
    }

    public void play(int loopCount) {
        if (currentIndex < 0 || currentIndex >= players.length) {
            return;
        }
        // A track that is already playing is not restarted, and its loop count is left unchanged.
        if (players[currentIndex] == null || players[currentIndex].getState() == Player.STARTED) {
            return;
        }
        try {
            // setLoopCount rejects 0, so 0 here means keep the current count; -1 loops without
            // end.
            if (loopCount != 0) {
                players[currentIndex].setLoopCount(loopCount);
            }
            players[currentIndex].start();
        } catch (Exception e) {
        }
    }

    public void pause() {
        try {
            if (players[currentIndex] == null) {
                return;
            }
            if (players[currentIndex].getState() == Player.STARTED) {
                players[currentIndex].stop();
            }
        } catch (Exception e) {
        }
    }

    public void rewind() {
        try {
            if (players[currentIndex] == null) {
                return;
            }
            // Only a playing track is reset; a stopped one keeps its media time.
            if (players[currentIndex].getState() == Player.STARTED) {
                players[currentIndex].stop();
                players[currentIndex].setMediaTime(0L);
            }
        } catch (Exception e) {
        }
    }

    public void setVolume(int volume) {
        try {
            for (int track = 0; track < trackCount; track++) {
                if (volumeControls[track] != null) {
                    // volume is in tenths of the 0 to 100 VolumeControl range, so 7 sets level 70.
                    volumeControls[track].setLevel(volume * 10);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Closes each player, then drops the player array and the stream for the garbage collector.
     */
    public void release() {
        for (int track = 0; track < trackCount; track++) {
            if (players[track] != null) {
                players[track].close();
            }
        }
        players = null;
        stream = null;
        System.gc();
    }

    public void setPosition(long position) {
        try {
            players[currentIndex].setMediaTime(position);
        } catch (Exception e) {
            // Failures are printed and never thrown to the caller.
            System.out.println(e.getMessage());
        }
    }

    private void setFormat(int format) {
        switch (format) {
            case 0:
                fileExtension = "amr";
                mimeSubtype = "amr";
                return;
            case 1:
                fileExtension = "mid";
                mimeSubtype = "midi";
                return;
            case 2:
                fileExtension = "wav";
                mimeSubtype = "x-wav";
                return;
            default:
                return;
        }
    }
}
