package unnamed;

/**
 * Thread.start() throws IllegalThreadStateException on a second call, so turnOn() starts the
 * thread only once.
 */
public abstract class PausableWorker extends Thread {
    public boolean threadStarted = false;
    public boolean paused = false;
    public boolean running;

    /** Starts the thread if needed and wakes it up. */
    public synchronized void turnOn() {
        running = true;
        if (!threadStarted) {
            start();
            threadStarted = true;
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

    /** True when the receiver tried to start and failed; a receiver that cannot tell says false. */
    public boolean isFailed() {
        return false;
    }

	public abstract boolean hasPending();
    public abstract void processItem();
    public abstract GeoPoint nextItem();
}
