// Stand-in for the phone's command menu on full-screen screens: MicroEmulator 2.0.4 sends its soft keys
// to a full-screen Canvas as plain key codes, so that screen's commands could not be reached. This
// starts MicroEmulator (org.microemu.app.Main) with the same arguments; F10 lists the current
// screen's commands and runs the chosen one, as a phone's Options soft key does.
package emulator;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public final class CommandMenu {
    public static void main(String[] args) throws Exception {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
            if (e.getID() != KeyEvent.KEY_PRESSED || e.getKeyCode() != KeyEvent.VK_F10) return false;
            SwingUtilities.invokeLater(CommandMenu::show);
            return true;
        });
        System.out.println("F10 opens the command menu of the current screen.");
        Class.forName("org.microemu.app.Main").getMethod("main", String[].class).invoke(null, (Object) args);
    }

    static void show() {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        DisplayAccess display = midlet == null ? null : midlet.getDisplayAccess();
        Displayable current = display == null ? null : display.getCurrent();
        if (current == null) return;
        Vector<?> commands;
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            commands = (Vector<?>) m.invoke(current);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        if (commands.isEmpty()) return;
        String[] labels = new String[commands.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = ((Command) commands.get(i)).getLabel();
        Object choice = JOptionPane.showInputDialog(null, "Command", "Options",
                JOptionPane.PLAIN_MESSAGE, null, labels, labels[0]);
        for (int i = 0; i < labels.length; i++) {
            if (labels[i].equals(choice)) {
                display.commandAction((Command) commands.get(i), current);
                return;
            }
        }
    }
}
