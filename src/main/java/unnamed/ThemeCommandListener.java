/*
 * Shows a theme's details on a form and turns its preview, use and back commands into loading,
 * downloading, previewing or activating that theme. showTheme rebuilds the form, and commands on
 * it go to handleCommand. Commands from any other displayable this listener serves, such as the
 * progress screen created in handleCommand, cancel the running download. The back field, set in
 * handleCommand, is read later in commandAction.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class ThemeCommandListener implements CommandListener
{
    private Displayable parent;
    private Form form;
    private Theme theme;
    private boolean back;

    public ThemeCommandListener(final Displayable parent)
    {
        // The theme stays null until showTheme is called.
        this.parent = parent;
    }

    public ThemeCommandListener(final Displayable parent, final Theme theme)
    {
        this.parent = parent;
        this.theme = theme;
    }

    public final void showTheme(final Theme theme)
    {
        this.theme = theme;

        if(theme != null)
        {
            final StringItem themeNameHeader        = new StringItem("Name: ", theme.getName());
            final StringItem themeVersionHeader     = new StringItem("Version: ", theme.version);
            final StringItem themeDescriptionHeader = new StringItem("Description: ", theme.description);
            final StringItem themeAuthorHeader      = new StringItem("Author: ", theme.author);

            // A null theme instead gets a one-item form named as the default theme; both forms
            // carry the same three commands.
            form = MiscUtils.createForm(
                form,
                theme.getName(),
                new Item[]{themeNameHeader, themeVersionHeader, themeDescriptionHeader, themeAuthorHeader},
                new Command[] {MainCanvas.instance.previewCommand, MainCanvas.instance.useThemeCommand, MainCanvas.instance.backCommand},
                this
            );
        }
        else
        {
            final StringItem themeNameHeader        = new StringItem("Name: ", "Default Theme");

            form = MiscUtils.createForm(
                form,
                "Default Theme",
                new Item[]{themeNameHeader},
                new Command[] {MainCanvas.instance.previewCommand, MainCanvas.instance.useThemeCommand, MainCanvas.instance.backCommand},
                this
            );

        }

        Display.getDisplay(Dranobex.instance).setCurrent(form);
    }

    public final void commandAction(final Command command, final Displayable displayable)
    {
        if(displayable == form)
        {
            if(command == MainCanvas.instance.backCommand)
            {
                Display.getDisplay(Dranobex.instance).setCurrent(parent);
            }
            else
            {
                handleCommand(command, true);
            }
        }

        else
        {
            // Reached for any command from a displayable other than the form. When back is false,
            // the current theme is deleted and the null theme is loaded and activated before the
            // download is cancelled.
            if(!back)
            {
                SoundThemeManager.deleteTheme(SoundThemeManager.theme);
                SoundThemeManager.loadTheme(null);
                SoundThemeManager.activateTheme(null);
            }

            theme.cancelDownload();
        }
    }

    public final void handleCommand(final Command command, final boolean back)
    {
        if(Settings.isBlackBerry)
        {
            SoundThemeManager.loadTheme(theme);
            Settings.platformHandler.downloadThemeSounds(theme, "Sound Theme", "Downloading theme sounds...", false, false);
        }

        else
        {
            // Kept in a field so that a later commandAction from the progress screen can read it.
            this.back = back;
            SoundThemeManager.loadTheme(theme);

            // Downloads only when a real theme has fewer loaded sounds than there are trap types,
            // for example 5 of 7; a null theme never downloads. The progress screen returns to the
            // form when back is true, otherwise to the main canvas, and is told whether this is a
            // preview.
            if(theme != null && SoundThemeManager.loadedCount < TrapPoint.typeCount)
            {
                final ProgressScreen progressDialog = ProgressScreen.getInstance(
                    this,
                    this.back ? form : MainCanvas.instance,
                    command == MainCanvas.instance.previewCommand
                );

                progressDialog.show("Sound Theme", "Downloading theme sounds...");
                theme.download(progressDialog);
            }

            else if(command == MainCanvas.instance.previewCommand)
            {
                new ThemePreview(form).show(theme);
            }

            else
            {
                SoundThemeManager.activateTheme(theme);
            }
        }
    }
}
