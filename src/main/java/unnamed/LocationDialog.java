/*
 * Runs the set-location flow on LCDUI: an entry form for a place name, then a searching form while
 * a geocode request is queued on the map screen's downloader. On BlackBerry the whole dialog is
 * handed to the platform handler instead. One shared instance keeps its forms and text field,
 * which MiscUtils.createForm reuses, and commandAction moves between the forms and the map.
 * Cancelling the search sets Settings.requestCancelled and reopens the entry form with a message.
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

public final class LocationDialog implements CommandListener {

    /**
     * Created lazily; its widgets are kept across calls, so typed text persists between showings.
     */
    private static LocationDialog instance;

    private Form form;
    private StringItem searchingItem;
    private Form searchForm;
    private StringItem errorItem;

    public TextField locationField;

    public static LocationDialog getInstance() {
        if (instance == null) {
            instance = new LocationDialog();
        }
        return instance;
    }

    private LocationDialog() {
    }

    /**
     * Shows the location dialog, optionally displaying an error message.
     *
     * @param error the error message to display, or null for no error
     */
    public final void showForm(String error) {
        if (Settings.isBlackBerry) {
            Settings.platformHandler.showLocationSearch(error);
        } else {
            // The error item is built once and then only has its text replaced; it is shown only
            // when error is non-null.
            if (error != null) {
                if (errorItem == null) {
                    errorItem = new StringItem("Error:", error);
                } else {
                    errorItem.setText(error);
                }
            }
            // Created once, so the place typed before a failed or cancelled search is still in the
            // field when the form reopens.
            if (locationField == null) {
                locationField = new TextField("Your location: ", "", 200, TextField.ANY);
            }

            if (error == null) {
                form = MiscUtils.createForm(form, "Set Location",
                        new Item[]{locationField},
                        new Command[]{MapScreen.instance.searchCommand, MapScreen.instance.cancelCommand},
                        this);
            } else {
                // With an error, the error item goes above the location field.
                Item[] items = {errorItem, locationField};
                Command[] cmds = {MapScreen.instance.searchCommand, MapScreen.instance.cancelCommand};
                form = MiscUtils.createForm(form, "Set Location", items, cmds, this);
            }

            Display.getDisplay(Dranobex.instance).setCurrent(form);
        }
    }


    public final void commandAction(Command cmd, Displayable screen) {
        // Any command from the searching form, which carries only Cancel, counts as cancelling;
        // the flag is set before the entry form reopens.
        if (screen == searchForm) {
            Settings.requestCancelled = true;
            showForm("Search cancelled.");
        } else if (cmd == MapScreen.instance.searchCommand) {
            if (searchingItem == null) {
                searchingItem = new StringItem("", "Searching location...");
            }
            searchForm = MiscUtils.createForm(searchForm, "Set Location",
                    new Item[]{searchingItem},
                    new Command[]{MapScreen.instance.cancelCommand},
                    this);

            Display.getDisplay(Dranobex.instance).setCurrent(searchForm);

            // Cleared before queuing, so a cancel from an earlier search does not mark this one as
            // cancelled.
            Settings.requestCancelled = false;

            // The request is queued later on the event thread through callSerially, after this
            // handler has returned and the searching form has been set.
            Display.getDisplay(Dranobex.instance).callSerially(new Runnable() {

                public final void run() {
                    MapScreen.instance.downloader.enqueue(
                            MapScreen.geocodeRequest(locationField.getString().trim())
                    );
                }
            });
        } else {
            // Cancel on the entry form, or any other command, returns to the map.
            Display.getDisplay(Dranobex.instance).setCurrent(MapScreen.instance);
        }
    }
}
