package unnamed;

/**
 * Runs the main screen's startup() on its own thread, after the splash has been shown.
 */
public final class StartupTask implements Runnable
{
	private final MainCanvas canvas;

	public StartupTask(MainCanvas canvas)
	{
		this.canvas = canvas;
	}

	public final void run()
	{
		canvas.startup();
	}
}
