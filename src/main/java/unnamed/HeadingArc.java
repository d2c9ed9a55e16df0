package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/** Handles the arc showing the direction of movement. */
public final class HeadingArc {
    /** The speed between the last two GPS locations. */
    public double speed = -1e9;

    /** The heading for the last two GPS locations. */
    private double bearing = -1e9;

    /** The accuracy (in meters) for the last GPS location. */
    private double radius = -1e9;

    /** The radius of the arc (relative to the GPS position radius). */
    private double scale = -1e9;

    /** The width of the direction arc. */
    private double arcWidth = -1e9;

    /** The beginning angle of the direction arc. */
    private double arcStart = -1e9;

    /** The location when locationUpdate was last called. */
    public GeoPoint lastPosition = null;

    /** The time when locationUpdate was last called. */
    private long lastTime = -1;

    /** Starts a timer to redraw the arc. */
    public final void startRefresh() {
        // Start timer to animate the GPS location.
        final Timer refreshTimer = Settings.refreshTimer;
        // Fires every 150 ms after an initial 150 ms delay. It repaints only while all four
        // conditions hold, so an idle map costs just the check.
        final TimerTask timerTask = new TimerTask() {
            public final void run() {
                if (Settings.serviceActive
                        && (heading.lastPosition != null)
                        && Settings.gpsOn
                        && (MapScreen.instance.gps.activeIndex >= 0)) {
                    MapScreen.instance.requestRepaint(16);
                }
            }

            private HeadingArc heading;

            // Stores the arc and returns the task itself, so creating and binding happen in one
            // expression.
            public final TimerTask initialize(HeadingArc arc) {
                this.heading = arc;
                return this;
            }
        }.initialize(this);
        refreshTimer.schedule(timerTask, 150, 150);
    }

    /**
     * Sets a new location. The previous location is used to determine
     * the speed and direction of movement.
     */
    public final void update(GeoPoint newLocation,
            long timestamp, double radiusArg) {
        // The first call only records the position, because speed, bearing and the arc need two
        // locations.
        if (lastPosition != null) {
            final long timeDiff = timestamp - lastTime;
            // Distance in meters over time in milliseconds, times 3600, gives km/h: 50 m in 4000
            // ms is 45 km/h.
            speed = GeoPoint.distance(lastPosition, newLocation) / timeDiff * 3600;
            // When this fails, the previous bearing is kept.
            if (speed >= 5 && timeDiff <= 10000) {
                // Only compute direction if we've moved at least 5 km/h
                // between quick location updates (<= 10 sec).
                bearing = GeoPoint.bearing(lastPosition, newLocation);
                if (Settings.headingUp) {
                    MapScreen.instance.mapOffset.setHeading(bearing);
                }
            }
            // Runs even when the bearing was not updated, so width and scale follow the new speed.
            computeArc();
        }
        // A null location keeps the previous position, time and radius.
        if (newLocation != null) {
            lastPosition = newLocation;
            lastTime = timestamp;
            radius = radiusArg;
        }
    }

    /** Computes the draw arc depending on the speed. */
    private void computeArc() {
        // Arc width depending on speed.
        if (speed < 5)
            arcWidth = 360;
        else if (speed < 15)
            arcWidth = 360 - (speed - 5) * 18;
        else if (speed < 30)
            arcWidth = 180 - (speed - 15) * 3;
        else if (speed < 50)
            arcWidth = 135 - (speed - 30) * 2;
        else if (speed < 90)
            arcWidth = 95 - (speed - 50);
        else if (speed < 130)
            arcWidth = 55 - (speed - 90) / 2;
        else if (speed < 205)
            arcWidth = 35 - (speed - 130) / 5;
        else
            arcWidth = 20;

        // Start depending on heading.
        if (MapScreen.instance.map.isHeadingUp())
            arcStart = 90.0 - arcWidth / 2;
        else {
            // drawArc counts degrees counterclockwise from 3 o'clock, so 90 is straight up; a
            // bearing of 0 centers the arc upward. The speed bands above meet at each limit, so
            // the width falls from 360 to 20 without jumps: 60 km/h gives 95 - 10 = 85 degrees.
            double start = 90.0 - bearing;
            if (start < -180)
                start += 360;
            // Subtracting half the width centers the arc on start: width 90 at start 90 spans 45
            // to 135.
            arcStart = start - arcWidth / 2;
        }

        // Scale: Faster -> larger
        if (speed < 30)
            scale = 1.0;
        else if (speed < 50)
            scale = 1.0 + (speed - 30) / 200.0;
        else if (speed < 90)
            scale = 1.1 + (speed - 50) / 100.0;
        else if (speed < 130)
            scale = 1.5 + (speed - 90) / 80.0;
        else
            scale = 2.0;
    }

    /**
     * Paints the heading arc around the current position of the user.
     *
     * @param g
     *            The graphics context to paint on.
     */
    public final void paint(Graphics g, int mapPX, int mapPY) {
        long ms;
        int mod, arcStartInt, arcWidthInt, r;
        // Fields start at -1e9, so nothing is drawn before update has stored a radius.
        if (radius < 3)
            return; // Don't show anything unless radius >= 3m.

        // Paint animated accuracy ring.
        ms = System.currentTimeMillis();
        // Repeats every 2 s: the ring grows from 0 to radius * scale, then restarts. Radius 20,
        // scale 1.5 and mod 1000 give r = 15.
        mod = (int) (ms % 2000);
        arcStartInt = (int) arcStart;
        arcWidthInt = (int) arcWidth;
        r = (int) (radius * scale * mod / 2000);
        g.setColor(0x499fe0);
        // Three concentric arcs with radii r - 1, r and r + 1 draw a line three pixels thick.
        for (int i = -1; i <= 1; i += 1) {
            g.drawArc(mapPX - r - i, mapPY - r - i, (r + i) * 2, (r + i) * 2,
                    arcStartInt, arcWidthInt);
        }
    }

    /**
     * Returns the converted distance to the given point, or -1e9 if it is
     * beyond the alert threshold or, when heading filtering is enabled,
     * outside the heading arc.
     */
    public final double distanceIfVisible(GeoPoint p) {
        double distance, startAngle;
        distance = MiscUtils.convertDistance(
                GeoPoint.distance(lastPosition, p),
                Settings.metricUnits);
        // Here the threshold grows with speed through scale, and the point must also lie inside
        // the arc. The other branch tests !(distance <= threshold), so a NaN distance is rejected
        // too.
        if (Settings.dynamicAlertArea) {
            if (distance > Settings.alertThreshold * scale)
                return -1e9;
            else
                startAngle = 90.0 - GeoPoint.bearing(lastPosition, p);
            while (startAngle > arcStart) startAngle -= 360;
            while (startAngle < arcStart) startAngle += 360;
            // The loops bring the angle into [arcStart, arcStart + 360), so one comparison tests
            // the arc: with arcStart 45 and width 90, an angle of -300 becomes 60 and is inside.
            if (startAngle > arcStart + arcWidth)
                return -1e9;
        } else if (!(distance <= Settings.alertThreshold)) return -1e9;
        return distance;
    }
}
