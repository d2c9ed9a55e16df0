package unnamed;

/**
 * Receives progress, completion and cancellation notices of a task.
 */
public interface ProgressListener
{
	public void onProgress( double pct );
	public void onComplete( Object result );
	public void cancel();
}
