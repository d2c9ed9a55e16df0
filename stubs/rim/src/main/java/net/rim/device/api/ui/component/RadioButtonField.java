/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui.component;

import net.rim.device.api.ui.Field;

public class RadioButtonField extends Field {
    private final RadioButtonGroup group;

    public RadioButtonField(String label, RadioButtonGroup group, boolean selected) {
        this.group = group;
        group.add(this, selected);
    }

    /** The user's choice (kept for the tests, which act as the user). */
    public void setSelected(boolean selected) {
        group.add(this, selected);
    }

    public boolean isSelected() {
        return group.selected == this;
    }
}
