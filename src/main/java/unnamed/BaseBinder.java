package unnamed;

public abstract class BaseBinder implements Task {

    /** The bound headers. */
    public HttpHeaders headers;

    /** The bound key-value store. */
    public KeyValueStore store;

    /** The bound progress counter. */
    public DownloadCounter progressListener;

    /**
     * Binds headers, a key-value store, and a progress counter to this binder.
     *
     * @param headers          The headers
     * @param store            The key-value store
     * @param progressListener The progress counter
     */
    public final void bind(HttpHeaders headers, KeyValueStore store, DownloadCounter progressListener) {
        this.headers = headers;
        this.store = store;
        this.progressListener = progressListener;
    }

    /**
     * Runs this binder using the bound objects.
     */
    public abstract void execute();
}
