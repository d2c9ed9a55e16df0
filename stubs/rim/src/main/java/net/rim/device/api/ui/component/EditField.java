/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui.component;

public class EditField extends BasicEditField {
    public EditField(String label, String initial) {
        super(label, initial);
    }
}
