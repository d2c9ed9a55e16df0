/*
 * Shows a BlackBerry dialog with Continue and Cancel buttons that asks for a signup confirmation
 * code in an edit field at the top of its custom area, and getCode returns the typed text trimmed.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.EditField;
import net.rim.device.api.ui.container.DialogFieldManager;

public final class ConfirmSignupDialog extends Dialog
{
    private static final String[] buttonLabels = {"Continue", "Cancel"};
    /**
     * Paired by index with buttonLabels, so Continue yields Dialog.OK and Cancel yields
     * Dialog.CANCEL.
     */
    private static final int[] buttonIds = {Dialog.OK, Dialog.CANCEL};
    private EditField codeField;

    public ConfirmSignupDialog() {
        super(
                "Confirm Signup",
                buttonLabels,
                buttonIds,
                Dialog.OK,
                Bitmap.getPredefinedBitmap(0),
                33554432L);

        codeField = new EditField("Enter the confirmation code that you received in email or text message: ", "");
        codeField.setNonSpellCheckable(true);
        
        // The field is inserted only when the delegate is a DialogFieldManager with a custom
        // manager. Otherwise the dialog shows no field and getCode returns the empty initial text.
        Manager delegate = getDelegate();
        if (delegate instanceof DialogFieldManager) {
            DialogFieldManager manager = (DialogFieldManager)delegate;
            Manager customManager = manager.getCustomManager();
            if (customManager != null)
                customManager.insert(codeField, 0);
        }
    }

    public final String getCode()
    {
        return codeField.getText().trim();
    }
}
