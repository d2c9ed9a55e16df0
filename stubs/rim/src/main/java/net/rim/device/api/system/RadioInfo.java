/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.system;

/** No WLAN, no network name. */
public class RadioInfo {
    public static int getActiveWAFs() {
        return 0;
    }

    public static int getSignalLevel(int waf) {
        return -256;
    }

    public static String getCurrentNetworkName() {
        return null;
    }
}
