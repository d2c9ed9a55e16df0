/*
 * Shows an about box with one OK button, which closes it with the CANCEL id. The box holds the app
 * name with Settings.version, a help-site line and a map library credit. The three labels are
 * built as fields and then inserted at the top of the dialog's custom manager, each preceded by an
 * empty label and followed by a spacer.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.LabelField;
import net.rim.device.api.ui.container.DialogFieldManager;

public final class AboutDialog extends Dialog {
    private static final String[] buttonLabels = { "OK" };

    private static final int[] buttonIds = { Dialog.CANCEL };

    private LabelField versionLabel = new LabelField("Dranobex version " + Settings.version
            + "\n(c) 2010 by Sample Apps Ltd\nUpdated May 20th, 2010");

    private LabelField websiteLabel = new LabelField("For complete instructions go to http://www.speedtraps.example");

    private LabelField mapLicenseLabel = new LabelField("This product includes MGMaps Lib software (http://www.mgmaps.com , http://www.nutiteq.com).");

    public AboutDialog() {
        super("About Dranobex", buttonLabels, buttonIds, Dialog.CANCEL, Bitmap
                .getPredefinedBitmap(0), 33554432L);

        // The labels are added only when the delegate is a DialogFieldManager with a custom
        // manager; otherwise the dialog shows just its title, icon and button.
        Object delegate = getDelegate();
        if (delegate instanceof DialogFieldManager) {
            DialogFieldManager dfm = (DialogFieldManager) delegate;
            Manager cm = dfm.getCustomManager();
            if (cm != null) {
                int i = 0;
                // The index i counts up from zero, so each insert lands right after the previous
                // one and the fields keep the order written here.
                cm.insert(new LabelField(null, 18014398509481984L), i++);
                cm.insert(versionLabel, i++);
                cm.insert(new Spacer(5), i++);
                cm.insert(new LabelField(null, 18014398509481984L), i++);
                cm.insert(websiteLabel, i++);
                cm.insert(new Spacer(5), i++);
                cm.insert(new LabelField(null, 18014398509481984L), i++);
                cm.insert(mapLicenseLabel, i++);
                cm.insert(new Spacer(10), i++);
            }
        }
    }
}
