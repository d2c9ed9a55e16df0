package unnamed;

/**
 * Background thread that pans the map by (dx, dy) about every 35 ms while movement is set, and
 * sleeps while both are zero.
 */
public class ScrollThread extends Thread implements Scroller {

	private MapView mapView;
	private int dx, dy;
	private boolean running;
	private int repeatCount;
	private long lastTouchTime;
	private boolean autoStopEnabled;
	private static final int NOT_TOUCHED_AUTOSTOP_TIMEOUT = 2000; // timeout
										      // to
										      // AutoStop
										      // Scroll

	public void run() {
		running = true;
		while (running) {
			try {
				// Sleeps until scroll() or stopScroll() calls notify. Resetting repeatCount here
				// restarts the acceleration for every new drag.
				while (dx == 0 && dy == 0 && running) {
					repeatCount = 0;
					synchronized (this) {
						// Tested again under the lock, so a scroll() just before is not missed.
						if (dx == 0 && dy == 0 && running)
							wait();// ждём, пока не начнётся движение
					}
				}
				if (running) {
					// Stops the movement when neither scroll() nor touch() has refreshed
					// lastTouchTime for over 2000 ms. The next loop then waits again.
					if (autoStopEnabled
							&& System.currentTimeMillis() - lastTouchTime > NOT_TOUCHED_AUTOSTOP_TIMEOUT)
						stopMoving();
					repeatCount++;
					int dx1 = dx, dy1 = dy;

					// ускорим движение при продолжительном нажатии стилусом
					if (repeatCount >= 10 && repeatCount < 15) {
						dx1 <<= 1;
						dy1 <<= 1;
					} else if (repeatCount >= 15) {
						dx1 <<= 2;
						dy1 <<= 2;
					}

					mapView.panBy(dx1, dy1);
					synchronized (this) {
						// Uses wait rather than sleep so that stopScroll() or scroll() can end the
						// pause early.
						wait(35);
					}// короткая пауза после каждой итерации
				} else
					return; // выходим при остановке
			} catch (InterruptedException ignored) {
			}
		}
	}

	public synchronized void scroll(int dx, int dy, boolean autoStops) {
		autoStopEnabled = autoStops;
		lastTouchTime = System.currentTimeMillis();
		this.dx = dx;
		this.dy = dy;
		notify();
	}

	public final synchronized boolean isScrolling() {
		return dx != 0 || dy != 0;
	}

	public final synchronized void stopMoving() {
		dx = dy = 0;
	}

	public final synchronized void stopScroll() {
		running = false;
		notify();
	}

	public final void touch() {
		lastTouchTime = System.currentTimeMillis();
	}

	public final void setMapView(final MapView mapView) {
		this.mapView = mapView;
	}

}
