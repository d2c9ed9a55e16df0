package unnamed;

/**
 * Runs the main screen's startup() (MainCanvas, or the other version's MapScreen) on its own
 * thread, after the splash has been shown.
 */
public final class StartupTask implements Runnable
{
	private final MainCanvas canvas;
	private final MapScreen screen;

	public StartupTask(MainCanvas canvas)
	{
		this.canvas = canvas;
		this.screen = null;
	}

	public StartupTask(MapScreen screen)
	{
		this.canvas = null;
		this.screen = screen;
	}

	public final void run()
	{
		if (canvas != null)
			canvas.startup();
		else
			screen.startup();
	}
}
