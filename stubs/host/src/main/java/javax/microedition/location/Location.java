// Stand-in for JSR-179 (javax.microedition.location): one position of the track (gpsdevice.Track).
package javax.microedition.location;

import gpsdevice.Track;

public class Location {
    private final QualifiedCoordinates coordinates;
    private final float speed;
    private final float course;
    private final String nmea;

    Location(double[] point, long time) {
        coordinates = new QualifiedCoordinates(point[0], point[1], Float.NaN);
        speed = (float) point[2];
        course = (float) point[3];
        nmea = Track.rmc(point, time) + Track.gga(point, time);
    }

    public boolean isValid() { return coordinates != null; }

    public QualifiedCoordinates getQualifiedCoordinates() { return coordinates; }

    /** Metres per second, NaN when the track line gives none. */
    public float getSpeed() { return speed; }

    public float getCourse() { return course; }

    public String getExtraInfo(String mimetype) {
        return "application/X-jsr179-location-nmea".equals(mimetype) ? nmea : null;
    }
}
