package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * Location API receiver. Updates are stored by the listener and consumed one at a time by run().
 */
public class LocationApiReceiver extends GpsReader implements LocationListener {

	private QualifiedCoordinates coords;
	private LocationProvider provider;
	private Criteria criteria;
	private boolean attempted;
	private Location lastLocation;

	public LocationApiReceiver() {

		super();

		attempted = false;
	}

	public final boolean startProvider() {
		// Builds the provider only once. After a failed attempt criteria stays set, so later calls
		// return false without retrying.
		if (!super.started && criteria == null) {
			try {

				// Build criteria for search

				criteria = new Criteria();
				if (Settings.isBlackBerry) {
					// On BlackBerry, cost is allowed only when assistedGps is not 0.
					if (Settings.assistedGps == 0) {
						criteria.setCostAllowed(false);
					} else {
						criteria.setCostAllowed(true);
					}
					criteria
							.setPreferredPowerConsumption(Criteria.POWER_USAGE_MEDIUM);
					criteria.setPreferredResponseTime(16);
					criteria.setHorizontalAccuracy(100);
				}

				// Get the provider

				provider = LocationProvider.getInstance(criteria);

				// Set the provider listener

				if (Settings.isBlackBerry) {
					// Asks for a one-second interval. On BlackBerry, -1 leaves timeout and max age
					// at the provider defaults.
					provider.setLocationListener(this, 1, -1, -1);
				} else {
					provider.setLocationListener(this, 1, 1, 1);
				}

				// Flag that we are ready (the listener may be called
				// asynchronously from this point on)
				super.started = true;
			} catch (Exception e) {
				ErrorLog2.logException(e, false,
						"Error initializing location services");
				super.started = false;
			}
		}
		// attempted is set even when the provider failed.
		attempted = true;
		return super.started;
	}

	public final boolean isFailed() {
		if (!attempted) {
			return false;
		} else if (super.started) {
			return false;
		}
		return true;
	}

	/*
	 * javax.microedition.location.LocationListener methods
	 */

	public void locationUpdated(LocationProvider provider, Location location) {

		storeLocation(location);

	}

	public void providerStateChanged(LocationProvider provider, int newState) {
		// Dont' really care about this method
	}

	private void storeLocation(Location location) {
		synchronized (this) {
			// Only the newest location is kept; an unconsumed earlier one is overwritten. notify
			// wakes run().
			lastLocation = location;
			notify();
		}
	}

	/*
	 * java.lang.Runnable methods
	 */

	public void run() {
		Location location;
		while (!super.paused) {
			if (!isReady()) {
				/*
				 * Not connected...
				 */

				backOff();
				continue;
			}
			if (!super.started) {
				startProvider();
			}
			while (super.started && !super.paused) {
				location = null;
				synchronized (this) {
					// Waits only when nothing is pending. resetProvider(true) can wake it with no
					// location, giving null.
					if (lastLocation == null) {
						try {
							wait();
						} catch (InterruptedException ie) {
						}
					}
					location = lastLocation;
					lastLocation = null;
				}
				// Invalid or missing locations are dropped without touching the stored position.
				if (location != null && location.isValid()) {
					processLocation(location);
				}
			}
			if (!isReady()) {
				continue;
			}
			if (super.paused) {
				break;
			}
			backOff();
		}
	}

	public final void processLocation(Location location) {
		coords = location.getQualifiedCoordinates();
		// getSpeed is metres per second, so this stores metres per hour. For example, 10 m/s gives
		// 36000.
		super.speed = (int) (3600f * location.getSpeed());
		if (coords != null) {
			// Degrees are truncated to microdegrees: 52.5 gives 52500000. With no coordinates the
			// previous values remain.
			super.latitude = (int) (coords.getLatitude() * 1e6);
			super.longitude = (int) (coords.getLongitude() * 1e6);
		}

		String nmeaSentences = null;
		if (!Settings.isBlackBerry) {
			nmeaSentences = location
					.getExtraInfo("application/X-jsr179-location-nmea");
		}

		String[] nmeaParsed = null;
		if (nmeaSentences != null) {
			// Each piece loses its '$' in the split and gets it back before parsing.
			nmeaParsed = MiscUtils.split(nmeaSentences, '$');
			for (int x = 0; x < nmeaParsed.length; x++) {
				processSentence(new StringBuffer("$").append(nmeaParsed[x].trim())
						.toString());
			}
		}
	}

	// Overriden version of super method

	public final GeoPoint getPosition() {
		// Returns null while either coordinate still holds -1000000000.
		if (super.latitude == -1000000000 || super.longitude == -1000000000)
			return null;
		else
			return super.getPosition();
	}

	/*
	 * Local methods
	 */

	/**
	 * Resets the provider and optionally wakes the waiting run loop.
	 */
	public final synchronized void resetProvider(boolean doNotifyAll) {
		if (provider != null) {
			provider.reset();
		}
		if (doNotifyAll) {
			notify();
		}
	}
}
