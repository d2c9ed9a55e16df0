/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui.component;

import net.rim.device.api.ui.Field;

public class CheckboxField extends Field {
    private final String label;
    private boolean checked;

    public CheckboxField(String label, boolean checked) {
        this.label = label;
        this.checked = checked;
    }

    /** The user's toggle (kept for the tests, which act as the user). */
    public void setChecked(boolean checked) {
        this.checked = checked;
        fieldChangeNotify(0);
    }

    public boolean getChecked() {
        return checked;
    }
}
