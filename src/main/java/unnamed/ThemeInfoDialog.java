/*
 * Shows the details of a sound theme, or the built-in default when the theme is null, in a
 * BlackBerry dialog whose Preview, Use Theme and Back buttons close it with the values 1, 2 and
 * Dialog.CANCEL. The label fields are built first and then inserted at the top of the dialog's
 * custom manager.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.LabelField;
import net.rim.device.api.ui.container.DialogFieldManager;

public final class ThemeInfoDialog extends Dialog
{
	private static final String[] buttonLabels = new String[] { "Preview", "Use Theme", "Back" };
	private static final int[] buttonValues = new int[] { 1, 2, Dialog.CANCEL };
	private LabelField nameField;
	private LabelField versionField;
	private LabelField descriptionField;
	private LabelField authorField;

	public ThemeInfoDialog(Theme theme)
	{
		super(theme != null ? theme.getName() : "Default Theme", buttonLabels, buttonValues, 1,
				Bitmap.getPredefinedBitmap(0), 0x2000000L);

		// With a null theme only nameField is made and the other three stay null, which is why
		// their inserts below are guarded by the same test.
		if (theme != null)
		{
			this.nameField = new LabelField("Name: " + theme.getName());
			
			this.versionField = new LabelField("Version: " + theme.version);
			
			this.descriptionField = new LabelField("Description: " + theme.description);
			
			this.authorField = new LabelField("Author: " + theme.author);
		
		}
		else
		{
			this.nameField = new LabelField("Name: Default Theme");
		}
		
		Manager dialogManager;
		
		
		// If the delegate is not a DialogFieldManager or has no custom manager, no label is added
		// and only the title and buttons show.
		if ((dialogManager = this.getDelegate()) instanceof DialogFieldManager)
		{
			Manager fieldManager;
			if ((fieldManager = ((DialogFieldManager) dialogManager).getCustomManager()) != null)
			{
				fieldManager.insert(this.nameField, 0);
				if (theme != null)
				{
					fieldManager.insert(new Spacer(5), 1);
					fieldManager.insert(this.versionField, 2);
					fieldManager.insert(new Spacer(5), 3);
					fieldManager.insert(this.descriptionField, 4);
					fieldManager.insert(new Spacer(5), 5);
					fieldManager.insert(this.authorField, 6);
				}

			}
		}
	}
}
