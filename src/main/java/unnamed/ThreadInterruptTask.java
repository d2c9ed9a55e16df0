package unnamed;

import java.util.TimerTask;

public final class ThreadInterruptTask extends TimerTask {
    private final Object lock;
    private final Downloader thread;
    private final long startTime;

    public ThreadInterruptTask(final Object lock, final Downloader thread, final long startTime) {
        super();
        this.lock = lock;
        this.thread = thread;
        this.startTime = startTime;
    }

    public final void run() {
        if (thread.current == lock) {
            Logger.error("TO: ineterrupt after " + (System.currentTimeMillis() - startTime));
            thread.interrupt();
        }
    }
}
