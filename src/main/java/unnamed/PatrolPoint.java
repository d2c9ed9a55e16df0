package unnamed;

/**
 * A point of a patrol route: where it lies, its colour (-1 keeps the colour before it) and its
 * position in map pixels at the current zoom, set by project().
 */
public final class PatrolPoint {
    public final GeoPoint location;
    public final int color;
    public IntPoint3 pixel;

    public PatrolPoint(double longitude, double latitude, int color) {
        this.location = new GeoPoint(longitude, latitude);
        this.color = color;
    }

    public final void project() {
        pixel = MapScreen.instance.map.toScreen(location);
    }
}
