/*
 * Runs on the UI event thread to ask for a location with GeocodeDialog, then shows a cancellable
 * wait dialog and queues a geocode request for the entered location. The wait dialog is stored in
 * the owner's waitDialog so the owner's dismissDialog can close it. Its close listener marks the
 * request cancelled and reopens the search with a message.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.DialogClosedListener;

public final class LocationSearchTask implements Runnable {
    public final AppDialogController owner;
    private final String error;

    public LocationSearchTask(AppDialogController owner, String error) {
        this.owner = owner;
        this.error = error;
    }

    /**
     * Closes any earlier wait dialog first. Cancelling the address form leaves requestCancelled and the
     * request queue untouched.
     */
    public final void run() {
        owner.dismissDialog();
        GeocodeDialog locationDialog;
        if ((locationDialog = new GeocodeDialog(error)).doModal() == Dialog.CANCEL) {
            return;
        }
        // Cleared before the request is queued; only the close listener below sets it back to
        // true.
        Settings.requestCancelled = false;
        owner.waitDialog = new Dialog("Searching location...", new String[]{"Cancel"}, new int[]{Dialog.CANCEL}, Dialog.CANCEL, Bitmap.getPredefinedBitmap(3), 33554432L);
        owner.waitDialog.setDialogClosedListener(new DialogClosedListener() {
            public final void dialogClosed(Dialog dialog, int choice) {
                Settings.requestCancelled = true;
                // Any close that still has this listener attached counts as a cancel, because
                // dismissDialog removes the listener before closing the dialog itself.
                owner.showLocationSearch("Search cancelled.");
            }
        });
        owner.waitDialog.show();
        // Queued only after the wait dialog is shown and stored in owner.waitDialog.
        MainCanvas.instance.requestQueue.enqueue(MainCanvas.geocodeRequest(locationDialog.getLocation()));
    }
}
