/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui;

import java.util.Vector;

import net.rim.device.api.system.Application;
import net.rim.device.api.ui.component.Dialog;

public class UiApplication extends Application {
    private static final UiApplication app = new UiApplication();
    private final Vector screens = new Vector();

    public static UiApplication getUiApplication() {
        return app;
    }

    /** The dialog on top, the one the user answers (kept for the tests, which act as the user); null if none. */
    public Dialog getActiveScreen() {
        synchronized (screens) {
            return screens.isEmpty() ? null : (Dialog) screens.lastElement();
        }
    }

    /** Stand-in internal: the dialog stack. */
    public void pushScreen(Dialog dialog) {
        synchronized (screens) {
            screens.addElement(dialog);
        }
    }

    /** Stand-in internal. */
    public void popScreen(Dialog dialog) {
        synchronized (screens) {
            screens.removeElement(dialog);
        }
        wake();
    }
}
