package unnamed;

import java.lang.reflect.Field;

import net.rim.device.api.ui.UiApplication;
import net.rim.device.api.ui.component.BasicEditField;
import net.rim.device.api.ui.component.Dialog;

/** Test helper for the BlackBerry tests: acts as the user on the dialogs of the net.rim stand-in. */
final class BlackBerryUser {
    static final UiApplication app = UiApplication.getUiApplication();

    /** Waits for a dialog of this type on top and returns it. */
    static <T extends Dialog> T await(Class<T> type) throws InterruptedException {
        UiDriver.waitFor(() -> type.isInstance(app.getActiveScreen()));
        return type.cast(app.getActiveScreen());
    }

    /** Presses the button with this value and waits until the dialog is gone. */
    static void choose(Dialog d, int value) throws InterruptedException {
        app.invokeLater(() -> d.select(value));
        UiDriver.waitFor(() -> !d.isDisplayed());
    }

    /** Clicks a field of the dialog (a button, or the given row of a list). */
    static void click(Dialog d, String field, int row) {
        net.rim.device.api.ui.Field f = get(d, field);
        if (row >= 0) {
            ((net.rim.device.api.ui.component.ObjectListField) f).setSelectedIndex(row);
        }
        app.invokeLater(() -> f.trackwheelClick(0, 0));
    }

    static void type(Dialog d, String field, String text) {
        ((BasicEditField) get(d, field)).setText(text);
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no field " + name + " in " + o.getClass());
    }
}
