package unnamed;

public abstract class BaseBinder implements Task {

    /** The bound headers. */
    public HttpHeaders screen;

    /** The bound key-value store. */
    public KeyValueStore model;

    /** The bound progress counter. */
    public FeatureLayer painter;

    /**
     * Binds headers, a key-value store, and a progress counter to this binder.
     *
     * @param screen   The headers
     * @param model    The key-value store
     * @param painter  The progress counter
     */
    public final void bind(HttpHeaders screen, KeyValueStore model, FeatureLayer painter) {
        this.screen = screen;
        this.model = model;
        this.painter = painter;
    }

    /**
     * Runs this binder using the bound objects.
     */
    public abstract void execute();
}
