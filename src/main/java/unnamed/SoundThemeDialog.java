/*
 * Lists sound themes in a one-button dialog, preselects the theme now in use and, on a click,
 * closes the dialog and hands the chosen theme to the platform handler. List rows sit one above
 * theme indices, so row r stands for theme r - 1.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.ObjectListField;
import net.rim.device.api.ui.container.DialogFieldManager;

public final class SoundThemeDialog extends Dialog
{
    private static final String[] buttonLabels = {"Back"};
    private static final int[] buttonIds = {Dialog.CANCEL};

    public SoundThemeDialog(final ThemeList themes)
    {
        super(
            "Sound Themes",
            buttonLabels,
            buttonIds,
            0,
            Bitmap.getPredefinedBitmap(0),
            33554432L
        );

        // Built here rather than in a field initializer because the anonymous list must capture
        // the constructor's themes argument.
        this.themeList = new ObjectListField()
        {
            private final ThemeList list;

            {
                this.list = themes;
            }

            public final boolean keyChar(char c, int status, int time)
            {
                if(c == '\r' || c == ' ' || c == '\n')
                {
                    return trackwheelClick(status, time);
                }

                return false;
            }

            public final boolean trackwheelClick(int status, int time)
            {
                // Turns the row back into a theme index: row 3 gives getTheme(2), and row 0 gives
                // -1.
                final int index = getSelectedIndex() - 1;

                if(SoundThemeDialog.this.isDisplayed())
                {
                    SoundThemeDialog.this.select(Dialog.CANCEL);
                }

                // select may already close the dialog, so close runs only if it is still showing.
                if(SoundThemeDialog.this.isDisplayed())
                {
                    SoundThemeDialog.this.close();
                }

                Settings.platformHandler.showThemeInfo(list.getTheme(index));

                return true;
            }
        };

        themeList.set(themes.getThemeNames());

        final int index = themes.indexOfTheme(SoundThemeManager.theme);
        // The offset of one keeps the preselected row in step with the minus one used on click.
        themeList.setSelectedIndex(index + 1);

        final Manager manager = getDelegate();

        if(manager instanceof DialogFieldManager) {
            final DialogFieldManager dialogFieldManager = (DialogFieldManager) manager;
            final Manager customManager = dialogFieldManager.getCustomManager();

            if(customManager != null)
            {
                customManager.insert(themeList, 0);
            }
        }
    }

    private ObjectListField themeList;
}
