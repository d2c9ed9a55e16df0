/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui.component;

/** At most one of its buttons is selected. */
public class RadioButtonGroup {
    RadioButtonField selected;

    void add(RadioButtonField button, boolean select) {
        if (select) {
            selected = button;
        }
    }
}
