/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.servicebook;

/** The stand-in service book holds no records, so these are never read. */
public class ServiceRecord {
    public boolean isValid() {
        return false;
    }

    public boolean isDisabled() {
        return true;
    }

    public String getName() {
        return null;
    }

    public int getEncryptionMode() {
        return 0;
    }

    public String getAPN() {
        return null;
    }
}
