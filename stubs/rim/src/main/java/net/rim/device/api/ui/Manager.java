/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui;

import java.util.Vector;

public class Manager {
    private final Vector fields = new Vector();

    public void insert(Field field, int index) {
        fields.insertElementAt(field, index);
    }

    public void add(Field field) {
        fields.addElement(field);
    }
}
