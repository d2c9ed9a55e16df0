/*
 * Builds a BlackBerry dialog that holds an address edit field, with an error label and a spacer
 * above it when an error text is given; getLocation returns the field's trimmed text.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.EditField;
import net.rim.device.api.ui.component.LabelField;
import net.rim.device.api.ui.container.DialogFieldManager;

/**
 * BlackBerry "Set Location" form, the twin of LocationPrompt: an optional error line and the
 * address to search for.
 */
public final class GeocodeDialog extends Dialog {
    /**
     * The two arrays are parallel: Search answers Dialog.OK, which the constructor also makes the
     * default, and Cancel answers Dialog.CANCEL.
     */
    private static final String[] buttonLabels = {"Search", "Cancel"};
    private static final int[] buttonIds = {Dialog.OK, Dialog.CANCEL};
    private EditField locationField;

    public GeocodeDialog(String error) {
        super("Set Location", buttonLabels, buttonIds, Dialog.OK, Bitmap.getPredefinedBitmap(0), 33554432L);
        locationField = new EditField("Your location: ", "");
        Manager delegate = getDelegate();
        // Fields are inserted only into a DialogFieldManager's custom manager; otherwise the edit
        // field is never shown and getLocation returns an empty string.
        if (delegate instanceof DialogFieldManager) {
            Manager customManager = ((DialogFieldManager) delegate).getCustomManager();
            if (customManager != null) {
                // i counts the inserted fields, so the edit field lands at index 2 after an error
                // label and spacer, or at index 0 without them.
                int i = 0;
                if (error != null) {
                    customManager.insert(new LabelField("Error: " + error), i++);
                    customManager.insert(new Spacer(10), i++);
                }
                customManager.insert(locationField, i);
            }
        }
    }

    public final String getLocation() {
        return locationField.getText().trim();
    }
}
