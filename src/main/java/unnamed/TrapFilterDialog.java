/*
 * A BlackBerry dialog listing the trap type names; selecting one asks the platform handler to open
 * the filter for that type index.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.ObjectListField;
import net.rim.device.api.ui.container.DialogFieldManager;

public final class TrapFilterDialog extends Dialog {
	private final static String buttonLabels[] = { "Back" };
	/**
	 * The single Back button reports -1, which the constructor also passes as the default choice.
	 */
	private final static int buttonIds[] = { -1 };
	private ObjectListField filterList;

	private class FilterList extends ObjectListField {
		/**
		 * Selection uses the list index, so it matches TrapPoint.typeNames order as set in the
		 * constructor.
		 */
		public final boolean trackwheelClick(int status, int time) {
			int index = getSelectedIndex();
			Settings.platformHandler.showTrapTypeFilter(index);
			return true;
		}

		/**
		 * Enter, newline and space act like a trackwheel click; other keys are left unhandled.
		 */
		public final boolean keyChar(char key, int status, int time) {
			if (key == '\r' || key == '\n' || key == ' ')
				return trackwheelClick(status, time);
			else
				return false;
		}
	}

	public TrapFilterDialog() {
		super("Trap Filters", buttonLabels, buttonIds, -1, Bitmap
				.getPredefinedBitmap(0), 33554432L);
		filterList = new FilterList();
		filterList.set(TrapPoint.typeNames);
		Manager mainManager;
		Manager delegate;
		// The list goes to the top of the dialog's custom area only when the delegate is a
		// DialogFieldManager that has one; otherwise it is not shown.
		if ((mainManager = getDelegate()) instanceof DialogFieldManager
				&& (delegate = ((DialogFieldManager) mainManager)
						.getCustomManager()) != null)
			delegate.insert(filterList, 0);
	}
}
