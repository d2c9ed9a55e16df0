/*
 * Shows a settings menu as a list inside a one-button dialog and turns the chosen row into an
 * action. The list is built by a field initializer, then filled and placed into the dialog's
 * custom field area by the constructor, and its key and click handlers pick the action from the
 * selected row.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.ObjectListField;
import net.rim.device.api.ui.container.DialogFieldManager;

public final class SettingsDialog extends Dialog
{
    private static final String[] buttonLabels = {"Back"};
    private static final int[] buttonIds = {Dialog.CANCEL};

    public SettingsDialog()
    {
        // The long value is passed through to Dialog unchanged.
        super(
            "Settings",
            buttonLabels,
            buttonIds,
            Dialog.CANCEL,
            Bitmap.getPredefinedBitmap(0),
            33554432L
        );

        // Field initializers run right after super(), so menuList already exists here. Row 0's
        // label comes from hasCredentials when the dialog is built and is not refreshed later.
        menuList.set(new String[]{
            Settings.hasCredentials ? "Logout" : "Login",
            "GPS Setup",
            "Trap Settings",
            "Alert Settings",
            "Trap Filters",
            "Advanced"
        });

        final Manager manager = getDelegate();

        // The list is added only when the delegate is a DialogFieldManager that has a custom
        // manager; otherwise the dialog shows no menu. Index 0 puts it before any other custom
        // fields.
        if(manager instanceof DialogFieldManager) {
            final DialogFieldManager dialogFieldManager = (DialogFieldManager) manager;
            final Manager customManager = dialogFieldManager.getCustomManager();

            if(customManager != null)
            {
                customManager.insert(menuList, 0);
            }
        }
    }

    private ObjectListField menuList = new ObjectListField()
    {
        public final boolean keyChar(char c, int status, int time)
        {
            // Enter, space and newline act as a click; other keys return false, so they are not
            // consumed here.
            if(c == '\r' || c == ' ' || c == '\n')
            {
                return trackwheelClick(status, time);
            }

            return false;
        }

        public final boolean trackwheelClick(int status, int time)
        {
            // Cases follow the label order set in the constructor, so reordering the labels means
            // reordering these cases. With no selection (-1) no case matches, yet the click is
            // still reported as handled.
            switch(getSelectedIndex())
            {
                case 0: // Login/Logout
                    SettingsDialog.this.close();

                    if(Settings.hasCredentials)
                    {
                        Settings.hasCredentials = false;
                    }

                    else
                    {
                        LoginForm.getInstance().show(null);
                    }

                    break;

                case 1: // GPS Setup
                    Settings.platformHandler.showGpsSetup();
                    break;

                case 2: // Trap Settings
                    Settings.platformHandler.showTrapSettings();
                    break;

                case 3: // Alert Settings
                    Settings.platformHandler.showAlertSettings();
                    break;

                case 4: // Trap Filters
                    Settings.platformHandler.showTrapFilter();
                    break;

                case 5: // Advanced
                    Settings.platformHandler.showAdvancedSettings();
                    break;
            }

            return true;
        }
    };
}
