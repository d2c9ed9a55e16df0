/*
 * Lets the user hear each trap type's theme sound before choosing the theme: show builds the list
 * and installs this object as its command listener, and commandAction answers the list's three
 * commands.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Phone preview of the loaded theme sounds: the trap types; Play Sound plays the selected type's
 * sound from SoundThemeManager.themeSounds, Use Theme activates the theme, Back returns.
 */
public final class ThemePreview implements CommandListener
{
    /**
     * The screen Back returns to, fixed at construction, while the theme can change on each show.
     */
    private final Displayable back;
    private List list;
    private Theme theme;

    public ThemePreview(Displayable back)
    {
        this.back = back;
    }

    public void show(Theme theme)
    {
        this.theme = theme;
        // A new List on each call; its items are TrapPoint.typeNames, so a selected index is also
        // the trap type, and selecting an item fires playSoundCommand.
        list = new List("Theme Preview", List.IMPLICIT, TrapPoint.typeNames, null);
        list.setSelectCommand(MainCanvas.instance.playSoundCommand);
        list.addCommand(MainCanvas.instance.useThemeCommand);
        list.addCommand(MainCanvas.instance.backCommand);
        list.setCommandListener(this);
        Display.getDisplay(Dranobex.instance).setCurrent(list);
    }

    public void commandAction(Command c, Displayable d)
    {
        if (c == MainCanvas.instance.playSoundCommand)
            MainCanvas.instance.playerThread.play("T" + list.getSelectedIndex());
        else if (c == MainCanvas.instance.useThemeCommand)
            SoundThemeManager.activateTheme(theme);
        else if (c == MainCanvas.instance.backCommand)
            Display.getDisplay(Dranobex.instance).setCurrent(back);
    }
}
