package unnamed;

import javax.microedition.media.Control;

/**
 * The other version's BlackBerry handler (UiController): device details, backlight, vibration and
 * audio path, and the dialogs it opens.
 */
public interface UiCallbacks {

    void vibrate(int milliseconds);

    /**
     * Receives the player's media controls together with the audio path to set on them.
     */
    public boolean setAudioPath(Control[] controls, int audioPath);

    public String getDeviceId();

    public String getDeviceName();

    public String getUserAgent();

    public String getNetworkName();

    public String getPhoneNumber();

    public void keepBacklightOn();

    public void restoreBacklight();

    public String getConnectionSuffix();

    public void openBrowser(String url);

    public void showLogin(String error);

    public void showSignup(String error);

    public void showSignupConfirm();

    public void closeWaitDialog();

    public void showUpdate(String version, String date);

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

    public void showSoundThemes(ThemeList themes);

    public void showThemeInfo(Theme theme);

    public void reopenThemeInfo();

    public void showThemePreview();

    /**
     * Shows the download of the theme's sounds in a dialog with the given title and message. When
     * done, preview shows the theme preview instead of activating the theme; when cancelled,
     * reopenOnCancel reopens the theme info instead of deleting the theme.
     */
    public void downloadThemeSounds(Theme theme, String title, String message,
            boolean preview, boolean reopenOnCancel);

    public void showLocationSearch(String error);
}
