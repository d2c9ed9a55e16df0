/*
 * Abstract task whose init stores headers, a data store and a progress counter in public fields
 * for a subclass's execute to use.
 */
package unnamed;

public abstract class StreamHandlerBase implements Task
{
	public HttpHeaders headers;
	public DataStore store;
	public DownloadCounter progressListener;

	public final void init(HttpHeaders headers, DataStore store, DownloadCounter progressListener)
	{
		this.headers = headers;
		this.store = store;
		this.progressListener = progressListener;
	}

	public abstract void execute();
}
