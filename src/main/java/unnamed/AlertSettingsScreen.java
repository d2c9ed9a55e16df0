/*
 * Offers the same alert options as the BlackBerry dialog on an LCDUI Form. show builds or
 * refreshes the items from Settings and makes the form current, and commandAction writes them back
 * on OK. The items are created on the first show and reused afterwards, so each later show only
 * relabels the range field and resets the selections. Whatever command arrives, control returns to
 * the displayable passed to the constructor.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class AlertSettingsScreen implements CommandListener {
    private Displayable previousDisplayable;

    private Form form;

    private TextField rangeField;

    private ChoiceGroup intervalGroup;

    private ChoiceGroup alertModeGroup;

    private ChoiceGroup movingAwayGroup;

    private ChoiceGroup audibleRepeatGroup;

    private ChoiceGroup dynamicAreaGroup;

    private Gauge volumeGauge;

    public AlertSettingsScreen(Displayable previousDisplayable) {
        this.previousDisplayable = previousDisplayable;
    }

    public void show() {
        // The range label is rebuilt on every show, not just at creation, because
        // Settings.metricUnits may have changed since the last visit.
        if (rangeField == null) {
            rangeField = new TextField("Alert range (" + (Settings.metricUnits ? "km" : "miles")
                    + "):", Double.toString(Settings.alertThreshold), 50, TextField.DECIMAL);
            rangeField.setInitialInputMode("IS_LATIN_DIGITS");
        }
        else {
            rangeField.setLabel("Alert range (" + (Settings.metricUnits ? "km" : "miles")
                    + "):");
            rangeField.setString(Double.toString(Settings.alertThreshold));
        }
        if (alertModeGroup == null) {
            // Visual, sound and vibrate can be combined.
            alertModeGroup = new ChoiceGroup("Alert mode:", ChoiceGroup.MULTIPLE, new String[] { "Visual", "Sound",
                    "Vibrate" }, null);
        }
        if (audibleRepeatGroup == null) {
            audibleRepeatGroup = new ChoiceGroup("Repeat Audible Alerts:", ChoiceGroup.EXCLUSIVE, new String[] { "No",
                    "Yes" }, null);
        }
        if (intervalGroup == null) {
            intervalGroup = new ChoiceGroup("Repeat Interval:", ChoiceGroup.EXCLUSIVE, new String[] { "5 sec",
                    "10 sec", "15 sec" }, null);
        }
        if (movingAwayGroup == null) {
            movingAwayGroup = new ChoiceGroup("When moving away:", ChoiceGroup.EXCLUSIVE, new String[] {
                    "Stop alerting", "Alert until out-of-range" }, null);
        }
        if (dynamicAreaGroup == null) {
            dynamicAreaGroup = new ChoiceGroup("Dynamic Alert Area:", ChoiceGroup.EXCLUSIVE, new String[] { "No",
                    "Yes" }, null);
        }
        if (volumeGauge == null) {
            volumeGauge = new Gauge("Sound volume:", true, 5, 0);
        }
        // The previous form, null on the first show, is handed to MiscUtils.createForm together
        // with the items, the OK and Cancel commands of MainCanvas.instance and this listener; the
        // result becomes the form.
        form = MiscUtils.createForm(form, "Alert Settings", new Item[] { rangeField, alertModeGroup,
                audibleRepeatGroup, intervalGroup, movingAwayGroup, dynamicAreaGroup, volumeGauge },
                new Command[] { MainCanvas.instance.okCommand, MainCanvas.instance.cancelCommand },
                this);
        // Selections are set on every show, so the screen opens with the stored values rather than
        // whatever a cancelled visit left behind. The flags follow the Visual, Sound, Vibrate
        // order.
        alertModeGroup.setSelectedFlags(new boolean[] { Settings.popupIcon,
                Settings.playSound, Settings.vibrateEnabled });
        // A stored interval of 10 selects index 10/5 - 1 = 1; commandAction maps it back with
        // 1*5+5.
        intervalGroup.setSelectedIndex(Settings.repeatInterval / 5 - 1, true);
        movingAwayGroup.setSelectedIndex(Settings.alertMovingAway ? 1 : 0, true);
        audibleRepeatGroup.setSelectedIndex(Settings.repeatAudible ? 1 : 0, true);
        dynamicAreaGroup.setSelectedIndex(Settings.dynamicAlertArea ? 1 : 0, true);
        // volume/20 fits the 0..5 gauge: 100 shows 5 and is stored back as 5*20 = 100.
        volumeGauge.setValue(Settings.volume / 20);
        Display.getDisplay(Dranobex.instance).setCurrent(form);
    }

    /**
     * Only the OK command writes Settings; Cancel or any other command just returns.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == MainCanvas.instance.okCommand) {
            try {
                // Unlike the dialog, this does not trim the text. An unparsable value is logged as
                // non-fatal and the old threshold stays, while the remaining fields are still
                // saved.
                Settings.alertThreshold = Double.parseDouble(rangeField.getString());
            } catch (Exception ex) {
                ErrorLog2.logException(ex, false, "Invalid range");
            }
            Settings.popupIcon = alertModeGroup.isSelected(0);
            Settings.playSound = alertModeGroup.isSelected(1);
            Settings.vibrateEnabled = alertModeGroup.isSelected(2);
            Settings.repeatAudible = audibleRepeatGroup.getSelectedIndex() == 1;
            Settings.repeatInterval = intervalGroup.getSelectedIndex() * 5 + 5;
            Settings.alertMovingAway = movingAwayGroup.getSelectedIndex() == 1;
            Settings.dynamicAlertArea = dynamicAreaGroup.getSelectedIndex() == 1;
            // This screen has no item for Settings.audioOutput and leaves that setting as it is.
            Settings.volume = volumeGauge.getValue() * 20;
            MainCanvas.instance.saveLastLocation();
            Settings.saveSettings();
            MainCanvas.instance.refreshView(false);
            MainCanvas.instance.requestRedraw(1);
        }
        Display.getDisplay(Dranobex.instance).setCurrent(previousDisplayable);
    }
}
