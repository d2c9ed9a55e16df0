/*
 * Runs on the UI event thread. It closes any earlier wait dialog, asks for credentials with
 * LoginDialog, then shows a cancellable wait dialog, stores the new user name and password in
 * Settings, saves the settings and queues a login request. Cancelling the form ends the task;
 * cancelling the wait dialog reopens the login form with "Login cancelled.".
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.DialogClosedListener;

public final class LoginTask implements Runnable {
    public final AppDialogController owner;
    private final String error;

    public LoginTask(AppDialogController owner, String error) {
        this.owner = owner;
        this.error = error;
    }

    public final void run() {
        owner.dismissDialog();
        LoginDialog loginDialog;
        if ((loginDialog = new LoginDialog(error)).doModal() == Dialog.CANCEL) {
            return;
        }
        // requestCancelled stays false while the wait dialog is up. The cancel handler sets it back to
        // true.
        Settings.requestCancelled = false;
        owner.waitDialog = new Dialog("Logging in, please wait...", new String[]{"Cancel"}, new int[]{Dialog.CANCEL}, Dialog.CANCEL, Bitmap.getPredefinedBitmap(3), 33554432L);
        owner.waitDialog.setDialogClosedListener(new DialogClosedListener() {
            public final void dialogClosed(Dialog dialog, int choice) {
                Settings.requestCancelled = true;
                owner.showLogin("Login cancelled.");
            }
        });
        owner.waitDialog.show();
        // Cleared before the new name and password are stored, so the saved settings never pair
        // the new credentials with hasCredentials still true.
        Settings.hasCredentials = false;
        Settings.userName = loginDialog.getUsername();
        Settings.userPassword = loginDialog.getPassword();
        // The last location and all settings are written before the request is queued.
        MainCanvas.instance.saveLastLocation();
        Settings.saveSettings();
        // Null here means no confirmation code; SignupConfirmTask calls the same builder with the
        // code the user entered.
        MainCanvas.instance.requestQueue.enqueue(MainCanvas.buildLoginRequest(null));
    }
}
