/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.system;

public class DeviceInfo {
    public static int getDeviceId() {
        return 0x2a51e;
    }

    public static String getDeviceName() {
        return "StandIn";
    }

    public static String getPlatformVersion() {
        return "1.0";
    }
}
