/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui.component;

public interface DialogClosedListener {
    void dialogClosed(Dialog dialog, int choice);
}
