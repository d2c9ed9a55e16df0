package unnamed;

public abstract class StreamHandlerBase implements Task
{
	public HttpHeaders headers;
	public DataStore store;
	public FeatureLayer progressListener;

	public final void init(HttpHeaders headers, DataStore store, FeatureLayer progressListener)
	{
		this.headers = headers;
		this.store = store;
		this.progressListener = progressListener;
	}

	public abstract void execute();
}
