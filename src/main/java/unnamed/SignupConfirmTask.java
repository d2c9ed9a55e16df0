/*
 * Runs on the UI event thread. It closes any earlier wait dialog, asks for the signup confirmation
 * code, then shows a cancellable wait dialog and queues a login request built with the trimmed
 * code. Cancelling the code form ends the task; cancelling the wait dialog returns the user to the
 * signup form, not to this one.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.DialogClosedListener;

public final class SignupConfirmTask implements Runnable {
    public final AppDialogController owner;

    public SignupConfirmTask(AppDialogController owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.dismissDialog();
        ConfirmSignupDialog confirmSignupDialog;
        if ((confirmSignupDialog = new ConfirmSignupDialog()).doModal() == Dialog.CANCEL) {
            return;
        }
        Settings.requestCancelled = false;
        owner.waitDialog = new Dialog("Confirming account, please wait...", new String[]{"Cancel"}, new int[]{Dialog.CANCEL}, Dialog.CANCEL, Bitmap.getPredefinedBitmap(3), 33554432L);
        owner.waitDialog.setDialogClosedListener(new DialogClosedListener() {
            public final void dialogClosed(Dialog dialog, int choice) {
                Settings.requestCancelled = true;
                owner.showSignup("Signup cancelled.");
            }
        });
        owner.waitDialog.show();
        // Spaces around the code are trimmed, so " 1234 " is sent as "1234".
        MainCanvas.instance.requestQueue.enqueue(MainCanvas.buildLoginRequest(confirmSignupDialog.getCode().trim()));
    }
}
