package unnamed;

/**
 * Receives map changes: moved, repainted (with whether all tiles are ready) and a selected location.
 */
public interface MapCallback
{
	void onMapMoved();
	void onLocationSelected(GeoPoint location);
	void onRepaint(boolean tilesReady);
}
