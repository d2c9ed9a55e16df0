/*
 * Runs on the UI event thread. It closes any earlier wait dialog, shows the signup form until the
 * input passes validation or the user cancels, then shows a cancellable wait dialog and queues the
 * request built by SignupDialog.buildRequest. Cancelling the wait dialog reopens this form with
 * "Signup cancelled.".
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.DialogClosedListener;

public final class SignupTask implements Runnable {
    public final AppDialogController owner;
    private final String error;

    public SignupTask(AppDialogController owner, String error) {
        this.owner = owner;
        this.error = error;
    }

    public final void run() {
        SignupDialog dialog;
        owner.dismissDialog();
        // The constructor's error is shown only on the first form; later passes show the message
        // returned by validate.
        String error = this.error;
        // Loops while validate returns a message, building a new form each time with that message;
        // a null result means the input is accepted. Cancelling on any pass ends the task without
        // queuing a request.
        do {
            if ((dialog = new SignupDialog(error)).doModal() == Dialog.CANCEL) {
                return;
            }
        } while ((error = dialog.validate()) != null);
        Settings.requestCancelled = false;
        owner.waitDialog = new Dialog("Signing up, please wait...", new String[]{"Cancel"}, new int[]{Dialog.CANCEL}, Dialog.CANCEL, Bitmap.getPredefinedBitmap(3), 33554432L);
        owner.waitDialog.setDialogClosedListener(new DialogClosedListener() {
            public final void dialogClosed(Dialog dialog, int choice) {
                Settings.requestCancelled = true;
                owner.showSignup("Signup cancelled.");
            }
        });
        owner.waitDialog.show();
        // The request comes from a static SignupDialog method rather than from the accepted dialog
        // instance.
        MainCanvas.instance.requestQueue.enqueue(SignupDialog.buildRequest());
    }
}
