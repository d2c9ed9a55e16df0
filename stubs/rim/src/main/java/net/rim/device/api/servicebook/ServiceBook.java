/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.servicebook;

/** The stand-in device has an empty service book. */
public class ServiceBook {
    private static final ServiceBook book = new ServiceBook();

    public static ServiceBook getSB() {
        return book;
    }

    public ServiceRecord[] findRecordsByCid(String cid) {
        return new ServiceRecord[0];
    }

    public ServiceRecord[] findRecordsByUid(long uid) {
        return new ServiceRecord[0];
    }
}
