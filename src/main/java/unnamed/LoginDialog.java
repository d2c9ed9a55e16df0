/*
 * Builds a Login/Cancel dialog whose fields are placed by index into the dialog's custom manager.
 * After it closes, the caller reads the trimmed entries through getUsername and getPassword.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.EditField;
import net.rim.device.api.ui.component.LabelField;
import net.rim.device.api.ui.component.PasswordEditField;
import net.rim.device.api.ui.container.DialogFieldManager;

/**
 * BlackBerry login form, the twin of LoginForm: an optional error line, the username and password
 * filled from Settings, and the case note.
 */
public final class LoginDialog extends Dialog {
    /**
     * Labels and ids pair by position: Login returns Dialog.OK and Cancel returns Dialog.CANCEL.
     */
    private static final String[] buttonLabels = {"Login", "Cancel"};
    private static final int[] buttonIds = {Dialog.OK, Dialog.CANCEL};
    private EditField usernameField;
    private PasswordEditField passwordField;

    public LoginDialog(String error) {
        // Dialog.OK is also passed as the default choice.
        super("Login Info", buttonLabels, buttonIds, Dialog.OK, Bitmap.getPredefinedBitmap(0), 33554432L);
        usernameField = new EditField("Username (not e-mail address): ", Settings.userName);
        passwordField = new PasswordEditField("Password: ", Settings.userPassword);
        Manager delegate = getDelegate();
        // Fields are added only when the delegate is a DialogFieldManager with a custom manager.
        // Otherwise the dialog shows just its title and buttons, and the getters still return the
        // values prefilled from Settings.
        if (delegate instanceof DialogFieldManager) {
            Manager customManager = ((DialogFieldManager) delegate).getCustomManager();
            if (customManager != null) {
                // i counts the inserted fields, so each insert lands after the previous one. With
                // an error the username field goes at index 2; without one it goes at 0.
                int i = 0;
                if (error != null) {
                    customManager.insert(new LabelField("Error: " + error), i++);
                    customManager.insert(new Spacer(10), i++);
                }
                customManager.insert(usernameField, i++);
                customManager.insert(new Spacer(5), i++);
                customManager.insert(passwordField, i++);
                customManager.insert(new Spacer(5), i++);
                customManager.insert(new LabelField("Note: username and password are case sensitive"), i++);
            }
        }
    }

    public final String getUsername() {
        // Leading and trailing spaces are removed from both returned values.
        return usernameField.getText().trim();
    }

    public final String getPassword() {
        return passwordField.getText().trim();
    }
}
