package unnamed;

import java.util.TimerTask;

public final class TimerCallback extends TimerTask {
	private final MapView target;

	public TimerCallback(MapView target) {
		this.target = target;
	}

	public final void run() {
		this.target.onRefreshTimer();

	}

}
