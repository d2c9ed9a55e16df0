/*
 * A BlackBerry dialog announcing a new version and offering Update or Continue, with the message
 * built from the given version and timestamp.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.LabelField;
import net.rim.device.api.ui.container.DialogFieldManager;

public final class UpdateDialog extends Dialog {

	private final static String buttonLabels[] = { "Update", "Continue" };
	/**
	 * Update maps to Dialog.OK and Continue to Dialog.CANCEL, and OK is also the default choice.
	 */
	private final static int buttonIds[] = { Dialog.OK, Dialog.CANCEL };

	private LabelField messageLabel;

	public UpdateDialog(String version, String timestamp) {
		super("Update Dranobex", buttonLabels, buttonIds, Dialog.OK, Bitmap
				.getPredefinedBitmap(0), 33554432L);
		// The version is appended right after "v", so version "2.3" reads "v2.3 released on "
		// followed by the timestamp.
		messageLabel = new LabelField(
				new StringBuffer("New version of Dranobex available, v")
						.append(version).append(" released on ").append(
								timestamp).toString());
		Manager mainManager;
		DialogFieldManager fieldManager;
		Manager delegate;
		// The message is inserted at the top of the custom area only when the delegate is a
		// DialogFieldManager that has one.
		if ((mainManager = getDelegate()) instanceof DialogFieldManager
				&& (delegate = (fieldManager = (DialogFieldManager) mainManager)
						.getCustomManager()) != null)
			delegate.insert(messageLabel, 0);
	}
}
