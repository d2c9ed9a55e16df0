package unnamed;

import javax.microedition.media.Control;

/**
 * Interface covering playback control, track metadata, and progress and dialog display.
 */
public interface PlaybackHandler {

    void setVolume(int volume);

    /**
     * Receives the player's media controls together with the volume to apply to them.
     */
    public boolean applyControls(Control[] controls, int volume);

    public String getTitle();

    public String getArtist();

    public String getAlbum();

    public String getUrl();

    public String getStatus();

    public void start();

    public void stop();

    public String getMessage();

    public void setTitle(String title);

    public void setArtist(String artist);

    public void setAlbum(String album);

    public void reset();

    public void onEnd();

    public void setNames(String artist, String title);

    public void clearState();

    public void setItem(TrapPoint built);

    public void prepare();

    public void load();

    public void release();

    public void pauseOutput();

    public void resumeOutput();

    public void mute();

    public void setRepeat(int i);

    public void seekStart();

    public void setListener(ThemeList l);

    public void setCallback(Theme callback);

    public void showProgress();

    public void hideProgress();

    /**
     * Shows a dialog with the given title and message; the callback is a Theme.
     */
    public void showDialog(Theme callback, String title, String message,
            boolean cancellable, boolean hidePreviousScreen);

    public void setFooter(String footer);
}
