/*
 * Timer task that interrupts a Downloader only if it is still on the same target object it was
 * armed for, logging the milliseconds elapsed since startTime; if the downloader has moved on, the
 * run does nothing.
 */
package unnamed;

import java.util.TimerTask;

public final class ThreadInterruptTask extends TimerTask {
    private final Object target;
    private final Downloader thread;
    private final long startTime;

    public ThreadInterruptTask(final Object target, final Downloader thread, final long startTime) {
        super();
        this.target = target;
        this.thread = thread;
        this.startTime = startTime;
    }

    public final void run() {
        // Identity comparison, so a newer target object makes this timeout do nothing.
        if (thread.current == target) {
            Logger.error("TO: ineterrupt after " + (System.currentTimeMillis() - startTime));
            thread.interrupt();
        }
    }
}
