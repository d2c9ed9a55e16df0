/*
 * Lets the user pick a sound theme, either through the BlackBerry handler or an LCDUI List, and
 * opens the chosen theme through ThemeCommandListener. The list is filled from getThemeNames, and
 * its rows are shifted one place from theme indices.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ThemePicker implements CommandListener {

    private List themeList;
    private ThemeList themes;

    /**
     * Shows a themed list of available sound themes, or displays a message if none are
     * available.
     */
    public final void showThemes(ThemeList themes) {
        String[] names;
        // One name or fewer means no themes, since list rows sit one place after theme indices.
        if ((names = themes.getThemeNames()).length <= 1) {
            MapScreen.instance.showMessage("Themes not loaded yet, or no themes available");
            return;
        }

        if (Settings.isBlackBerry) {
            Settings.platformHandler.showSoundThemes(themes);
        } else {
            this.themes = themes;
            this.themeList = new List("Sound Themes", List.IMPLICIT, names, null);
            this.themeList.setSelectCommand(MapScreen.instance.selectCommand);
            this.themeList.addCommand(MapScreen.instance.backCommand);
            this.themeList.setCommandListener(this);

            // Pre-select the currently active theme
            int index = themes.indexOfTheme(SoundThemeManager.theme);
            // Theme index i appears at list row i + 1.
            this.themeList.setSelectedIndex(index + 1, true);
            Display.getDisplay(Dranobex.instance).setCurrent(this.themeList);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Back returns to the map without changing the theme.
        if (command == MapScreen.instance.backCommand) {
            Display.getDisplay(Dranobex.instance).setCurrent(MapScreen.instance);
        } else if (command == List.SELECT_COMMAND || command == MapScreen.instance.selectCommand) {
            // Undoes the one-row offset used when pre-selecting.
            int index = themeList.getSelectedIndex() - 1;
            new ThemeCommandListener(themeList).showTheme(themes.getTheme(index));
        }
    }
}
