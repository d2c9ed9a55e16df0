/*
 * Edits the filter settings of one trap type: the constructor reads the current values from the
 * per-type arrays in Settings into the fields, and saveChoices writes the user's choices back,
 * persists them and refreshes the map canvas. saveChoices does not check which button closed the
 * dialog, so the caller must invoke it only after OK.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.CheckboxField;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.LabelField;
import net.rim.device.api.ui.component.ObjectChoiceField;
import net.rim.device.api.ui.container.DialogFieldManager;

/**
 * BlackBerry filter of one trap type, the twin of TrapFilterScreen: confidence level, audible and
 * vibrate alerts and, for Red Light Camera only, the speed below which it alerts.
 */
public final class TrapTypeFilterDialog extends Dialog {
    private static final String[] buttonLabels = { "OK", "Cancel" };
    private static final int[] buttonIds = { Dialog.OK, Dialog.CANCEL };
    /**
     * Index into Settings.trapMinConfidence, trapAudible, trapVibrate and TrapPoint.typeNames, so
     * it must be within all of those arrays.
     */
    private final int filterIndex;
    private ObjectChoiceField confidenceChoice;
    private CheckboxField audibleCheckbox;
    private CheckboxField vibrateCheckbox;
    private ObjectChoiceField speedChoice;

    public TrapTypeFilterDialog(int filterIndex) {
        super("Trap Filter", buttonLabels, buttonIds, Dialog.OK, Bitmap.getPredefinedBitmap(0), 33554432L);
        this.filterIndex = filterIndex;
        // The four choices map to stored values 0 to 3, so the saved value is simply the choice's
        // position.
        confidenceChoice = new ObjectChoiceField("Confidence Level:", new String[] { "Include All",
                "Medium/High Only", "High Only", "Exclude All" }, Settings.trapMinConfidence[filterIndex]);
        audibleCheckbox = new CheckboxField("Audible", Settings.trapAudible[filterIndex]);
        vibrateCheckbox = new CheckboxField("Vibrate", Settings.trapVibrate[filterIndex]);
        // Only type index 1 gets the speed choice; for any other type speedChoice stays null and
        // speedLimitIndex is left alone on save.
        if (filterIndex == 1) {
            // Both lists share Settings.speedLimitIndex, so switching units keeps the position,
            // not the speed: index 1 is 70 km/h metric or 50 mph imperial.
            speedChoice = new ObjectChoiceField("When below:", Settings.metricUnits
                    ? new String[] { "50 km/h", "70 km/h", "90 km/h" }
                    : new String[] { "35 mph", "50 mph", "65 mph" }, Settings.speedLimitIndex);
        }
        Manager delegate = getDelegate();
        if (delegate instanceof DialogFieldManager) {
            Manager cm = ((DialogFieldManager) delegate).getCustomManager();
            if (cm != null) {
                int i = 0;
                cm.insert(new LabelField(TrapPoint.typeNames[filterIndex]), i++);
                cm.insert(new Spacer(5), i++);
                cm.insert(confidenceChoice, i++);
                cm.insert(audibleCheckbox, i++);
                cm.insert(vibrateCheckbox, i++);
                if (speedChoice != null) {
                    cm.insert(speedChoice, i++);
                }
            }
        }
    }

    public final void saveChoices() {
        Settings.trapMinConfidence[filterIndex] = confidenceChoice.getSelectedIndex();
        Settings.trapAudible[filterIndex] = audibleCheckbox.getChecked();
        Settings.trapVibrate[filterIndex] = vibrateCheckbox.getChecked();
        if (speedChoice != null) {
            Settings.speedLimitIndex = speedChoice.getSelectedIndex();
        }
        MainCanvas.instance.saveLastLocation();
        Settings.saveSettings();
        MainCanvas.instance.refresh(true);
    }
}
