/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.blackberry.api.browser;

/** The browser here only reports the page it is asked to show. */
public class BrowserSession {
    public void displayPage(String url) {
        System.out.println("Browser: " + url);
    }
}
