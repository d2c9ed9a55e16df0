package unnamed;

/**
 * Passes the map's callbacks on to the main screen. They are dropped until setRunning(true), which
 * startup() calls once the GPS tracker exists.
 */
public final class MapController implements MapCallback
{
	private final Callback canvas;
	private volatile boolean running;

	public MapController(Callback canvas)
	{
		this.canvas = canvas;
	}

	public final void setRunning(boolean running)
	{
		this.running = running;
	}

	public final void onMapMoved()
	{
		if (running)
			canvas.queryAlerts();
	}

	public final void onLocationSelected(GeoPoint location)
	{
		if (running)
			canvas.selectTrapAtLocation(location);
	}

	public final void onRepaint(boolean tilesReady)
	{
		if (running)
			canvas.repaintAlerts(tilesReady);
	}
}
