/*
 * Controls map scrolling and movement: start, scroll by a delta with optional auto-stop, stop, and
 * query.
 */
package unnamed;

public interface Tracker {

    public void start();

    public void stopScroll();

    public void scroll(double dx, double dy, boolean autoStops);

    public boolean isScrolling();

    public void stopMoving();

    public void touch();

    public void setMapView(MapView mapView);
}
