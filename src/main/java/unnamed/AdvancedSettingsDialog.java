/*
 * Builds a dialog from the current Settings values and writes edits back in save(). The
 * constructor picks the extension choice index, creates the backlight box, extension choice,
 * custom text field and cache button, and inserts them into the dialog's custom manager. save()
 * applies a backlight change at once, stores the extension, then persists settings and refreshes
 * the main canvas.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.ButtonField;
import net.rim.device.api.ui.component.CheckboxField;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.EditField;
import net.rim.device.api.ui.component.ObjectChoiceField;
import net.rim.device.api.ui.container.DialogFieldManager;

public final class AdvancedSettingsDialog extends Dialog {
   private static final String[] buttonLabels = new String[]{"OK", "Cancel"};
   private static final int[] buttonIds = new int[]{Dialog.OK, Dialog.CANCEL};
   private static final String[] httpExtChoices = new String[]{"None", "MDS", "BIS-B", "Direct TCP", "WiFi", "Proxy", "Custom"};
   private CheckboxField backlightBox;
   private ObjectChoiceField httpExtChoice;
   private EditField customExtField;
   private ButtonField clearCacheButton;

   public AdvancedSettingsDialog() {
      super("Advanced Settings", buttonLabels, buttonIds, Dialog.OK, Bitmap.getPredefinedBitmap(0), 33554432L);
      // the last entry stands for a custom extension
      int selected = Settings.connectionSuffixes.length - 1;
      // A custom suffix keeps the last index; otherwise every suffix except the last is checked
      // for an exact match, and no match also leaves the last index. That index is reused for
      // httpExtChoices, so that array and Settings.connectionSuffixes must line up entry for
      // entry.
      if (!Settings.customSuffix) {
         for(int index = 0; index < Settings.connectionSuffixes.length - 1; ++index) {
            if (Settings.connectionSuffixes[index].equals(Settings.connectionSuffix)) {
               selected = index;
               break;
            }
         }
      }

      // Bound to Settings.keepBacklightOn, which save() uses to switch the backlight.
      this.backlightBox = new CheckboxField("Keep Backlight On", Settings.keepBacklightOn);
      this.httpExtChoice = new ObjectChoiceField("HTTP Extension: ", httpExtChoices, selected);
      // Prefilled only for a custom suffix, so a preset suffix never appears as free text.
      this.customExtField = new EditField("Custom HTTP Extension: ", Settings.customSuffix ? Settings.connectionSuffix : "");
      this.clearCacheButton = new ButtonField("Clear Cached Themes", 12884901888L) {
         public final boolean trackwheelClick(int status, int time) {
            RecordStoreUtil.deleteRecordStoresWithPrefix("DranobexTheme_");
            Dialog.inform("All cached theme sounds were removed.");
            return true;
         }

         public final boolean keyChar(char key, int status, int time) {
            // Enter, newline and space act like a click; other keys return false and go to other
            // handlers.
            return key != '\r' && key != '\n' && key != ' ' ? false : this.trackwheelClick(status, time);
         }
      };
      Manager manager;
      // The fields go above anything the custom manager already holds; without a
      // DialogFieldManager or custom manager nothing is shown, yet save() still reads the fields'
      // initial values.
      if ((manager = this.getDelegate()) instanceof DialogFieldManager && (manager = ((DialogFieldManager)manager).getCustomManager()) != null) {
         manager.insert(this.backlightBox, 0);
         manager.insert(new Spacer(5), 1);
         manager.insert(this.httpExtChoice, 2);
         manager.insert(this.customExtField, 3);
         manager.insert(new Spacer(5), 4);
         manager.insert(this.clearCacheButton, 5);
      }

   }

   public final void save() {
      boolean checked;
      // Switched only on a real change, so saving an unchanged box makes no platform call.
      if ((checked = this.backlightBox.getChecked()) != Settings.keepBacklightOn) {
         Settings.keepBacklightOn = checked;
         if (checked) {
            Settings.platformHandler.keepBacklightOn();
         } else {
            Settings.platformHandler.restoreBacklight();
         }
      }

      int selectedIndex;
      // An index below the last stores that preset and clears the flag; the last index takes the
      // trimmed custom text, which may be empty.
      if ((selectedIndex = this.httpExtChoice.getSelectedIndex()) < Settings.connectionSuffixes.length - 1) {
         Settings.connectionSuffix = Settings.connectionSuffixes[selectedIndex];
         Settings.customSuffix = false;
      } else {
         Settings.connectionSuffix = this.customExtField.getText().trim();
         Settings.customSuffix = true;
      }

      MainCanvas.instance.saveLastLocation();
      Settings.saveSettings();
      MainCanvas.instance.showMessage("Settings saved, please restart the application");
      MainCanvas.instance.refreshView(false);
      MainCanvas.instance.requestRedraw(1);
   }
}
