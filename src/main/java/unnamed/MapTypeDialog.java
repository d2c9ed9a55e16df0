/*
 * Dialog for picking the map type and the traffic overlay. It is pre-filled from the main canvas's
 * current map mode. The constructor splits that mode into a radio choice and a checkbox, and
 * save() packs them back into a mode and passes it to the canvas. The caller has to invoke save()
 * itself, because closing the dialog does not apply the choice.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.CheckboxField;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.LabelField;
import net.rim.device.api.ui.component.RadioButtonField;
import net.rim.device.api.ui.component.RadioButtonGroup;
import net.rim.device.api.ui.container.DialogFieldManager;

public final class MapTypeDialog extends Dialog
{
	private static final String[] buttonLabels = {"OK", "Cancel"};
	private static final int[] buttonIds = {Dialog.OK, Dialog.CANCEL};
	private LabelField mapTypeLabel;
	private RadioButtonField roadMapRadio;
	private RadioButtonField aerialRadio;
	private RadioButtonField hybridRadio;
	private RadioButtonGroup mapTypeGroup;
	private CheckboxField trafficCheck;
	
	public MapTypeDialog()
	{
		super("Map Type", buttonLabels, buttonIds, Dialog.OK, Bitmap.getPredefinedBitmap(0), 33554432L);
		
		// bit 4 of the map mode selects the traffic overlay
		int mapType = MainCanvas.instance.mapMode;
		// For example, mode 6 gives traffic checked and mapType 2, so Hybrid is selected. A mode
		// of 3 or 7 leaves no radio button selected.
		boolean trafficMode = (mapType & 4) != 0;
		mapType &= ~4;
		
		mapTypeLabel = new LabelField("Select map type: ");
		mapTypeGroup = new RadioButtonGroup();
		roadMapRadio = new RadioButtonField("Road Map", mapTypeGroup, mapType == 0);
		aerialRadio = new RadioButtonField("Aerial Imagery", mapTypeGroup, mapType == 1);
		hybridRadio = new RadioButtonField("Hybrid", mapTypeGroup, mapType == 2);
		trafficCheck = new CheckboxField("Show Traffic", trafficMode);
		
		// The fields are added only when the delegate is a DialogFieldManager with a custom
		// manager. Otherwise the dialog shows just its title and buttons, and save() still reads
		// the unattached fields.
		Manager delegateManager = this.getDelegate();
		if (delegateManager instanceof DialogFieldManager)
		{
			DialogFieldManager dialogFieldManager = (DialogFieldManager)delegateManager;
			
			Manager contentManager = dialogFieldManager.getCustomManager();
			if (contentManager == null)
			{
				return;
			}
			
			contentManager.insert(mapTypeLabel, 0);
			contentManager.insert(roadMapRadio, 1);
			contentManager.insert(aerialRadio, 2);
			contentManager.insert(hybridRadio, 3);
			contentManager.insert(new Spacer(5), 4);
			contentManager.insert(trafficCheck, 5);
		}
	}
	
	/**
	 * Any state that is neither road nor aerial, including no selection, is saved as hybrid. For
	 * example, Aerial plus traffic gives mode 1 | 4 = 5.
	 */
	public final void save()
	{
		int newMapType;
		if (roadMapRadio.isSelected())
		{
			newMapType = 0;
		}
		else if (aerialRadio.isSelected())
		{
			newMapType = 1;
		}
		else
		{
			newMapType = 2;
		}
		
		int mapMode = (newMapType) | (trafficCheck.getChecked() ? 4 : 0);
		
		MainCanvas.instance.setMapType(mapMode);
	}
}
