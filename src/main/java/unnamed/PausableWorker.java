package unnamed;

/**
 * Thread.start() throws IllegalThreadStateException on a second call. This class never sets
 * threadStarted, so it must be true before resume() is called again.
 */
public abstract class PausableWorker extends Thread {
    public boolean threadStarted = false;
    public boolean paused = false;
    public boolean running;

    /** Starts the thread if needed and wakes it up. Do not call repeatedly. */
    public synchronized void resume() {
        running = true;
        if (!threadStarted) {
            start();
        }
        notify();
    }

    /** Stops the worker; a pending item is processed right away, otherwise the thread is woken. */
    public final synchronized void pause() {
        running = false;
		// A pending item is processed on the caller's thread while the lock is held.
		if (hasPending()) {
			processItem();
		} else {
            notify(); // pause
        }
	}

	public abstract boolean hasPending();
    public abstract void processItem();
    public abstract GeoLocation nextItem();
}
