/*
 * Shows the progress of a sound theme download and acts on its outcome. As the ProgressListener,
 * it receives fractions from 0.0 to 1.0, which appear as a 0-100 gauge. Completion closes the
 * dialog and either hands off to the theme preview or activates the downloaded theme. Cancelling
 * either discards the current theme or reopens the theme info, depending on reopenOnCancel.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.UiApplication;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.GaugeField;
import net.rim.device.api.ui.component.LabelField;
import net.rim.device.api.ui.container.DialogFieldManager;

/**
 * A cancellable percentage progress dialog. onComplete() and onProgress() queue their work
 * with invokeLater so it runs on the event thread. setProgress() updates the gauge directly.
 */
public final class ProgressDialog2 extends Dialog implements ProgressListener
{
	private static final String[] buttonLabels = {"Cancel"};
	private static final int[] buttonIds = {Dialog.CANCEL};
	
	/**
	 * Holds the last percentage written to the gauge, rounded to the nearest whole number.
	 */
	private int progressValue = 0;
	private LabelField messageLabel;
	private GaugeField progressGauge;
	
	public boolean previewOnFinish;
	private boolean reopenOnCancel;
	
	public ProgressDialog2(String title, String message, boolean previewOnFinish, boolean reopenOnCancel)
	{
		super(title, buttonLabels, buttonIds, Dialog.OK, Bitmap.getPredefinedBitmap(3), 33554432L);
		
		this.previewOnFinish = previewOnFinish;
		this.reopenOnCancel = reopenOnCancel;
		
		this.messageLabel = new LabelField(message);
		// The gauge runs from 0 to 100, which matches the percentage that setProgress computes.
		this.progressGauge = new GaugeField("", 0, 100, 0, 4L);
		
		Manager delegateManager = this.getDelegate();
		if (delegateManager instanceof DialogFieldManager)
		{
			DialogFieldManager dialogFieldManager = (DialogFieldManager)delegateManager;
			
			Manager contentManager = dialogFieldManager.getCustomManager();
			if (contentManager == null)
			{
				return;
			}
			
			contentManager.insert(this.messageLabel, 0);
			contentManager.insert(new Spacer(5), 1);
			contentManager.insert(this.progressGauge, 2);
		}
	}
	
	/**
	 * The rollback or reopen runs only when the dialog is still on screen, so calling cancel on a
	 * dialog that is already closed only resets the gauge.
	 */
	public final void cancel()
	{
		this.setProgress(0);
		
		if (this.isDisplayed())
		{
			// Selecting CANCEL may already dismiss the dialog, so close() is called only if it is
			// still displayed.
			this.select(Dialog.CANCEL);
			if (this.isDisplayed())
			{
				this.close();
			}
			
			// Without reopenOnCancel, the current sound theme is deleted and cleared. Otherwise the
			// handler's theme info is shown again.
			if (!this.reopenOnCancel)
			{
				SoundThemeManager.deleteTheme(SoundThemeManager.theme);
				SoundThemeManager.loadTheme(null);
				SoundThemeManager.activateTheme(null);
			}
			else
			{
				Settings.platformHandler.reopenThemeInfo();
			}
		}
	}
	
	public final void onComplete(final Object result)
	{
		UiApplication.getUiApplication().invokeLater(new Runnable()
		{
			public final void run()
			{
				ProgressDialog2.this.setProgress(1.0);
				
				// The result has to be a Theme; any other object makes this cast throw on the
				// event thread.
				Theme theme = (Theme)result;
				
				if (ProgressDialog2.this.isDisplayed())
				{
					ProgressDialog2.this.select(Dialog.CANCEL);
				}
				if (ProgressDialog2.this.isDisplayed())
				{
					ProgressDialog2.this.close();
				}
				// With previewOnFinish the handler shows the theme preview. Otherwise the received
				// theme is activated.
				if (ProgressDialog2.this.previewOnFinish)
				{
					Settings.platformHandler.showThemePreview();
				}
				else
				{
					SoundThemeManager.activateTheme(theme);
				}
			}
		});
	}
	
	public final void setProgress(double value)
	{
		// Adding 0.5 before the floor rounds to the nearest percent. For example, 0.456 gives
		// floor(46.1) = 46, and 1.0 gives 100.
		this.progressValue = (int)Math.floor(value * 100 + 0.5);
		this.progressGauge.setValue(this.progressValue);
	}
	
	public final void onProgress(final double value)
	{
		UiApplication.getUiApplication().invokeLater(new Runnable()
		{
			public final void run()
			{
				ProgressDialog2.this.setProgress(value);
			}
		});
	}
}
