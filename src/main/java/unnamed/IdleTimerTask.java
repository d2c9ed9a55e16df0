package unnamed;

import java.util.TimerTask;

/**
 * A timer task which hides the download indicator once it has been shown for 3 seconds.
 */
public final class IdleTimerTask extends TimerTask
{

    private final DownloadIndicator owner;

    public IdleTimerTask(DownloadIndicator owner) {
        this.owner = owner;
    }

    public void run()
    {
        // 0 means the indicator is not shown.
        if (DownloadIndicator.getLastShownTime(owner) == 0)
            return;
        // Hides only after 3000 ms since it was last shown. Earlier runs leave it visible.
        if ((System.currentTimeMillis() - DownloadIndicator.getLastShownTime(owner)) < 3000) {
            return;
        }
        DownloadIndicator.clearVisible(owner);
        DownloadIndicator.getListener(owner).notifyRepaint();
    }
}
