/*
 * Shows a message and a 0..100 gauge for a task whose result is a sound Theme, acting as that
 * task's ProgressListener. onProgress and onComplete post their work to the UI thread through
 * invokeLater, while cancel runs directly on the calling thread. On completion the dialog closes
 * and the theme is either activated or previewed. On cancel the dialog closes and the theme is
 * either discarded or its info reopened. The two constructor flags choose between these outcomes.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.UiApplication;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.GaugeField;
import net.rim.device.api.ui.component.LabelField;
import net.rim.device.api.ui.container.DialogFieldManager;

public final class ProgressDialog extends Dialog implements ProgressListener {
    private static final String[] buttonLabels = { "Cancel" };

    private static final int[] buttonIds = { Dialog.CANCEL };

    private int progressValue = 0;

    private LabelField messageLabel;

    private GaugeField progressGauge;

    /**
     * This flag is read only when the task completes, so changing it while the dialog is open
     * changes what completion does.
     */
    public boolean previewOnFinish;

    private boolean reopenOnCancel;

    public ProgressDialog(String title, String message, boolean previewOnFinish, boolean reopenOnCancel) {
        super(title, buttonLabels, buttonIds, Dialog.OK, Bitmap
                .getPredefinedBitmap(3), 33554432L);
        this.previewOnFinish = previewOnFinish;
        this.reopenOnCancel = reopenOnCancel;

        messageLabel = new LabelField(message);
        progressGauge = new GaugeField("", 0, 100, 0, 4L);

        Object delegate = getDelegate();
        if (delegate instanceof DialogFieldManager) {
            DialogFieldManager dfm = (DialogFieldManager) delegate;
            Manager cm = dfm.getCustomManager();
            if (cm != null) {
                int i = 0;
                cm.insert(messageLabel, i++);
                cm.insert(new Spacer(5), i++);
                cm.insert(progressGauge, i++);
            }
        }
    }

    /**
     * Cancel acts only while the dialog is shown, so a call after closing does nothing beyond
     * resetting the gauge. select(Dialog.CANCEL) may already close the dialog, which is why
     * isDisplayed is checked again before close.
     */
    public void cancel() {
        setProgress(0);
        if (this.isDisplayed()) {
            this.select(Dialog.CANCEL);
            if (this.isDisplayed()) {
                this.close();
            }
            // Without reopenOnCancel, the current theme is deleted and cleared. With it, the
            // handler's theme info is shown again.
            if (!reopenOnCancel) {
                SoundThemeManager.deleteTheme(SoundThemeManager.theme);
                SoundThemeManager.loadTheme(null);
                SoundThemeManager.activateTheme(null);
            }
            else {
                Settings.platformHandler.reopenThemeInfo();
            }
        }
    }

    public void onComplete(final Object result) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                setProgress(1.0);
                // The result must be a Theme or null, otherwise the cast throws on the UI
                // thread.
                Theme theme = (Theme) result;
                // This uses the same close sequence as cancel, checked twice so that close is not
                // called on a dialog that select already removed.
                if (isDisplayed()) {
                    select(Dialog.CANCEL);
                }
                if (isDisplayed()) {
                    close();
                }
                // With previewOnFinish set, the result is not activated here; the platform handler
                // shows the theme preview instead.
                if (previewOnFinish) {
                    Settings.platformHandler.showThemePreview();
                }
                else {
                    SoundThemeManager.activateTheme(theme);
                }
            }
        });
    }

    public void setProgress(double value) {
        // Rounds the 0..1 fraction to whole percent: 0.456 gives floor(46.1) = 46, and 1.0 gives
        // 100. The gauge is changed directly, so this call belongs on the UI thread.
        progressValue = (int) Math.floor(value * 100 + 0.5);
        progressGauge.setValue(progressValue);
    }

    /**
     * Each call queues its own runnable with the value captured at call time, so the updates reach
     * the gauge in the order they were posted.
     */
    public void onProgress(final double value) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                setProgress(value);
            }
        });
    }
}
