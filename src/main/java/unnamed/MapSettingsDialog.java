/*
 * Reads MainCanvas.instance.mapMode when constructed and shows a radio button for each map type
 * plus a traffic checkbox. applySettings combines them back into one value for
 * MainCanvas.instance.setMapType, and nothing changes on the canvas until it runs. The values it
 * builds are 0, 1 or 2, each optionally with 4 added, which is the same set TileSource.forFlags
 * accepts.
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

/**
 * Dialog that chooses the map type and the traffic overlay. Both are packed into
 * MainCanvas.instance.mapMode.
 */
public final class MapSettingsDialog extends Dialog {
    private static final String[] buttonLabels = { "OK",
            "Cancel" };

    private static final int[] buttonIds = { Dialog.OK, Dialog.CANCEL };

    private LabelField mapTypeLabel;

    private RadioButtonField roadMapRadio;

    private RadioButtonField aerialRadio;

    private RadioButtonField hybridRadio;

    private RadioButtonGroup mapTypeGroup;

    private CheckboxField trafficCheckbox;

    public MapSettingsDialog() {
        super("Map Settings", buttonLabels, buttonIds, Dialog.OK, Bitmap
                .getPredefinedBitmap(0), 33554432L);

        // bit 4 of the map mode marks the traffic overlay, the rest is the map type
        int trafficFlag = MainCanvas.instance.mapMode & 4;
        // Clearing the 4 leaves the map type: a mode of 5 gives traffic 4 and type 1, so Aerial
        // Imagery starts selected with traffic checked. A type other than 0, 1 or 2 leaves no
        // radio button selected.
        int mapType = MainCanvas.instance.mapMode & ~4;

        mapTypeLabel = new LabelField("Select map type: ");

        mapTypeGroup = new RadioButtonGroup();
        roadMapRadio = new RadioButtonField("Road Map", mapTypeGroup, mapType == 0);
        aerialRadio = new RadioButtonField("Aerial Imagery", mapTypeGroup, mapType == 1);
        hybridRadio = new RadioButtonField("Hybrid", mapTypeGroup, mapType == 2);

        trafficCheckbox = new CheckboxField("Show Traffic", trafficFlag != 0);

        Object delegate = getDelegate();
        if (delegate instanceof DialogFieldManager) {
            DialogFieldManager dfm = (DialogFieldManager) delegate;
            Manager cm = dfm.getCustomManager();
            if (cm != null) {
                int i = 0;
                cm.insert(mapTypeLabel, i++);
                cm.insert(roadMapRadio, i++);
                cm.insert(aerialRadio, i++);
                cm.insert(hybridRadio, i++);
                cm.insert(new Spacer(5), i++);
                cm.insert(trafficCheckbox, i++);
            }
        }
    }

    /**
     * If no radio button is selected, the final else picks Hybrid (2).
     */
    public final void applySettings() {
        int mapType;
        if (roadMapRadio.isSelected()) {
            mapType = 0;
        }
        else if (aerialRadio.isSelected()) {
            mapType = 1;
        }
        else {
            mapType = 2;
        }

        int trafficFlag;
        trafficFlag = trafficCheckbox.getChecked() ? 4 : 0;

        // For example, Aerial with traffic gives 1 | 4 = 5.
        MainCanvas.instance.setMapType(mapType | trafficFlag);
    }
}
