package unnamed;

/**
 * Receives map changes: reset, new location and enabled state.
 */
public interface MapCallback
{
	void onReset();
	void onLocation(GeoLocation location);
	void onEnabled(boolean enabled);
}
