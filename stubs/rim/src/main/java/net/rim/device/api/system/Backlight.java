/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.system;

public class Backlight {
    private static boolean on;
    private static int timeout = getTimeoutDefault();

    public static void enable(boolean enable, int timeoutSeconds) {
        on = enable;
        timeout = timeoutSeconds;
    }

    public static int getTimeoutDefault() {
        return 30;
    }
}
