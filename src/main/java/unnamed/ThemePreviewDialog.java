/*
 * Lists the trap sound type names in a BlackBerry dialog. Clicking an entry, or pressing Enter or
 * Space, posts playback of that type's sound from SoundThemeManager.themeSounds to the main
 * canvas's sound thread. The Use Theme and Back buttons return Dialog.OK and Dialog.CANCEL.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.ObjectListField;
import net.rim.device.api.ui.container.DialogFieldManager;

public final class ThemePreviewDialog extends Dialog
{
    private static final String[] buttonLabels = {"Use Theme", "Back"};
    private static final int[] buttonIds = {Dialog.OK, Dialog.CANCEL};
    private ObjectListField soundList;

    public ThemePreviewDialog()
    {
        super(
            "Theme Preview",
            buttonLabels,
            buttonIds,
            Dialog.OK,
            Bitmap.getPredefinedBitmap(0),
            33554432L);

        soundList = new ObjectListField() {
            public boolean trackwheelClick(int status, int time) {
                // The list index doubles as the sound type index because the list holds
                // TrapPoint.typeNames in order. Only a non-empty theme sound is played, but the
                // click is consumed either way.
                int index = getSelectedIndex();
                if (SoundThemeManager.themeSounds != null && (SoundThemeManager.themeSounds[index] != null) && (SoundThemeManager.themeSounds[index].length > 0))
                        MainCanvas.instance.soundThread.post(new SoundPlayer(index, true));
                return true;
            }

            public boolean keyChar(char character, int status, int time) {
                // Enter, newline and space act as a click; other keys return false and are left to
                // default handling.
                if (character == '\r' || character == '\n' || character == ' ')
                    return trackwheelClick(status, time);
                else
                    return false;
            }
        };
        soundList.set(TrapPoint.typeNames);

        // The list is added only when the delegate is a DialogFieldManager with a custom manager.
        Manager delegate = getDelegate();
        if (delegate instanceof DialogFieldManager) {
            DialogFieldManager manager = (DialogFieldManager)delegate;
            Manager customManager = manager.getCustomManager();
            if (customManager != null)
                customManager.insert(soundList, 0);
        }
    }

}
