package unnamed;

import javax.microedition.media.Control;

/**
 * The other version's BlackBerry handler (UiController): device details, backlight, vibration and
 * audio path, and the dialogs it opens.
 */
public interface PlaybackHandler {

    void vibrate(int milliseconds);

    /**
     * Receives the player's media controls together with the audio path to set on them.
     */
    public boolean applyControls(Control[] controls, int audioPath);

    public String getDeviceId();

    public String getDeviceName();

    public String getPlatformName();

    public String getCarrier();

    public String getPhoneNumber();

    public void startBacklight();

    public void stopBacklight();

    public String getConnectionSuffix();

    public void openBrowser(String url);

    public void showLogin(String message);

    public void showSignup(String message);

    public void showConfirmSignup();

    public void closeProgress();

    public void showUpdate(String version, String notes);

    public void showAbout();

    public void showTrapInfo(TrapPoint trap);

    public void showMapSettings();

    public void showSettings();

    public void showGpsSetup();

    public void showTrapSettings();

    public void showAlertSettings();

    public void showTrapFilter();

    public void showTrapTypeFilter(int type);

    public void showAdvancedSettings();

    public void showThemes(ThemeList themes);

    public void showThemeInfo(Theme theme);

    public void reopenThemeInfo();

    public void showThemePreview();

    /**
     * Shows the download of the theme's sounds in a dialog with the given title and message.
     */
    public void showDownloadProgress(Theme theme, String title, String message,
            boolean cancellable, boolean hidePreviousScreen);

    public void showLocationSearch(String message);
}
