package unnamed;

public abstract class StreamHandlerBase implements Task
{
	public HttpHeaders input;
	public DataStore dataListener;
	public FeatureLayer progressListener;

	public final void init(HttpHeaders response, DataStore handler, FeatureLayer listener)
	{
		this.input = response;
		this.dataListener = handler;
		this.progressListener = listener;
	}

	public abstract void execute();
}
