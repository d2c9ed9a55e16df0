/*
 * Shows one trap's details with back and delete commands, handing off to the platform handler on
 * BlackBerry, and turns a delete into a queued request when the user has credentials.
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

public final class TrapInfoForm implements CommandListener {
	private Form form;
	private TrapPoint trap;

	public final void showTrap(final TrapPoint trapPoint) {
		if (Settings.isBlackBerry) {
			Settings.platformHandler.showTrapInfo(trapPoint);
		} else {
			// The trap is kept so commandAction knows which id to delete.
			trap = trapPoint;
			Item[] items = new Item[] {
					new StringItem("Type:", trap.getTypeName()),
					new StringItem("Address:", trap.address),
					new StringItem("Confidence:",
							Integer.toString(trap.confidence)),
					new StringItem("Last Report Time:", trap.lastReportTime),
					new StringItem("First Reported By:", trap.firstReporter),
					new StringItem("Last Reported By:", trap.lastReporter) };
			form = MiscUtils.createForm(form, "Trap Info", items, new Command[] {
					MainCanvas.instance.backCommand,
					MainCanvas.instance.deleteCommand }, this);
			Display.getDisplay(Dranobex.instance).setCurrent(form);
		}
	}

	public final void commandAction(final Command c, final Displayable d) {
		if (c == MainCanvas.instance.deleteCommand) {
			// Without credentials the login prompt is requested and the method returns before the
			// main canvas is made current.
			if (!Settings.hasCredentials) {
				MainCanvas.requireLogin();
				return;
			} else {
				MainCanvas.instance.requestQueue
						.enqueue(MainCanvas.instance.deleteTrapRequest(trap.id));
			}
		}
		// Back, and a delete that was queued, both return to the main canvas.
		Display.getDisplay(Dranobex.instance).setCurrent(MainCanvas.instance);
	}

}
