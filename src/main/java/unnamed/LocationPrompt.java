/*
 * Drives the location search prompt through one shared instance. show either hands off to the
 * BlackBerry platform handler or puts up a form with an optional error line, the location field,
 * and Search and Cancel commands. Pressing Search swaps in a "Searching location..." form and
 * queues a geocode request for the trimmed field text. Cancelling that form flags the request as
 * cancelled and returns to the prompt with a message, while Cancel on the prompt goes back to the
 * main canvas.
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
import javax.microedition.lcdui.TextField;

// search location screen
public final class LocationPrompt implements CommandListener
{
    private static LocationPrompt instance;

    /**
     * Creates the single instance on the first call and returns that same one afterwards.
     */
    public static LocationPrompt getInstance()
    {
        if (instance == null)
            instance = new LocationPrompt();
        return instance;
    }

    private Form form;
    private StringItem searchingItem;
    public TextField locationField;
    private StringItem errorItem;
    private Form searchForm;

    private LocationPrompt() {}

    /**
     * A null message shows only the field, while a non-null one also appears as an error line
     * above it; the same item and field are reused, so typed text survives repeat calls.
     */
    public final void show(String message)
    {
        if (Settings.isBlackBerry)
        {
            Settings.platformHandler.showLocationSearch(message);
        }
        else
        {
            // Create an input field since one may not have been created yet.
            if (message != null)
                if (errorItem == null)
                    errorItem = new StringItem("Error:", message);
                else
                    errorItem.setText(message);
            if (locationField == null)
                locationField = new TextField("Your location: ", "", 200, TextField.ANY);
            form = MiscUtils.createForm(form, "Set Location",
                                        message == null ? new Item[] { locationField } : new Item[] { errorItem, locationField },
                                        new Command[] { MainCanvas.instance.searchCommand, MainCanvas.instance.cancelCommand }, this);
            Display.getDisplay(Dranobex.instance).setCurrent(form);
        }
    }

    public final void commandAction(Command cmd, Displayable screen)
    {
        // The searching form carries only the cancel command, so any command from it means the
        // search is being cancelled.
        if (screen == searchForm)
        {
            Settings.requestCancelled = true;
            show("Search cancelled.");
        }
        else if (cmd == MainCanvas.instance.searchCommand)
        {
            if (searchingItem == null)
                searchingItem = new StringItem("", "Searching location...");
            searchForm = MiscUtils.createForm(searchForm, "Set Location", new Item[] { searchingItem }, new Command[] { MainCanvas.instance.cancelCommand }, this);
            Display.getDisplay(Dranobex.instance).setCurrent(searchForm);

            // Cleared before queuing, so a cancel from an earlier search does not carry over to
            // this one.
            Settings.requestCancelled = false;
            Display.getDisplay(Dranobex.instance).callSerially(new Runnable()
                             {
                                 public final void run()
                                 {
                                     MainCanvas.instance.requestQueue.enqueue(MainCanvas.geocodeRequest(locationField.getString().trim()));
                                 }
                             });
        }
        else
            Display.getDisplay(Dranobex.instance).setCurrent(MainCanvas.instance);    // going back
    }
}
