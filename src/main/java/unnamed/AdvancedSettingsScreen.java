/*
 * Form for advanced options: a "Keep Backlight On" toggle, present only when a platform handler
 * exists, and a button that deletes cached theme record stores. show builds the items lazily and
 * reloads the toggle from Settings.keepBacklightOn. OK copies the toggle back, applies it through
 * the handler, saves settings and refreshes the map view. OK and cancel both return to the screen
 * given to the constructor. The clear-cache button acts at once through the item command path, so
 * cancel does not undo it.
 */
package unnamed;

import com.dranobex.Dranobex;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class AdvancedSettingsScreen implements CommandListener, ItemCommandListener {
    /**
     * Screen made current again when the form is closed by either command.
     */
    private Displayable previous;
    private Form form;
    private ChoiceGroup miscChoice;
    private StringItem clearCacheItem;
    /**
     * Item command fired by the clear-cache button; commandAction(Command, Item) compares against
     * this instance.
     */
    private final Command clearCacheCommand = new Command("Clear Cache", Command.ITEM, 116);

    public AdvancedSettingsScreen(Displayable previousScreen) {
        previous = previousScreen;
    }

    public final void show() {
        // The toggle exists only if a platform handler is available at show time; if the handler
        // appears later, the choice is created on that later show.
        if (miscChoice == null && Settings.platformHandler != null) {
            miscChoice = new ChoiceGroup("Miscellaneous Settings:", ChoiceGroup.MULTIPLE, new String[]{"Keep Backlight On"}, null);
        }
        if (clearCacheItem == null) {
            clearCacheItem = new StringItem("", "Clear Cached Themes", StringItem.BUTTON);
            clearCacheItem.setDefaultCommand(clearCacheCommand);
        }
        clearCacheItem.setItemCommandListener(this);
        // Items are collected in a Vector first because the toggle may be absent, then copied into
        // the exact-size array that createForm takes.
        final Vector items = new Vector();
        if (Settings.platformHandler != null) items.addElement(miscChoice);
        items.addElement(clearCacheItem);
        final Item array[] = new Item[items.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = (Item)items.elementAt(i);
        }
        form = MiscUtils.createForm(form, "Advanced Settings", array, new Command[]{MainCanvas.instance.okCommand, MainCanvas.instance.cancelCommand}, this);

        // Flags are reloaded from saved settings on each show, so a toggle changed and then
        // cancelled shows its saved value again.
        if (miscChoice != null) {
            miscChoice.setSelectedFlags(new boolean[]{Settings.keepBacklightOn});
        }

        Display.getDisplay(Dranobex.instance).setCurrent(form);
    }

    public final void commandAction(Command command, Displayable disp) {
        if (command == MainCanvas.instance.okCommand) {
            // Without the toggle the saved value is kept, so the comparison below finds no change.
            boolean keepBacklightOn = miscChoice != null ? miscChoice.isSelected(0) : Settings.keepBacklightOn;
            if (keepBacklightOn != Settings.keepBacklightOn) {
                Settings.keepBacklightOn = keepBacklightOn;
                // Apply the change right away where the platform is available
                if (Settings.platformHandler != null) {
                    if (keepBacklightOn)
                        Settings.platformHandler.keepBacklightOn();
                    else
                        Settings.platformHandler.restoreBacklight();
                }
            }

            // Location and settings are saved on OK even when nothing changed, and the user is
            // asked to restart.
            MainCanvas.instance.saveLastLocation();
            Settings.saveSettings();
            MainCanvas.instance.showMessage("Settings saved, please restart the application");
            MainCanvas.instance.refreshView(false);
            MainCanvas.instance.requestRedraw(1);
        }
        Display.getDisplay(Dranobex.instance).setCurrent(previous);
    }

    public final void commandAction(Command command, Item item) {
        if (command == clearCacheCommand) {
            // Removes every record store whose name starts with the theme prefix; the form stays
            // open afterwards.
            RecordStoreUtil.deleteRecordStoresWithPrefix("DranobexTheme_");
            MainCanvas.instance.showMessage("All cached theme sounds were removed.");
        }
    }
}
