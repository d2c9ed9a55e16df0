package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/** Plays MP3 sounds as a Runnable. */
public final class SoundPlayer implements Runnable, PlayerListener {

    private int soundId;
    private InputStream stream;
    private Player player;
    private boolean loop;

    /** MIME types supported for sound playing */
    private static final String[] MIME_TYPES =
            { "audio/mp3", "audio/mpeg", "audio/mpg", "audio/x-mpeg",
                    "audio/x-mpg" };

    /** supported MIME type. */
    private static String supportedMimeType = null;

    /**
     * Creates a sound player for the given sound id. When run is called,
     * it loads the loop or single variant of the sound and plays it.
     */
    public SoundPlayer(int pSoundId, boolean loopSound) {
        soundId = pSoundId;
        loop = loopSound;
        player = null;
    }

    /** Releases the player and the stream when playback ends, stops or fails. */
    public final void playerUpdate(Player p, String event,
            Object eventData) {
        if (event == null) return;
        // Events from any player clear player and stream, but only the current player is closed.
        if (event.equals(PlayerListener.END_OF_MEDIA) ||
                event.equals(PlayerListener.STOPPED)) {
            try {
                if ((p != null) && (player == p)) p.close(); // Precaution
            } catch (Exception e) {
            }
            // Clearing the references keeps a later event from closing them a second time.
            player = null;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                } // Precaution
            }
            stream = null;
        } else if (event.equals(PlayerListener.ERROR)) {
            ErrorLog2.logError("Error playing");
            try {
                if ((p != null) && (player == p)) p.close(); // Precaution
            } catch (Exception e) {
            }
            player = null;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                } // Precaution
            }
            stream = null;
        } else if (event.equals(PlayerListener.CLOSED)) {
            // CLOSED only drops the reference; the stream is released on the other events.
            player = null;
        }
    }

    /** Plays the sound specified in the constructor. */
    public final void run() {
        int i;
        stream = null;
        try {
            stream = SoundThemeManager.openSound(soundId, loop ?
                    SoundThemeManager.themeSounds : SoundThemeManager.sounds);

            // Check for errors
            if (stream == null) {
                // A missing sound goes to the catch below, which logs the error and releases the
                // stream.
                throw new Exception("No sound for " +
                        TrapPoint.soundNames[soundId]);
            } else {
                // The first MIME type createPlayer accepts is kept in a static field, so later
                // players in every instance skip the probing.
                if (supportedMimeType == null) {
                    for (i = 0; i < MIME_TYPES.length; i++) {
                        try {
                            player = Manager.createPlayer(stream,
                                    MIME_TYPES[i]);
                            // Some platforms (MicroEmulator) answer an unknown type with null.
                            if (player == null) throw new MediaException();
                            supportedMimeType = MIME_TYPES[i];
                            break;
                        } catch (final MediaException e) {
                            ErrorLog2.logDebug("Format " + MIME_TYPES[i] +
                                    " not supported.");
                        }
                    }
                } else {
                    player = Manager.createPlayer(stream, supportedMimeType);
                }

                // Still null when every MIME type was refused.
                if (player == null) {
                    throw new Exception("MP3 playing not supported");
                }

                // Load sound.
                player.addPlayerListener(this);
                // The listener is attached before start so end events release the player.
                // getControl and getControls throw IllegalStateException on an unrealized player,
                // so realize must come first; prefetch readies playback before start.
                player.realize();
                player.prefetch();
                if (Settings.platformHandler != null) {
                    Settings.platformHandler.setAudioPath(
                            player.getControls(),
                            Settings.audioOutput);
                }
                VolumeControl volume =
                        (VolumeControl) player
                                .getControl("VolumeControl");
                if (volume != null) {
                    // VolumeControl levels run from 0 to 100; the value comes from
                    // Settings.volume.
                    volume.setLevel(Settings.volume);
                }

                // Play sound.
                player.start();
            }
        } catch (final Exception e) {
            ErrorLog2.logException(e, false, "Error playing sound");
            // Resume silently after sound error
            try {
                // Reuses the end-of-media path to close the player and the stream and clear them.
                playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
            } catch (final Exception ex) {
            }

            // Close the input stream.
            if (stream != null) {
                try {
                    stream.close();
                } catch (final IOException ex) {
                }
                stream = null;
            }
        }
    }
}
