/*
 * Shows the available sound themes as an LCDUI list, or through the platform handler on
 * BlackBerry, and opens the chosen theme. showThemes sets the list and ThemeList fields that
 * commandAction later reads, so selection works only after the non-BlackBerry path has run.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// Sound theme selection menu
public final class SoundThemeMenu implements CommandListener
{
	private List themeList;
	private ThemeList themes;

	public final void showThemes(ThemeList list)
	{
		String[] themeNames;
		// Fewer than two names counts as nothing to choose from.
		if ((themeNames = list.getThemeNames()).length <= 1)
		{
			MainCanvas.instance.showMessage("Themes not loaded yet, or no themes available");
			return;
		}
		
		if (Settings.isBlackBerry)
		{
			Settings.platformHandler.showSoundThemes(list);
			
			return;
		}
		
		this.themes = list;
		this.themeList = new List("Sound Themes", List.IMPLICIT, themeNames, null);
		this.themeList.setSelectCommand(MainCanvas.instance.selectCommand);
		this.themeList.addCommand(MainCanvas.instance.backCommand);
		this.themeList.setCommandListener(this);
		
		int index = list.indexOfTheme(SoundThemeManager.theme);
		// List entries are shifted by one against theme indices
		this.themeList.setSelectedIndex(++index, true);

		Display.getDisplay(Dranobex.instance).setCurrent(this.themeList);
	
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == MainCanvas.instance.backCommand)
		{
			Display.getDisplay(Dranobex.instance).setCurrent(MainCanvas.instance);
		}
		else if (c == List.SELECT_COMMAND || c == MainCanvas.instance.selectCommand)
		{
			int theme = this.themeList.getSelectedIndex();
			
			// Undoes the shift of one applied when the list was built, so entry 3 maps back to
			// theme 2.
			theme--;
			
			new ThemeCommandListener(this.themeList).showTheme(this.themes.getTheme(theme));
		}
	}
}
