/*
 * Builds the alert settings dialog for the BlackBerry UI, with every control starting from a value
 * read from Settings. applySettings copies the controls back into Settings, saves them and asks
 * MainCanvas.instance to refresh and redraw. Nothing is written to Settings until applySettings
 * runs. The repeat interval and the volume are stored in scaled units and converted in both
 * directions, so the conversions in the constructor and in applySettings must stay inverse to each
 * other.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Field;
import net.rim.device.api.ui.FieldChangeListener;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.CheckboxField;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.EditField;
import net.rim.device.api.ui.component.GaugeField;
import net.rim.device.api.ui.component.LabelField;
import net.rim.device.api.ui.component.ObjectChoiceField;
import net.rim.device.api.ui.container.DialogFieldManager;
import net.rim.device.api.ui.text.TextFilter;

public final class AlertSettingsDialog extends Dialog {
    private static final String[] buttonLabels = { "OK", "Cancel" };

    private static final int[] buttonIds = { Dialog.OK, Dialog.CANCEL };

    /**
     * The unit in the label follows Settings.metricUnits (true means km). The same flag picks the
     * unit in TrapSettingsDialog, so this label changes when that setting does.
     */
    private EditField rangeField = new EditField("Alert range ("
            + (Settings.metricUnits ? "km" : "miles") + "): ", Double
            .toString(Settings.alertThreshold));

    private LabelField actionLabel;

    private CheckboxField popupIconCheckbox;

    private CheckboxField soundCheckbox;

    private CheckboxField vibrateCheckbox;

    public CheckboxField repeatAudibleCheckbox;

    public ObjectChoiceField repeatIntervalChoice;

    private CheckboxField movingAwayCheckbox;

    private CheckboxField dynamicAreaCheckbox;

    private LabelField volumeLabel;

    private GaugeField volumeGauge;

    private ObjectChoiceField audioOutputChoice;

    public AlertSettingsDialog() {
        super("Alert Settings", buttonLabels, buttonIds, Dialog.OK, Bitmap
                .getPredefinedBitmap(0),
                33554432L);
        rangeField.setFilter(TextFilter.get(15));

        actionLabel = new LabelField("Alert action:");

        // Each control is paired with the Settings field that applySettings writes back. Here the
        // popup icon is stored in popupIcon, sound in playSound, and repeat in repeatAudible.
        // Keep this pairing in step with applySettings.
        popupIconCheckbox = new CheckboxField("Popup icon", Settings.popupIcon);
        soundCheckbox = new CheckboxField("Play sound", Settings.playSound);
        vibrateCheckbox = new CheckboxField("Vibrate", Settings.vibrateEnabled);

        repeatAudibleCheckbox = new CheckboxField("Repeat audible alerts", Settings.repeatAudible);
        // Whenever the repeat checkbox is toggled, the interval choice is editable only while the
        // box is checked. The listener reads repeatIntervalChoice, which is assigned a few lines
        // below, before any user change can fire it.
        repeatAudibleCheckbox.setChangeListener(new FieldChangeListener() {
            public void fieldChanged(Field field, int context) {
                repeatIntervalChoice.setEditable(repeatAudibleCheckbox.getChecked());
            }
        });

        // The initial index is repeatInterval/5 - 1, so 5, 10 and 15 seconds select 0, 1 and 2;
        // applySettings reverses this with index*5+5.
        repeatIntervalChoice = new ObjectChoiceField("Repeat interval: ", new String[] { "5 sec",
                "10 sec", "15 sec" }, Settings.repeatInterval / 5 - 1);

        movingAwayCheckbox = new CheckboxField("Alert when moving away", Settings.alertMovingAway);

        dynamicAreaCheckbox = new CheckboxField("Dynamic alert area", Settings.dynamicAlertArea);

        volumeLabel = new LabelField("Sound volume (hold Alt to change):");
        // The gauge runs 0..5 and shows volume/20 with integer division, so a volume of 60 shows 3
        // and a volume of 70 also shows 3. applySettings stores value*20, so 70 is saved back as
        // 60.
        volumeGauge = new GaugeField("", 0, 5, Settings.volume / 20, 22517998136852484L);

        // The selected position is stored unchanged in Settings.audioOutput, so the order of these
        // labels defines the meaning of the stored number.
        audioOutputChoice = new ObjectChoiceField("Audio output: ", new String[] { "Handset",
                "Handsfree", "Bluetooth SCO", "Headset", "Headset and Handsfree", "Bluetooth A2DP" },
                Settings.audioOutput);

        Object delegate = getDelegate();
        if (delegate instanceof DialogFieldManager) {
            DialogFieldManager dfm = (DialogFieldManager) delegate;
            Manager cm = dfm.getCustomManager();
            if (cm != null) {
                int i = 0;
                cm.insert(rangeField, i++);
                cm.insert(new Spacer(5), i++);

                cm.insert(actionLabel, i++);
                cm.insert(popupIconCheckbox, i++);
                cm.insert(soundCheckbox, i++);
                cm.insert(vibrateCheckbox, i++);
                cm.insert(new Spacer(5), i++);
                cm.insert(repeatAudibleCheckbox, i++);
                cm.insert(new Spacer(5), i++);
                cm.insert(repeatIntervalChoice, i++);
                cm.insert(new Spacer(5), i++);
                cm.insert(movingAwayCheckbox, i++);
                cm.insert(new Spacer(5), i++);
                cm.insert(dynamicAreaCheckbox, i++);
                cm.insert(new Spacer(5), i++);
                cm.insert(volumeLabel, i++);
                cm.insert(volumeGauge, i++);
                cm.insert(new Spacer(5), i++);
                cm.insert(audioOutputChoice, i++);
            }
        }
    }

    /**
     * All fields are applied even if the range fails to parse; the save and the canvas refresh
     * always follow.
     */
    public final void applySettings() {
        try {
            // A range that does not parse, such as an empty field, is logged as a non-fatal error
            // and leaves alertThreshold unchanged. The other settings below are still applied and
            // saved.
            Settings.alertThreshold = Double.parseDouble(rangeField.getText()
                    .trim());
        } catch (Exception ex) {
            ErrorLog2.logException(ex, false, "Invalid range");
        }
        Settings.popupIcon = popupIconCheckbox.getChecked();
        Settings.playSound = soundCheckbox.getChecked();
        Settings.vibrateEnabled = vibrateCheckbox.getChecked();
        // For example, index 2 gives 2*5+5 = 15 seconds.
        Settings.repeatInterval = repeatIntervalChoice.getSelectedIndex() * 5 + 5;
        Settings.alertMovingAway = movingAwayCheckbox.getChecked();
        Settings.repeatAudible = repeatAudibleCheckbox.getChecked();
        Settings.dynamicAlertArea = dynamicAreaCheckbox.getChecked();
        // A gauge value of 4 is stored as 80, which the constructor later shows again as 80/20 =
        // 4.
        Settings.volume = volumeGauge.getValue() * 20;
        Settings.audioOutput = audioOutputChoice.getSelectedIndex();

        // Settings are assigned before saveSettings so that the saved copy includes them;
        // MainCanvas then refreshes its view and queues a redraw.
        MainCanvas.instance.saveLastLocation();
        Settings.saveSettings();
        MainCanvas.instance.refreshView(false);
        MainCanvas.instance.requestRedraw(1);
    }
}
