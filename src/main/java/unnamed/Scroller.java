/*
 * Contract of a map scroller: bound to a MapView, it moves by dx and dy steps until stopped.
 */
package unnamed;

public interface Scroller
{
	void start();

	void stopScroll();

	void scroll(int dx, int dy, boolean autoStops);

	boolean isScrolling();

	void stopMoving();

	void touch();

	void setMapView( MapView mapView );
}
