/*
 * Keeps two in-memory text logs, newest entry first, and a full-screen form for fatal errors.
 * Debug entries go only to the debug log, while errors and exceptions are inserted into both logs.
 * initialize() must run once before any logging, because the buffers stay null until then. Each
 * public log method is synchronized on the class, so entries from different threads do not
 * interleave. A fatal exception replaces the current screen with the form, whose Exit command ends
 * the MIDlet or defers to the main canvas.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ErrorLog2
{
	/**
	 * Guards against a second call appending the text item and Exit command to the shared form
	 * again.
	 */
	private static boolean initialized = false;
	
	private static StringBuffer debugLog;
	private static StringBuffer errorLog;
	
	private static final Form fatalForm = new Form("Fatal Error");
	private static final StringItem fatalText = new StringItem("", "");
	private static final Command exitCommand = new Command("Exit", Command.EXIT, 101);

	private ErrorLog2()
	{
	}

	public static void initialize()
	{
		if (ErrorLog2.initialized)
		{
			return;
		}
		
		// Both buffers start above the 4096 trim threshold, so a full log plus one new entry fits
		// without regrowing.
		ErrorLog2.debugLog = new StringBuffer(4608);
		ErrorLog2.errorLog = new StringBuffer(4608);
		
		ErrorLog2.fatalForm.append(ErrorLog2.fatalText);
		ErrorLog2.fatalForm.addCommand(ErrorLog2.exitCommand);
		ErrorLog2.fatalForm.setCommandListener(new CommandListener()
		{
			public final void commandAction(Command comm, Displayable disp)
			{
				// Exit from the fatal screen is routed to the main canvas's own exit command
				// handling; before the canvas exists the MIDlet just ends.
				if (MainCanvas.instance == null)
					Dranobex.instance.notifyDestroyed();
				else
					MainCanvas.instance.commandAction(MainCanvas.instance.exitCommand, disp);
			}
		});
		
		ErrorLog2.initialized = true;
	}
	
	/**
	 * Trims before inserting, so a log can briefly exceed 4096 characters until the next call.
	 */
	public static synchronized void logDebug(String text)
	{
		ErrorLog2.trimLogs();
		
		StringBuffer buffer = new StringBuffer(512);
		buffer.append(MiscUtils.formatTime(System.currentTimeMillis()));
		buffer.append(": DEBUG: ");
		buffer.append(text);
		buffer.append('\n');
		
		// Inserting at index 0 keeps the newest entry at the start, which is the part trimLogs
		// keeps.
		ErrorLog2.debugLog.insert(0, buffer);		
	}
	
	/**
	 * Once a log reaches 4096 characters, only its first 2048 (newest) characters are kept, even
	 * if that cuts an entry mid-line. For example, a 4200-character log drops its last 2152
	 * characters.
	 */
	private static void trimLogs()
	{
		if (ErrorLog2.debugLog.length() >= 4096)
		{
			ErrorLog2.debugLog.delete(2048, ErrorLog2.debugLog.length());
		}
		if (ErrorLog2.errorLog.length() >= 4096)
		{
			ErrorLog2.errorLog.delete(2048, ErrorLog2.errorLog.length());
		}
	}
	
	public static synchronized void logError(String text)
	{
		ErrorLog2.trimLogs();
		
		StringBuffer buffer = new StringBuffer(512);
		buffer.append(MiscUtils.formatTime(System.currentTimeMillis()));
		buffer.append(": ERROR: ");
		buffer.append(text);
		buffer.append('\n');
		
		ErrorLog2.errorLog.insert(0, buffer);		
		// The same formatted entry also goes into the debug log, so that log shows errors in order
		// among debug messages.
		ErrorLog2.debugLog.insert(0, buffer);		
	}
	
	public static synchronized void clearLogs()
	{
		ErrorLog2.debugLog.delete(0, ErrorLog2.debugLog.length());
		ErrorLog2.errorLog.delete(0, ErrorLog2.errorLog.length());
	}
	
	public static synchronized String getErrorLog()
	{
		return ErrorLog2.errorLog.toString();
	}
	
	public static synchronized String getDebugLog()
	{
		return ErrorLog2.debugLog.toString();
	}
	
	/**
	 * The stack trace goes to standard output, while the log entry records only the class name,
	 * the given text and the exception message.
	 */
	public static synchronized void logException(Exception ex, boolean fatal, String text)
	{
		ex.printStackTrace();
		
		StringBuffer buffer = new StringBuffer(512);
		buffer.append(MiscUtils.formatTime(System.currentTimeMillis()));
		
		if (fatal)
		{
			buffer.append(": FATAL ERROR: ");
		}
		else
		{
			buffer.append(": ERROR: ");
		}
		
		buffer.append("EX: ");
		buffer.append(ex.getClass().getName());
		buffer.append(", DESC: ");
		buffer.append(text);
		buffer.append(", MSG: ");
		buffer.append(ex.getMessage());
		buffer.append('\n');
		
		ErrorLog2.trimLogs();
		ErrorLog2.errorLog.insert(0, buffer);
		ErrorLog2.debugLog.insert(0, buffer);
		
		if (fatal)
		{
			// The form shows the new entry first, followed by the whole error and debug logs,
			// which already include this entry at their start.
			ErrorLog2.fatalText.setText(buffer.toString() + "\n\nPrevious error messages:\n" + ErrorLog2.errorLog.toString() + "\n\nPrevious debug messages:\n" + ErrorLog2.debugLog.toString());
			Display.getDisplay(Dranobex.instance).setCurrent(ErrorLog2.fatalForm);
		}
	}
}
