/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui.component;

import net.rim.device.api.ui.Field;

public class LabelField extends Field {
    private final Object text;

    public LabelField() {
        this("", 0L);
    }

    public LabelField(Object text) {
        this(text, 0L);
    }

    public LabelField(Object text, long style) {
        this.text = text;
    }
}
