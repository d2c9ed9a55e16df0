/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.blackberry.api.phone;

public class Phone {
    /** The stand-in device has no phone number. */
    public static String getDevicePhoneNumber(boolean format) {
        return null;
    }
}
