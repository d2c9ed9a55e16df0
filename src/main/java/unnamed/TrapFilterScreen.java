/*
 * Edits the alert settings of one trap type: minimum confidence, audible and vibrate alerts, and
 * for type index 1 a speed threshold. open() keeps a single instance and records the type index
 * and the screen to return to; buildForm() must then be called to rebuild the items and load their
 * values from Settings. Because the items are shared across types, every value is reset from
 * Settings in each build. OK writes the choices back into the per-type Settings arrays, saves and
 * refreshes the map; both OK and Cancel return to the recorded screen.
 */
package unnamed;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Screen listing options for an individual trap filter.
 */
public final class TrapFilterScreen implements CommandListener {

	private static TrapFilterScreen instance;

	private int filterIndex;
	private Displayable returnScreen;

	private Form form;
	private StringItem descriptionItem;
	private StringItem helpItem;
	private ChoiceGroup confidenceChoice;
	private ChoiceGroup alertChoice;
	private ChoiceGroup speedChoice;

	/**
	 * Only sets the target; nothing is shown until the caller invokes buildForm().
	 */
	public static TrapFilterScreen open(Displayable returnTo, int typeIndex) {

		// Create lazily

		if (instance == null) {
			instance = new TrapFilterScreen();
		}
		instance.setTarget(returnTo, typeIndex);
		return instance;
	}

	private TrapFilterScreen() {
	}

	private void setTarget(Displayable returnTo, int typeIndex) {
		this.returnScreen = returnTo;
		this.filterIndex = typeIndex;
	}

	/**
	 * filterIndex must be a valid index into TrapPoint.typeNames and the per-type Settings arrays.
	 */
	public final void buildForm() {

		// Description

		if (descriptionItem == null) {
			descriptionItem = new StringItem("", TrapPoint.typeNames[filterIndex]);
		} else {
			descriptionItem.setText(TrapPoint.typeNames[filterIndex]);
		}

		// Confidence level

		if (confidenceChoice == null) {
			// The selected position is stored directly in trapMinConfidence, so 0 means include
			// all and 3 means exclude all.
			confidenceChoice = new ChoiceGroup(
					"Confidence Level:",
					ChoiceGroup.POPUP,
					new String[] { "Include All", "Medium/High Only",
							"High Only", "Exclude All" }, null);
		}

		// Alert choice

		if (alertChoice == null) {
			// Index 0 is audible and 1 is vibrate; the flags set below and the reads in
			// commandAction follow this order.
			alertChoice = new ChoiceGroup("Alert:", ChoiceGroup.MULTIPLE, new String[] {
					"Audible", "Vibrate" }, null);
		}

		// Speed choice

		if (filterIndex == 1) {
			// The speed picker exists only for type index 1, and other types leave it out of the
			// form.
			if (speedChoice == null) {
				speedChoice = new ChoiceGroup("When below:", ChoiceGroup.POPUP);
			} else {
				// Emptied first so rebuilding does not append a second set of three entries.
				speedChoice.deleteAll();
			}
			// metricUnits true gives the km/h labels. Either way, indexes 0..2 map to the same
			// stored speedLimitIndex.
			if (Settings.metricUnits) {
				speedChoice.append("50 km/h", null);
				speedChoice.append("70 km/h", null);
				speedChoice.append("90 km/h", null);
			} else {
				speedChoice.append("35 mph", null);
				speedChoice.append("50 mph", null);
				speedChoice.append("65 mph", null);
			}
		}

		// Help text

		if (helpItem == null) {
			helpItem = new StringItem(
					"",
					"To filter the number of alerting traps, you can use the above picker to select at what confidence level you would like a trap to be included in the alerting process. Confidence levels are determined by user ratings. A \"Low\" confidence trap appears green on the map, \"Medium\" confidence are yellow and \"High\" confidence are red. If you do not want to be alerted for the trap type at all then you can choose \"Exclude All\"");
		}

		// Create the form

		if (filterIndex == 1) {
			// Type 1 places the speed picker between the alert choice and the help text.
			form = MiscUtils.createForm(form, "Trap Filter", new Item[] {
					descriptionItem, confidenceChoice, alertChoice,
					speedChoice, helpItem }, new Command[] {
					MainCanvas.instance.okCommand,
					MainCanvas.instance.cancelCommand }, this);
		} else {
			form = MiscUtils.createForm(form, "Trap Filter", new Item[] {
					descriptionItem, confidenceChoice, alertChoice, helpItem },
					new Command[] { MainCanvas.instance.okCommand,
							MainCanvas.instance.cancelCommand }, this);
		}

		// Initialize field values

		confidenceChoice.setSelectedIndex(Settings.trapMinConfidence[filterIndex],
				true);
		// Flags are given in the same audible, vibrate order as the choice entries.
		alertChoice.setSelectedFlags(new boolean[] {
				Settings.trapAudible[filterIndex],
				Settings.trapVibrate[filterIndex] });
		if (filterIndex == 1) {
			// speedLimitIndex must lie within 0..2, the entries just appended.
			speedChoice.setSelectedIndex(Settings.speedLimitIndex, true);
		}

		// Show the form

		Display.getDisplay(Dranobex.instance).setCurrent(form);
	}

	public final void commandAction(Command cmd, Displayable d) {
		// Only OK writes back; any other command just leaves the form, dropping the edits.
		if (cmd == MainCanvas.instance.okCommand) {

			// Save codes

			Settings.trapMinConfidence[filterIndex] = confidenceChoice
					.getSelectedIndex();
			Settings.trapAudible[filterIndex] = alertChoice.isSelected(0);
			Settings.trapVibrate[filterIndex] = alertChoice.isSelected(1);
			if (filterIndex == 1) {
				Settings.speedLimitIndex = speedChoice.getSelectedIndex();
			}
			// The location and settings are saved before the map refresh so the new filters
			// persist.
			MainCanvas.instance.saveLastLocation();
			Settings.saveSettings();
			MainCanvas.instance.refresh(true);
		}
		// Runs for every command, so the caller's screen comes back whether the changes were kept
		// or not.
		Display.getDisplay(Dranobex.instance).setCurrent(returnScreen);
	}
}
