package unnamed;

import java.util.TimerTask;

/**
 * A timer task which hides the heap indicator once it has been shown for 3 seconds.
 */
public final class IdleTimerTask extends TimerTask
{

    private final HeapIndicator owner;

    public IdleTimerTask(HeapIndicator owner) {
        this.owner = owner;
    }

    public void run()
    {
        // 0 means the indicator is not shown.
        if (HeapIndicator.getLastShownTime(owner) == 0)
            return;
        // Hides only after 3000 ms since it was last shown. Earlier runs leave it visible.
        if ((System.currentTimeMillis() - HeapIndicator.getLastShownTime(owner)) < 3000) {
            return;
        }
        HeapIndicator.clearVisible(owner);
        HeapIndicator.getListener(owner).notifyRepaint();
    }
}
