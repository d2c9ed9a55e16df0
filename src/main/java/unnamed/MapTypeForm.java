/*
 * Lets the user pick a map type or toggle traffic, either through the platform handler on
 * BlackBerry or through an implicit list whose selection becomes a new map mode for the main
 * canvas.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MapTypeForm implements CommandListener {
	private List mapTypeList;

	public final void show() {
		if (Settings.isBlackBerry) {
			Settings.platformHandler.showMapType();
		} else {
			// Bit 4 of the map mode is the traffic flag, so the fourth entry's label names the
			// action a selection would take.
			String trafficLabel = ((MainCanvas.instance.mapMode & 4) != 0) ? "Disable Traffic"
					: "Enable Traffic";
			mapTypeList = new List("Map Type", Choice.IMPLICIT, new String[] {
					"Road Map", "Aerial Imagery", "Hybrid", trafficLabel },
					null);
			mapTypeList.setSelectCommand(MainCanvas.instance.selectCommand);
			mapTypeList.addCommand(MainCanvas.instance.backCommand);
			mapTypeList.setCommandListener(this);
			Display.getDisplay(Dranobex.instance).setCurrent(mapTypeList);
		}
	}

	public final void commandAction(final Command c, final Displayable d) {
		// The main screen is made current first, so the map's repaint request after the change is
		// not dropped.
		Display.getDisplay(Dranobex.instance).setCurrent(MainCanvas.instance);
		if (c == List.SELECT_COMMAND || c == MainCanvas.instance.selectCommand) {
			int index = mapTypeList.getSelectedIndex();
			int trafficSwitch = MainCanvas.instance.mapMode & 4;
			// Indices 0 to 2 become the base mode and keep the traffic bit; index 3 keeps the
			// current base and flips the bit. With mapMode 5, picking 2 gives 2|4 = 6, and picking
			// 3 gives 1|0 = 1.
			int mapMode = index < 3 ? index
					: MainCanvas.instance.mapMode & ~4;
			if (index >= 3) {
				trafficSwitch = trafficSwitch ^ 4;
			}
			mapMode = mapMode | trafficSwitch;
			MainCanvas.instance.setMapType(mapMode);
		}
	}
}
