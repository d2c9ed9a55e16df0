/*
 * Tells the user a new version is out. If they choose to update, it asks the platform to open the
 * update page and exits; any other outcome resumes the main screen. The single instance keeps its
 * form between calls. Settings.paused is set while the notice shows and cleared on any command
 * that does not lead to exit.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class UpdateNotifier implements CommandListener {
    private UpdateNotifier() {
    }

    private static UpdateNotifier instance;

    public static UpdateNotifier getInstance()
    {
        if(instance == null)
        {
            instance = new UpdateNotifier();
        }

        return instance;
    }

    private Form form;

    public final void showUpdateNotice(final String version, final String date)
    {
        if(Settings.isBlackBerry)
        {
            // Here the platform handler shows the notice, so no form is built and paused is left
            // unchanged.
            Settings.platformHandler.showUpdate(version, date);
        }
        else
        {
            final StringItem updateInfo = new StringItem(
                    "",
                    "New version of RoadWatch available, v" + version + " released on " + date +
                            (Settings.isBlackBerry ? "\n\nOpen Menu to update" : "")
            );

            form = MiscUtils.createForm(
              form,
              "Update",
              new Item[]{updateInfo},
              new Command[]{MainCanvas.instance.updateCommand, MainCanvas.instance.continueDialogCommand},
              this
            );

            Settings.paused = true;

            Display.getDisplay(Dranobex.instance).setCurrent(form);
        }
    }

    public final void commandAction(Command c, Displayable d)
    {

        if(c == MainCanvas.instance.updateCommand)
        {
            try
            {
                final boolean success = Dranobex.instance.platformRequest("http://roadwatch.example/m/update.php");

                // In MIDP, true from platformRequest means the application must exit before the
                // request is served, so it is destroyed here.
                if(success)
                {
                    Dranobex.instance.destroyApp(true);
                    return;
                }
            }
            catch(Exception e)
            {
                ErrorLog2.logException(e, false, "Error opening http://roadwatch.example/m/update.php");
            }
        }

        Settings.paused = false;

        // A false result, an exception or the continue command all end up here; startup runs only
        // if the canvas is not yet ready.
        if(!MainCanvas.instance.ready)
        {
            MainCanvas.instance.startup();
        }

        else
        {
            Display.getDisplay(Dranobex.instance).setCurrent(MainCanvas.instance);
        }
    }
}
