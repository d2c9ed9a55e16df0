/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui.component;

import net.rim.device.api.ui.Field;
import net.rim.device.api.ui.text.TextFilter;

public class BasicEditField extends Field {
    private String text;
    private TextFilter filter;

    public BasicEditField(String label, String initial) {
        text = initial == null ? "" : initial;
    }

    public String getText() {
        return text;
    }

    /** The user's typing (kept for the tests, which act as the user). */
    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public void setFilter(TextFilter filter) {
        this.filter = filter;
    }

    public void setNonSpellCheckable(boolean off) {
    }
}
