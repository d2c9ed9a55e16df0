/*
 * Each time the timer fires, this calls the MapView's onRefreshTimer on the timer thread.
 */
package unnamed;

import java.util.TimerTask;

public final class RefreshTimerTask extends TimerTask {
	private final MapView target;

	public RefreshTimerTask(MapView target) {
		this.target = target;
	}

	public final void run() {
		this.target.onRefreshTimer();

	}

}
