/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.ui.component;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.UiApplication;
import net.rim.device.api.ui.container.DialogFieldManager;

/**
 * doModal() shows the dialog and waits, running the invokeLater queue on the event thread, until
 * select(value) or close() ends it; it returns the selected value, or the default choice.
 */
public class Dialog {
    public static final int OK = 0;
    public static final int CANCEL = -1;

    private final String title;
    private final Object[] choices;
    private final int[] values;
    private final int defaultChoice;
    private final DialogFieldManager delegate = new DialogFieldManager();
    private DialogClosedListener closedListener;
    private volatile boolean displayed;
    private volatile Integer selected;

    public Dialog(String title, Object[] choices, int[] values, int defaultChoice, Bitmap bitmap, long style) {
        this.title = title;
        this.choices = choices;
        this.values = values;
        this.defaultChoice = defaultChoice;
    }

    public static void inform(String message) {
        new Dialog(message, new Object[] { "OK" }, new int[] { OK }, OK, null, 0L).doModal();
    }

    public int doModal() {
        show();
        UiApplication.getUiApplication().dispatchWhile(() -> displayed);
        return choice();
    }

    public void show() {
        selected = null;
        displayed = true;
        UiApplication.getUiApplication().pushScreen(this);
    }

    public void select(int value) {
        selected = Integer.valueOf(value);
        close();
    }

    public void close() {
        if (!displayed) {
            return;
        }
        displayed = false;
        UiApplication.getUiApplication().popScreen(this);
        if (closedListener != null) {
            closedListener.dialogClosed(this, choice());
        }
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDialogClosedListener(DialogClosedListener listener) {
        closedListener = listener;
    }

    public Manager getDelegate() {
        return delegate;
    }

    private int choice() {
        return selected != null ? selected.intValue() : defaultChoice;
    }
}
