/*
 * Edits three trap listing settings on the BlackBerry UI: the distance unit, the display range and
 * the maximum number of traps. The fields start from Settings, and applySettings writes them back,
 * saves them and asks MainCanvas.instance for a refresh. Changing the unit also changes the range
 * label in the alert settings dialog and screen, which read the same flag.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.EditField;
import net.rim.device.api.ui.component.ObjectChoiceField;
import net.rim.device.api.ui.container.DialogFieldManager;
import net.rim.device.api.ui.text.TextFilter;

public final class TrapSettingsDialog extends Dialog {
    private static final String[] buttonLabels = { "OK",
            "Cancel" };

    private static final int[] buttonIds = { Dialog.OK, Dialog.CANCEL };

    /**
     * Index 0 is km, and it maps to Settings.metricUnits being true.
     */
    private ObjectChoiceField unitsChoice = new ObjectChoiceField("Units: ", new String[] { "km",
            "miles" }, Settings.metricUnits ? 0 : 1);

    private EditField displayRangeField = new EditField("Display range: ", Double
            .toString(Settings.displayRange));

    private EditField maxTrapsField;

    public TrapSettingsDialog() {
        super("Trap Settings", buttonLabels, buttonIds, Dialog.OK, Bitmap
                .getPredefinedBitmap(0), 33554432L);
        displayRangeField.setFilter(TextFilter.get(15));
        maxTrapsField = new EditField("Maximum number of traps: ", Integer
                .toString(Settings.maxResults));
        maxTrapsField.setFilter(TextFilter.get(1));

        Object delegate = getDelegate();
        if (delegate instanceof DialogFieldManager) {
            DialogFieldManager dfm = (DialogFieldManager) delegate;
            Manager cm = dfm.getCustomManager();
            if (cm != null) {
                int i = 0;
                cm.insert(unitsChoice, i++);
                cm.insert(new Spacer(5), i++);
                cm.insert(displayRangeField, i++);
                cm.insert(new Spacer(5), i++);
                cm.insert(maxTrapsField, i++);
            }
        }
    }

    public final void applySettings() {
        // The unit flag is written first and cannot fail. The two numeric parses that follow fail
        // independently, and each one that fails logs the error and keeps its old value.
        Settings.metricUnits = unitsChoice.getSelectedIndex() == 0;
        try {
            Settings.displayRange = Double.parseDouble(displayRangeField.getText()
                    .trim());
        } catch (Exception ex) {
            ErrorLog2.logException(ex, false, "Invalid range");
        }
        try {
            // Text that is not an integer, such as an empty field, keeps the old maxResults.
            Settings.maxResults = Integer.parseInt(maxTrapsField.getText()
                    .trim());
        } catch (Exception ex) {
            ErrorLog2.logException(ex, false, "Invalid max number of traps");
        }
        // Settings are saved before MainCanvas.instance.refresh(true) runs, so the stored values
        // are in place when the refresh starts.
        MainCanvas.instance.saveLastLocation();
        Settings.saveSettings();
        MainCanvas.instance.refresh(true);
    }
}
