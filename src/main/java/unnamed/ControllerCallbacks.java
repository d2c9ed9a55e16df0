package unnamed;

import javax.microedition.media.Control;

/**
 * Callbacks a platform controller implements. Every method is abstract, so an implementation has
 * to supply all of them.
 */
public interface ControllerCallbacks
{
	public abstract void setMode(int mode);

	public abstract boolean handleControls(Control[] controls, int speed);

	public abstract String getTitle();

	public abstract String getSubtitle();

	public abstract String getStatus();

	public abstract String getMessage();

	public abstract String getDetails();

	public abstract void refresh();

	public abstract void reset();

	public abstract String getLabel();

	public abstract void start();

	public abstract void setTitle(String title);

	public abstract void setSubtitle(String message);

	public abstract void pause();

	public abstract void stop();

	public abstract void setLabels(String tag, String value);

	public abstract void close();

	public abstract void setListener(TrapPoint tp);

	public abstract void open();

	public abstract void load();

	public abstract void flush();

	public abstract void connect();

	public abstract void disconnect();

	public abstract void update();

	public abstract void setIndex(int i);

	public abstract void notifyChange();

	public abstract void setModel(ThemeList themeList);

	public abstract void setTarget(Theme theme);

	public abstract void showDialog();

	public abstract void finishDialog();

	/**
	 * Adds one theme entry with its title and user name, plus flags for whether it is
	 * authenticated and whether it is locked.
	 */
	public abstract void addEntry(Theme theme, String title, String username, boolean authenticated, boolean locked);

	public abstract void setError(String error);

	public abstract void openBrowser(String url);
}
