/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui.component;

public class ObjectChoiceField extends ChoiceField {
    private final Object[] choices;

    public ObjectChoiceField(String label, Object[] choices, int initialIndex) {
        this.choices = choices;
        selectedIndex = initialIndex;
    }
}
