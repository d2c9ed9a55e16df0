/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.system;

public class WLANInfo {
    /** Disconnected (connected would be 4620). */
    public static int getWLANState() {
        return 4619;
    }
}
