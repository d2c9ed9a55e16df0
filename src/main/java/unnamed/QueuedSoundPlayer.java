package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Worker thread that plays sounds one at a time. Each queued command is a string whose first
 * character is the action: '1' followed by a file name plays that file, and '2' stops. It also
 * listens to its own players so it can release them.
 */
public final class QueuedSoundPlayer extends Thread implements PlayerListener {
    private String fileName;

    private InputStream inputStream;
    private Player player;

    public Queue queue = new Queue(50);
    private boolean stopRequested;

    /**
     * These are tried in order until the platform accepts one for MP3 playback.
     */
    private static final String[] MIME_TYPES = {"audio/mp3", "audio/mpeg", "audio/mpg", "audio/x-mpeg", "audio/x-mpg"};
    /**
     * Stores the first MIME type that createPlayer accepted. It is static, so it is shared by
     * every instance and later plays skip the probing.
     */
    private static String supportedMimeType;

    /**
     * Also called directly from handleCommand with the current player (null if none was made) to
     * force cleanup. Events of an older player are ignored: that player was closed when it was
     * stopped, and the fields belong to the current one.
     */
    public final void playerUpdate(final Player player, String event, Object eventData) {
		if (event == null || player != this.player) {
			return;
		}

		if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED)) {
			// shut down the player and release the stream
            try {
                if (player != null) {
                    // Only the current player is closed, so an event from an older player cannot
                    // close a newer one.
                    if (this.player == player) {
                        this.player.close();
                    }
                }
            } catch (Exception e) {
            }
            this.player = null;
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                }
            }
            inputStream = null;
        } else if (event.equals(PlayerListener.CLOSED)) {
            // This branch only drops the reference; the stream is left as it is.
            this.player = null;
        } else if (event.equals(PlayerListener.ERROR)) {
            ErrorLog2.logError("Error playing");
            try {
                if (player != null) {
                    if (this.player == player) {
                        this.player.close();
                    }
                }
            } catch (Exception e) {
            }
            this.player = null;
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                }
            }
            inputStream = null;
        }
    }

    /** Plays the specified file. */
	public final synchronized void play(String file) {
        // The '1' prefix selects the play action in handleCommand.
        queue.add("1" + file);
        notify();
    }

    /** Shut down the sound player. */
    public final synchronized void shutdown() {
        // run() checks this flag only between commands. notify() wakes a waiting loop so it can
        // see the flag and exit.
        stopRequested = true;
		notify();
    }

    public final void run()
    {
        // Resetting here means a shutdown() that arrives before run() starts is discarded.
        stopRequested = false;
        inputStream = null;
        String command = null;

        while (!stopRequested)
        {
            synchronized (this)
            {
                // get the first command
                if (queue.isEmpty())
                {
                    try
                    {
                        // nothing to do -> wait for new commands
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                // After a wakeup the queue may still be empty, for example after shutdown().
                // poll() then yields null, which is skipped below.
                command = (String) queue.poll();
            }

            // handle the command
            if (command != null) {
                // This runs outside the lock so that play() and shutdown() are not blocked while a
                // player is being set up.
                handleCommand(command);
            }
        }
    }

    private void handleCommand(String cmd) {
        // Empty commands are rejected. Commands with an unknown action character are ignored
        // without logging.
        if (cmd == null || cmd.length() < 1) {
            ErrorLog2.logError("Invalid filename");
            return;
        }

        try {
            char action = cmd.charAt(0);
            // Any existing player is stopped first through the '2' path, so at most one player
            // exists at a time.
            if (action == '1') {
                // start player
                if (player != null) {
                    // stop the previous player
                    handleCommand("2");
                }
                fileName = cmd.substring(1);

                try {
                    try {
                        // A failure here is only logged; the null check below then ends the
                        // command.
                        inputStream = SoundThemeManager.openSound(fileName);
                    } catch (Exception e) {
                        ErrorLog2.logException(e, false, "Error opening sound file " + fileName);
                    }

                    if (inputStream == null) {
                        ErrorLog2.logError("No sound to play");
                        return;
                    }

                    // Find support for MP3 playing
                    if (supportedMimeType == null) {
                        // create player
                        for (int i = 0; i < MIME_TYPES.length; i++) {
                            // Every candidate type is tried on the same stream. A MediaException
                            // moves on to the next type, and any other exception goes to the outer
                            // catch.
                            try {
                                // try to create the player
                                player = Manager.createPlayer(inputStream, MIME_TYPES[i]);
                                // Some platforms (MicroEmulator) answer an unknown type with null.
                                if (player == null) throw new MediaException();
                                // if this succeeds, store the format
                                supportedMimeType = MIME_TYPES[i];
                                break;
                            } catch (MediaException me) {
                                ErrorLog2.logDebug("Format " + MIME_TYPES[i] + " not supported.");
                            }
                        }
                    } else {
                        // use the format that we already know
                        player = Manager.createPlayer(inputStream, supportedMimeType);
                    }

                    if (player == null) {
                        ErrorLog2.logError("MP3 playing not supported");
                        playerUpdate(null, PlayerListener.END_OF_MEDIA, null);
                        return;
                    }

                    // The listener is registered before start() so that endOfMedia and error
                    // events release the player and the stream.
                    player.addPlayerListener(this);

                    // prepare to play
                    player.realize();
                    // Any failure in these steps ends up in the catch below, which releases both
                    // the player and the stream.
                    player.prefetch();
                    player.start();
                } catch (Exception e) {
                    ErrorLog2.logException(e, false, "Error playing sound");
                    try {
                        // simulate endOfMedia so that it cleans up the resources
                        playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
                    } catch (Exception e2) {
                    }
                    // This covers the case where playerUpdate threw before it closed the stream.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ioe) {
                        }
                        inputStream = null;
                    }
                }
            } else if (action == '2') {
                // stop player
                fileName = null;
                // stop() normally triggers a "stopped" event. The finally block closes and clears
                // the player and its stream whether or not stop() succeeded.
                if (player != null) {
                    // there is an active player -> stop and destroy it

                    try {
                        player.stop();
                    } catch (Exception e) {
                        ErrorLog2.logException(e, false, "Error stopping the play");
                        try {
                            // simulate endOfMedia so it cleans up the resources
                            playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
                        } catch (Exception e2) {
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException ioe) {
                            }
                            inputStream = null;
                        }
                    } finally {
                        if (player != null) {
                            try {
                                player.close();
                            } catch (Exception e2) {
                            }
                            player = null;
                            // Its late stopped event is ignored, so the stream is released here.
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException ioe) {
                                }
                                inputStream = null;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catching everything here keeps the run loop alive after a failed command.
            ErrorLog2.logException(e, false, "ERROR AT PLAYSOUND");
        }
    }
}
