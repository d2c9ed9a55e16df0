// Stand-in for JSR-179 (javax.microedition.location): the provider plays the track file named by the
// system property stubs.location.track (gpsdevice.Track) to its listener, one position each interval.
package javax.microedition.location;

import gpsdevice.Track;

public abstract class LocationProvider {
    protected LocationProvider() {}

    /**
     * Criteria is ignored and a provider is always returned, unlike JSR-179, which gives null when
     * none meets it.
     */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        try {
            return new TrackProvider(Track.load());
        } catch (java.io.IOException e) {
            throw new LocationException("No position source: " + e.getMessage());
        }
    }

    public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);

    public abstract void reset();

    private static final class TrackProvider extends LocationProvider implements Runnable {
        private final Track track;
        private LocationListener listener;
        private long intervalMs;
        private Thread thread;

        TrackProvider(Track track) { this.track = track; }

        public synchronized void setLocationListener(LocationListener l, int interval, int timeout, int maxAge) {
            listener = l;
            // Interval 0, which in JSR-179 means no location updates, gives one a second here.
            intervalMs = interval > 0 ? interval * 1000L : 1000L;
            if (l != null && thread == null) {
                thread = new Thread(this, "LocationProvider");
                thread.setDaemon(true);
                thread.start();
            }
        }

        public void reset() {}

        public void run() {
            for (int i = 0; ; i++) {
                LocationListener l;
                long wait;
                synchronized (this) {
                    l = listener;
                    wait = intervalMs;
                }
                if (l == null) {
                    synchronized (this) { thread = null; }
                    return;
                }
                l.locationUpdated(this, new Location(track.get(i), System.currentTimeMillis()));
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
