package unnamed;

import javax.microedition.media.Control;

/**
 * Callbacks a platform controller implements. Every method is abstract, so an implementation has
 * to supply all of them.
 */
public interface ControllerCallbacks
{
	public abstract void vibrate(int duration);

	public abstract boolean setAudioPath(Control[] controls, int route);

	public abstract String getDeviceId();

	public abstract String getDeviceName();

	public abstract String getUserAgent();

	public abstract String getNetworkName();

	public abstract String getPhoneNumber();

	public abstract void keepBacklightOn();

	public abstract void restoreBacklight();

	public abstract String getConnectionSuffix();

	public abstract void showWelcome();

	public abstract void showLogin(String error);

	public abstract void showSignup(String error);

	public abstract void showSignupConfirm();

	public abstract void closeWaitDialog();

	public abstract void showUpdate(String version, String date);

	public abstract void showAbout();

	public abstract void showTrapInfo(TrapPoint trapPoint);

	public abstract void showMapType();

	public abstract void showSettings();

	public abstract void showGpsSetup();

	public abstract void showTrapSettings();

	public abstract void showAlertSettings();

	public abstract void showTrapFilter();

	public abstract void showTrapTypeFilter(int trapType);

	public abstract void showAdvancedSettings();

	public abstract void showSoundThemes(ThemeList themeList);

	public abstract void showThemeInfo(Theme theme);

	public abstract void reopenThemeInfo();

	public abstract void showThemePreview();

	/**
	 * Downloads the theme's sounds under a progress dialog with the given title and message. When
	 * done, preview shows the theme preview instead of activating the theme; when cancelled,
	 * reopenOnCancel reopens the theme info instead of deleting the theme.
	 */
	public abstract void downloadThemeSounds(Theme theme, String title, String message, boolean preview, boolean reopenOnCancel);

	public abstract void showLocationSearch(String error);

	public abstract void openBrowser(String url);
}
