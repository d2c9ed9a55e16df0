package unnamed;

import java.io.IOException;

/**
 * Keeps one cached receiver per type code (0..2). Only the active one is polled.
 */
public final class GpsManager {
	private static final int INDEX_NOT_SET = -1;

	public int activeIndex;
	public PausableWorker receivers[];
	public PausableWorker activeReceiver;
	private Poller poller;

	public GpsManager() {
		activeIndex = INDEX_NOT_SET;
		// The poller must exist before setActiveReceiver runs. Its constructor allocates the
		// receivers array, and setActiveReceiver notifies the poller.
		poller = new Poller();
		setActiveReceiver(parseReceiverType(Settings.locationSource), false);
	}

	private final class Poller extends Thread {
		public GpsMarker marker;
		private boolean stopped;
		private boolean firstFix;
		public final GpsManager owner;

		public Poller() {
			owner = GpsManager.this;
			try {
				marker = new GpsMarker();
			} catch (IOException e) {
				ErrorLog2.logException(e, true, "Error loading GPS icon");
			}
			firstFix = true;
			receivers = new PausableWorker[3];

			// The thread starts from the constructor, so polling begins as soon as GpsManager is
			// built.
			start();
		}

		public final void run() {
			long lastUpdateTime;
			GeoPoint lastGeoPoint;
			lastUpdateTime = 0;
			lastGeoPoint = null;

			while (!stopped) {
				// Polls only while Settings.gpsOn is set and a receiver is active.
				// Otherwise it just sleeps.
				if (Settings.gpsOn && owner.activeIndex >= 0) {

					// Poll the GPS

					try {

						// Read the most recent position from the receiver

						GeoPoint pos = owner.activeReceiver.getPosition();
						if (pos != null) {

							// Update if it has been more than 3 seconds or the
							// position is moved

							long now = System.currentTimeMillis();
							// Pushes a fix when more than 3000 ms have passed or the point
							// differs. A stationary receiver still reports every 3 s.
							if (now - lastUpdateTime > 3000L
									|| !pos.equals(lastGeoPoint)) {

								onPosition(pos);
								lastUpdateTime = now;
								lastGeoPoint = pos;
							}
						}
					} catch (Exception e) {
						ErrorLog2
								.logDebug("Exception updating position, normal at application startup");
					}
				}

				// Wait for a second for the next poll

				synchronized (this) {
					try {
						// Waits up to one second. setActiveReceiver and requestUpdate notify to
						// poll sooner.
						wait(1000L);
					} catch (InterruptedException e) {
					}
				}
			}
		}

		private void onPosition(GeoPoint point) {
			marker.setTarget(point);
			MapScreen.instance.updateLocation(firstFix);
			// Only the first delivered position is flagged as the first fix.
			firstFix = false;
		}
	}

	// Receiver Management

	private static PausableWorker createReceiver(int typecode) {
		PausableWorker receiver = null;
		switch (typecode) {
		case 0: // TYPE_MIDP_INTERNAL

			try {
				receiver = (PausableWorker) Class.forName("f")
						.newInstance();
			} catch (Exception e) {
				ErrorLog2.logException(e, false,
						"Error instantiating GPSInternal");
				receiver = null;
			}
			break;
		case 1: // TYPE_MIDP_BLUETOOTH
			try {
				receiver = (PausableWorker) Class.forName("gd")
						.newInstance();
			} catch (Exception e) {
				ErrorLog2.logException(e, false,
						"Error instantiating GPSBluetooth");
				receiver = null;
			}
			break;
		case 2: // TYPE_MIDP_COMM_PORT
			try {
				receiver = (PausableWorker) Class.forName("a")
						.newInstance();
			} catch (Exception e) {
				ErrorLog2.logException(e, false, "Error instantiating GPSSerial");
				receiver = null;
			}
			break;
		}
		return receiver;
	}

	/**
	 * Returns true only when a receiver was found and turnOn did not throw. Index -1 just turns
	 * the current receiver off.
	 */
	public final synchronized boolean setActiveReceiver(int index,
			boolean forceRestart) {

		// Skip of already active (unless forced)

		if (activeIndex == index && !forceRestart) {
			return false;
		}

		try {

			// Turn off the receiver if active

			if (activeIndex >= 0) {
				activeReceiver.pause();
				activeReceiver = null;
				activeIndex = INDEX_NOT_SET;
			}

			// If index is "none" then we're done

			if (index < 0)
				return false;

			// Create the receiver

			PausableWorker receiver = receivers[index];
			// A failed creation stores null, so creation is tried again on the next call.
			if (receiver == null) {
				receiver = createReceiver(index);
				receivers[index] = receiver;
			}

			// If the receiver is null, then it couldn't be created so give up

			if (receiver == null)
				return false;

			// Set the receiver as active and try to turn it on

			activeIndex = index;
			this.activeReceiver = receiver;
			receiver.turnOn();
			synchronized (poller) {
				poller.notify();
			}
			return true;
		} catch (Exception e) {
			ErrorLog2.logException(e, false, "Error setting active receiver");
		}
		return false;
	}

	private static int parseReceiverType(String name) {
		// "Internal" must match exactly; the others match by prefix. Unknown strings give -1, and
		// a null name throws.
		if (name.equals("Internal"))
			return 0;
		if (name.startsWith("btspp://"))
			return 1;
		if (name.startsWith("comm:"))
			return 2;
		return -1;
	}

	public final GpsMarker getLastPosition() {
		return poller.marker;
	}

	public final void requestUpdate() {
		// Sets Settings.followGps and wakes the poller without waiting out its one-second
		// sleep.
		Settings.followGps = true;
		synchronized (poller) {
			poller.notify();
		}
	}
}
