/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui.container;

import net.rim.device.api.ui.Manager;

public class DialogFieldManager extends Manager {
    private final Manager custom = new Manager();

    public Manager getCustomManager() {
        return custom;
    }
}
