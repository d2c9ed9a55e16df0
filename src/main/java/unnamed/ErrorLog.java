/*
 * Keeps two in-memory text logs, debug and error, each with the newest entry first and cut back
 * when it grows large. It also holds a prebuilt full-screen form for fatal errors. logException
 * prints the stack trace and prepends a timestamped line to the error log. When the error is
 * fatal, it also fills the form with that line plus both logs and makes the form current.
 * initErrorForm must run before a fatal error for the form to show its text and an Exit command.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ErrorLog {
    private static final Form fatalForm = new Form("Fatal Error");

    private static final StringItem fatalText = new StringItem("", "");

    private static final Command exitCommand = new Command("Exit", Command.EXIT, 101);

    private static final StringBuffer debugLog = new StringBuffer();

    private static final StringBuffer errorLog = new StringBuffer();

    private static boolean initialized = false;

    private ErrorLog() {
    }

    /**
     * The initialized flag makes repeat calls do nothing, so the text item and the Exit command
     * are appended only once. Exit is routed to MapScreen's own exit handling.
     */
    public static void initErrorForm() {
        if (initialized) {
            return;
        }
        fatalForm.append(fatalText);
        fatalForm.addCommand(exitCommand);
        fatalForm.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                MapScreen.instance.commandAction(MapScreen.instance.exitCommand, displayable);
            }
        });
        initialized = true;
    }

    /**
     * Entries are inserted at the front, so keeping the first 4096 characters keeps the newest
     * ones. Trimming runs before each insert, so a log can go past 8192 until the next call; at
     * 8200 characters it is cut to 4096, and then the new line is added.
     */
    private static void trimLogs() {
        if (debugLog.length() >= 8192) {
            debugLog.delete(4096, debugLog.length());
        }
        if (errorLog.length() >= 8192) {
            errorLog.delete(4096, errorLog.length());
        }
    }

    public static void clearLogs() {
        debugLog.delete(0, debugLog.length());
        errorLog.delete(0, errorLog.length());
    }

    public static void logDebug(String message) {
        trimLogs();
        StringBuffer sb = new StringBuffer(512);
        sb.append(MiscUtils.formatTime(System.currentTimeMillis()));
        sb.append(": DEBUG: ");
        sb.append(message);
        sb.append('\n');
        debugLog.insert(0, sb);
    }

    public static void logError(String message) {
        trimLogs();
        StringBuffer sb = new StringBuffer(512);
        sb.append(MiscUtils.formatTime(System.currentTimeMillis()));
        sb.append(": ERROR: ");
        sb.append(message);
        sb.append('\n');
        errorLog.insert(0, sb);
    }

    /**
     * The description and the exception message are appended as given, so a null in either shows
     * up as the text null.
     */
    public static void logException(Exception exception, boolean isFatal, String description) {
        exception.printStackTrace();
        trimLogs();
        StringBuffer sb = new StringBuffer();
        sb.append(MiscUtils.formatTime(System.currentTimeMillis()));
        if (isFatal) {
            sb.append(": FATAL ERROR: ");
        }
        else {
            sb.append(": ERROR: ");
        }
        sb.append("EX: ");
        sb.append(exception.getClass().getName());
        sb.append(", DESC: ");
        sb.append(description);
        sb.append(", MSG: ");
        sb.append(exception.getMessage());
        sb.append('\n');
        errorLog.insert(0, sb);
        if (isFatal) {
            // The error log already starts with the new entry, so the form shows that line and
            // then shows it again at the top of the previous messages.
            fatalText.setText(sb.toString() + "\n\nPrevious error messages:\n" + errorLog.toString()
                    + "\n\nPrevious debug messages:\n" + debugLog.toString());
            Display.getDisplay(Dranobex.instance).setCurrent(fatalForm);
        }
    }

    public static String getLogText() {
        return "Error messages:\n" + errorLog.toString() + "\n\nDebug messages:\n"
                + debugLog.toString();
    }
}
