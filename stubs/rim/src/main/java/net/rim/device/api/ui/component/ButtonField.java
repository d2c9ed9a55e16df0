/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui.component;

import net.rim.device.api.ui.Field;

public class ButtonField extends Field {
    private final String label;

    public ButtonField(String label) {
        this(label, 0L);
    }

    public ButtonField(String label, long style) {
        this.label = label;
    }
}
