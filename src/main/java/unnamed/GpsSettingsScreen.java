/*
 * Lets the user turn GPS on or off and pick no receiver, the platform location receiver or a
 * Bluetooth receiver, then stores the choice in Settings and refreshes the main canvas. show
 * builds and displays the form from the current state. commandAction handles OK and Cancel, and
 * also the completion commands of the Bluetooth task, which this object listens to. A Bluetooth
 * choice is saved in two steps: OK only starts the task, and readBluetoothUrl finishes the save
 * once DONE_COMMAND arrives.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class GpsSettingsScreen implements CommandListener {
  private Displayable previousScreen;
  private Form settingsForm;
  private StringItem hintItem;
  private ChoiceGroup gpsToggle;
  private ChoiceGroup gpsSourceChoice;
  private BackgroundTask bluetoothHandler;

  public GpsSettingsScreen(Displayable parent) {
    previousScreen = parent;
  }

  public final void show() {
    // Items are created only on the first call and kept, so later calls reuse them and only reset
    // their selection below.
    if (hintItem == null) {
      hintItem = new StringItem("", "You may need to exit and restart the application after changing any of the following options.");
    }
    if (gpsToggle == null) {
      gpsToggle = new ChoiceGroup("GPS:", ChoiceGroup.MULTIPLE, new String[]{"Enabled"}, null);
    }
    if (gpsSourceChoice == null) {
      gpsSourceChoice = new ChoiceGroup("Select GPS:", ChoiceGroup.EXCLUSIVE, new String[]{"None", "Auto/Internal", "Bluetooth"}, null);
    }

    settingsForm = MiscUtils.createForm(settingsForm, "GPS Settings", new Item[]{hintItem, gpsToggle, gpsSourceChoice}, new Command[]{MainCanvas.instance.okCommand, MainCanvas.instance.cancelCommand}, this);
    gpsToggle.setSelectedIndex(0, Settings.gpsOn);
    // Receiver indexes -1, 0 and 1 map to choices 0, 1 and 2, so an index of -1 selects None.
    gpsSourceChoice.setSelectedIndex(MainCanvas.instance.gpsTracker.activeIndex + 1, true);
    Display.getDisplay(Dranobex.instance).setCurrent(settingsForm);
  }

  public final void commandAction(Command cmd, Displayable displayable) {
    // These two commands come from the Bluetooth task, whose listener is set to this screen.
    if (cmd == BackgroundTask.DONE_COMMAND) {
      readBluetoothUrl();
      return;
    }

    if (cmd == BackgroundTask.CANCEL_COMMAND) {
      returnToPrevious();
      return;
    }

    // Any other command, such as Cancel, skips saving and falls through to the final line, which
    // returns to the previous screen.
    if (cmd == MainCanvas.instance.okCommand) {
      Settings.gpsOn = gpsToggle.isSelected(0);

      switch (gpsSourceChoice.getSelectedIndex()) {
        case 0:
          Settings.locationSource = "";
          MainCanvas.instance.gpsTracker.setActiveReceiver(-1, true);
          break;
        case 1:
          if (!Settings.hasLocationApi) {
            MainCanvas.instance.showMessage("Auto/Internal GPS not supported");
            // Returns before anything is saved or the previous screen is shown.
            return;
          }

          Settings.locationSource = "Internal";
          MainCanvas.instance.gpsTracker.setActiveReceiver(0, true);
          break;
        case 2:
          if (!Settings.hasBluetooth) {
            MainCanvas.instance.showMessage("Bluetooth GPS not supported");
            return;
          }

          // The Bluetooth class is loaded by name on first use and kept for later selections. If
          // it cannot be created, the error is logged and nothing changes.
          if (bluetoothHandler == null) {
            try {
              bluetoothHandler = (BackgroundTask) Class.forName("unnamed.BluetoothDeviceList").newInstance();
              bluetoothHandler.listener = this;
            }
            catch (Exception err) {
              ErrorLog2.logException(err, false, "Error instantiating Bluetooth class");
              return;
            }
          }

          bluetoothHandler.cancel();
          // Nothing is saved yet; the settings are stored only when the task sends DONE_COMMAND.
          return;
        default:
          Display.getDisplay(Dranobex.instance).setCurrent(new Alert("Not implemented yet"));
          return;
      }

      MainCanvas.instance.saveLastLocation();
      Settings.saveSettings();
      MainCanvas.instance.updateGpsCommand(true);
      MainCanvas.instance.refreshView(false);
    }

    Display.getDisplay(Dranobex.instance).setCurrent(previousScreen);
  }

  /**
   * Falls back to an empty source when fetch returns null or throws, but still activates receiver
   * 1 and saves, so Bluetooth stays selected even without a URL.
   */
  private void readBluetoothUrl() {
    String url = "";

    try {
      String autoDetected = bluetoothHandler.fetch();
      if (autoDetected != null) {
        url = autoDetected;
        ErrorLog2.logDebug(new StringBuffer().append("Bluetooth URL is ").append(autoDetected).toString());
      }
    }
    catch (Exception err) {
      ErrorLog2.logException(err, false, "Could not connect to bluetooth device");
    }

    Settings.locationSource = url;
    MainCanvas.instance.gpsTracker.setActiveReceiver(1, true);
    MainCanvas.instance.saveLastLocation();
    Settings.saveSettings();
    MainCanvas.instance.updateGpsCommand(true);
    MainCanvas.instance.refreshView(false);
    returnToPrevious();
  }

  private void returnToPrevious() {
    Display.getDisplay(Dranobex.instance).setCurrent(previousScreen);
  }
}
