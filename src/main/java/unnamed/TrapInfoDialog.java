/*
 * Builds a dialog showing one trap's details, with Back and Delete Trap buttons. The constructor
 * hands the button labels and ids to Dialog, then makes six non-focusable labels from the
 * TrapPoint's fields. It puts them, in order, into the custom manager of the dialog's delegate. If
 * that delegate is not a DialogFieldManager, or has no custom manager, the labels are never shown.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.LabelField;
import net.rim.device.api.ui.container.DialogFieldManager;

/** A dialog with information about a place (trap). */
public final class TrapInfoDialog extends Dialog {
    
    private static final String[] buttonLabels = { "Back", "Delete Trap" };
    /**
     * Ids pair with buttonLabels by index, so Back yields -1 and Delete Trap yields 1.
     */
    private static final int[] buttonIds = { -1, 1 };
    
    // Labels.
    private LabelField typeLabel, addressLabel, confidenceLabel;
    private LabelField lastTimeLabel, firstReporterLabel, lastReporterLabel;
    
    // Constructor.
    public TrapInfoDialog(TrapPoint placeInfo) {
        // The default choice -1 is the Back button's id, so Back starts selected.
        super("Trap Info", buttonLabels, buttonIds, -1,
                Bitmap.getPredefinedBitmap(0),
                33554432L);
        // 18014398509481984L is the non-focusable field style.
        typeLabel = new LabelField("Type: " + placeInfo.getTypeName(),
                18014398509481984L);
        addressLabel = new LabelField("Address: " + placeInfo.address,
                18014398509481984L);
        confidenceLabel = new LabelField("Confidence: "
                + Integer.toString(placeInfo.confidence),
                18014398509481984L);
        // The report time is joined as given, with no date formatting applied.
        lastTimeLabel = new LabelField("Last Report Time: "
                + placeInfo.lastReportTime,
                18014398509481984L);
        firstReporterLabel = new LabelField("First Reported By: "
                + placeInfo.firstReporter,
                18014398509481984L);
        lastReporterLabel = new LabelField("Last Reported By: "
                + placeInfo.lastReporter,
                18014398509481984L);
        final Manager dialogManager = this.getDelegate();
        if (dialogManager instanceof DialogFieldManager) {
            final DialogFieldManager dialog = (DialogFieldManager) dialogManager;
            final Manager customManager = dialog.getCustomManager();
            if (customManager != null) {
                // Indexes 0 to 7 fix the order: a blank label first, then the six detail labels,
                // then a Spacer last.
                customManager.insert(new LabelField(null, 18014398509481984L),
                        0);
                customManager.insert(this.typeLabel, 1);
                customManager.insert(this.addressLabel, 2);
                customManager.insert(this.confidenceLabel, 3);
                customManager.insert(this.lastTimeLabel, 4);
                customManager.insert(this.firstReporterLabel, 5);
                customManager.insert(this.lastReporterLabel, 6);
                customManager.insert(new Spacer(10), 7);
            }
        }
    }
}
