/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.system;

public class Bitmap {
    private final int id;

    private Bitmap(int id) {
        this.id = id;
    }

    public static Bitmap getPredefinedBitmap(int id) {
        return new Bitmap(id);
    }
}
