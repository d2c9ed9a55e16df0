/*
 * One shared instance is reused, and getInstance overwrites its listener, back screen and preview
 * flag on every call. show must therefore follow the getInstance call it belongs to. show builds a
 * fresh gauge and form, and onProgress, onComplete and cancel then act on that state.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

/**
 * Phone progress screen of a theme download, with Cancel going to the given command listener.
 * Done, it previews or activates the theme; cancelled or failed, it returns to the back screen.
 */
public final class ProgressScreen implements ProgressListener
{
    private static ProgressScreen instance;
    private CommandListener commandListener;
    private Displayable back;
    private boolean preview;
    private Form form;
    private Gauge gauge;

    public static ProgressScreen getInstance(CommandListener commandListener, Displayable back, boolean preview)
    {
        if (instance == null)
            instance = new ProgressScreen();
        instance.commandListener = commandListener;
        instance.back = back;
        instance.preview = preview;
        return instance;
    }

    public void show(String title, String text)
    {
        gauge = new Gauge(text, false, 100, 0);
        form = MiscUtils.createForm(form, title, new Item[] {gauge},
                new Command[] {MainCanvas.instance.cancelCommand}, commandListener);
        Display.getDisplay(Dranobex.instance).setCurrent(form);
    }

    public void onProgress(double pct)
    {
        // pct is a fraction from 0 to 1, rounded to the nearest percent. For example, 0.456 gives
        // floor(46.1) = 46.
        gauge.setValue((int) Math.floor(pct * 100 + 0.5));
    }

    public void onComplete(Object result)
    {
        // result must be a Theme, or the cast fails.
        if (preview)
            new ThemePreview(back).show((Theme) result);
        else
            SoundThemeManager.activateTheme((Theme) result);
    }

    public void cancel()
    {
        // This only switches back to the back screen.
        Display.getDisplay(Dranobex.instance).setCurrent(back);
    }
}
