/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui;

public interface FieldChangeListener {
    void fieldChanged(Field field, int context);
}
