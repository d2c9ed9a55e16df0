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

    /** Stops the worker; an open connection is closed right away, otherwise the thread is woken. */
    public final synchronized void pause() {
        running = false;
		// The connection is closed on the caller's thread while the lock is held.
		if (isConnected()) {
			disconnect();
		} else {
            notify(); // pause
        }
	}

    /** True when the receiver tried to start and failed; a receiver that cannot tell says false. */
    public boolean isFailed() {
        return false;
    }

	public abstract boolean isConnected();
    public abstract void disconnect();
    public abstract GeoPoint getPosition();
}
