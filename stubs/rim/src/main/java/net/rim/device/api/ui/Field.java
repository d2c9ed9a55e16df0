/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui;

public class Field {
    private FieldChangeListener changeListener;
    private boolean editable = true;

    public boolean trackwheelClick(int status, int time) {
        return false;
    }

    public boolean keyChar(char key, int status, int time) {
        return false;
    }

    public void setChangeListener(FieldChangeListener listener) {
        changeListener = listener;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Tells the change listener of a change by the user. */
    protected void fieldChangeNotify(int context) {
        if (changeListener != null) {
            changeListener.fieldChanged(this, context);
        }
    }
}
