package unnamed;

public final class GeoPoint
{
    public final double longitude;
    public final double latitude;

    /**
     * Creates a new geo point from two doubles.
     *
     * @param longitude The longitude.
     * @param latitude  The latitude.
     */
    public GeoPoint(final double longitude, final double latitude)
    {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Converts this geo point to lon/lat ints multiplied by 1e6.
     *
     * @return The converted micro coordinate.
     */
    public final MicroDegreesPoint toMicro()
    {
        // The cast truncates toward zero. For example, 13.5 becomes 13500000.
        return new MicroDegreesPoint((int) (this.longitude * 1e6), (int) (this.latitude * 1e6));
    }

    public final String toString()
    {
        return this.longitude + "E " + this.latitude + "N";
    }

    /**
     * Returns true if o equals this, false otherwise.
     *
     * @param o The object to test against.
     * @return True if o is a GeoPoint and equals this.
     */
    public final boolean equals(final Object o)
    {
        if(this == o)
        {
          return true;
        }

        if(null == o || !(o instanceof GeoPoint))
        {
            return false;
        }

        final GeoPoint g = (GeoPoint) o;

        // Exact double comparison. NaN never matches, and 0.0 equals -0.0.
        return this.latitude == g.latitude && this.longitude == g.longitude;
    }

    public final int hashCode()
    {
        throw new RuntimeException("hashCode() not implemented!");
    }

    /**
     * Returns the distance in meters as a double between two coordinates.
     */
    public static double distance(final GeoPoint a, final GeoPoint b)
    {
        final double lat1        = Math.toRadians(a.latitude);
        final double lat2        = Math.toRadians(b.latitude);
        final double latChange_2 = (lat2 - lat1) / 2.0;
        final double lonChange_2 = Math.toRadians(b.longitude - a.longitude) / 2.0;

        final double sinLatChange_2 = Math.sin(latChange_2);
        final double sinLonChange_2 = Math.sin(lonChange_2);
        // Haversine term: r is the squared half-chord, and asin(sqrt(r)) is half the central
        // angle. The constant scales it to meters.
        final double r = sinLatChange_2 * sinLatChange_2 + Math.cos(lat1) * Math.cos(lat2) * sinLonChange_2 * sinLonChange_2;

        return 12734908.0 * TrigMath.asin(Math.sqrt(r));
    }

    /**
     * Returns the angle in degrees between two points.
     *
     * @param a The "from" point to map a course.
     * @param b The point to map a course to.
     * @return The global heading in degrees between the two points.
     */
    public static double bearing(final GeoPoint a, final GeoPoint b)
    {
        final double lonChange = Math.toRadians(b.longitude - a.longitude);

        final double lat1 = Math.toRadians(a.latitude);
        final double lat2 = Math.toRadians(b.latitude);

        final double cosLat1 = Math.cos(lat1);

        // At a pole the start has no longitude. From the north pole every course is 180, from the
        // south pole 0.
        if(cosLat1 < 0.00001)
        {
            return lat1 > 0 ? 180.0 : 0.0;
        }

        final double cosLat2 = Math.cos(lat2);
        final double y = Math.sin(lonChange) * cosLat2;
        final double x = cosLat1 * Math.sin(lat2) - Math.sin(lat1) * cosLat2 * Math.cos(lonChange);
        // atan2 gives -180 to 180 degrees, which the checks below map into [0, 360).
        final double d = Math.toDegrees(TrigMath.atan2(y, x));

        if(d < 0.0)
        {
            return d + 360.0;
        }

        if(d >= 360.0)
        {
            return d - 360.0;
        }

        return d;
    }

    /**
     * Returns the reverse bearing of a course.
     *
     * @return The future global heading of this object on arrival.
     */
    public static double reverseBearing(final GeoPoint a, final GeoPoint b)
    {
        // This is the course from b back to a, turned 180 degrees and wrapped into [0, 360).
        final double bearing = bearing(b, a) + 180.0;

        if(bearing >= 360.0)
        {
            return bearing - 360.0;
        }

        return bearing;
    }
}
