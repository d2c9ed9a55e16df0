/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui.component;

import net.rim.device.api.ui.Field;

public class GaugeField extends Field {
    private final int min;
    private final int max;
    private int value;

    public GaugeField(String label, int min, int max, int start, long style) {
        this.min = min;
        this.max = max;
        setValue(start);
    }

    public void setValue(int value) {
        this.value = Math.max(min, Math.min(max, value));
    }

    public int getValue() {
        return value;
    }
}
