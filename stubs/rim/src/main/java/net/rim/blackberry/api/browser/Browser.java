/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.blackberry.api.browser;

import net.rim.device.api.servicebook.ServiceRecord;

public class Browser {
    public static final String CID_BROWSERCONFIG = "BrowserConfig";

    private static final BrowserSession session = new BrowserSession();

    public static BrowserSession getDefaultSession() {
        return session;
    }

    public static long getTransportUid(ServiceRecord record) {
        return 0L;
    }
}
