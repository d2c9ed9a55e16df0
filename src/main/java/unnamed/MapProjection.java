package unnamed;

/**
 * The turn of a heading-up map (Settings.headingUp): the cosine and sine of the heading, so the
 * direction of travel points up. A new projection is north up.
 */
public final class MapProjection {
    public double cos = 1.0;
    public double sin = 0.0;

    /** heading is in degrees clockwise from north. */
    public final void setHeading(double heading) {
        double angle = Math.toRadians(heading);
        cos = Math.cos(angle);
        sin = Math.sin(angle);
    }
}
