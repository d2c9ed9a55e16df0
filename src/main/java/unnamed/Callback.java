package unnamed;

/**
 * The main screen's methods that the map (through MapController) and the alert player call back.
 */
public interface Callback
{
	void selectTrapAtLocation(GeoPoint location);

	void queryAlerts();

	void repaintAlerts(boolean force);

	void enableSound(TrapPoint trap);

	void denyTrap(TrapPoint trap);
}
