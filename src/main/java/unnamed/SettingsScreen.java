/*
 * On phones, show builds a fresh implicit list each time. commandAction maps the selected index to
 * a sub-screen, and each sub-screen is given the list so it can return to it.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The "Settings" list: the phone screens of SettingsDialog's entries (on BlackBerry the handler
 * shows SettingsDialog). Each screen returns to this list; Back returns to the map.
 */
public final class SettingsScreen implements CommandListener {
	private List settingsList;

	public final void show() {
		if (Settings.isBlackBerry) {
			Settings.platformHandler.showSettings();
		} else {
			// Entry order fixes the indexes read in commandAction. The first label depends on
			// hasCredentials at the moment the list is shown.
			settingsList = new List("Settings", Choice.IMPLICIT, new String[] {
					Settings.hasCredentials ? "Logout" : "Login", "GPS Setup",
					"Alert Settings", "Trap Filters", "Advanced" }, null);
			settingsList.setSelectCommand(MainCanvas.instance.selectCommand);
			settingsList.addCommand(MainCanvas.instance.backCommand);
			settingsList.setCommandListener(this);
			Display.getDisplay(Dranobex.instance).setCurrent(settingsList);
		}
	}

	public final void commandAction(final Command c, final Displayable d) {
		// Both the platform's implicit select and the app's own select command open an entry.
		if (c == List.SELECT_COMMAND || c == MainCanvas.instance.selectCommand) {
			switch (settingsList.getSelectedIndex()) {
			case 0: // Login/Logout
				if (!Settings.hasCredentials) {
					LoginForm.getInstance().show(null);
					return;
				}
				// Logout only clears the flag and breaks out, so control falls through and the map
				// is shown again.
				Settings.hasCredentials = false;
				break;
			case 1:
				new GpsSettingsScreen(settingsList).show();
				return;
			case 2:
				new AlertSettingsScreen(settingsList).show();
				return;
			case 3:
				new TrapFilterMenu(settingsList).show();
				return;
			case 4:
				new AdvancedSettingsScreen(settingsList).show();
				return;
			}
		}
		// Reached by Back, by logout, and by any index outside 0 to 4.
		Display.getDisplay(Dranobex.instance).setCurrent(MainCanvas.instance);
	}
}
