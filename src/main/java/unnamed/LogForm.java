/*
 * Shows the error and debug logs, plus the map log when a map is given, in a form that listens to
 * its own Update, Clear and Back commands.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class LogForm extends javax.microedition.lcdui.Form implements javax.microedition.lcdui.CommandListener {
   public static final Command SHOW_LOG_COMMAND = new Command("Show log", Command.ITEM, 97);
   private Command updateCommand;
   private Command clearCommand;
   private Command backCommand;
   private final Displayable returnDisplayable;
   private final MIDlet midlet;
   private final MapView map;

   public LogForm(MapView map, MIDlet midlet, Displayable returnDisplayable) {
      super("Log");
      this.map = map;
      this.midlet = midlet;
      this.returnDisplayable = returnDisplayable;
      // Runs while updateCommand is still null, so the null argument matches the first branch and
      // fills the form once before any command exists.
      this.commandAction(this.updateCommand, this);
      this.updateCommand = new Command("Update", Command.SCREEN, 3001);
      this.clearCommand = new Command("Clear", Command.SCREEN, 3002);
      this.backCommand = new Command("Back", Command.BACK, 3003);
      this.addCommand(this.updateCommand);
      this.addCommand(this.clearCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.updateCommand) {
         // Removes the old items first, so each update replaces the text instead of adding to it.
         this.deleteAll();
         this.append("Error messages:\n" + ErrorLog2.getErrorLog() + "\n\nDebug messages:\n"
                + ErrorLog2.getDebugLog());
         // The map library keeps its own log.
         if (this.map != null) {
            this.append("\n\nMap messages:\n" + MapView.getLog());
         }
      } else if (command == this.clearCommand) {
         ErrorLog2.clearLogs();
         // Reruns Update so the form shows the now-empty logs.
         this.commandAction(this.updateCommand, displayable);
      } else if (command == this.backCommand) {
         // Hands the display back to the screen passed to the constructor.
         Display.getDisplay(this.midlet).setCurrent(this.returnDisplayable);
      }

   }
}
