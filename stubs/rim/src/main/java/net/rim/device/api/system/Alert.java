/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.system;

public class Alert {
    /** The stand-in device has no vibrator. */
    public static void startVibrate(int duration) {
    }
}
