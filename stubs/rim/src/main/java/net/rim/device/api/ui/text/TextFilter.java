/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui.text;

public class TextFilter {
    private final int type;

    private TextFilter(int type) {
        this.type = type;
    }

    public static TextFilter get(int type) {
        return new TextFilter(type);
    }
}
