package unnamed;

public abstract class BaseBinder implements Layer {

    /** The bound screen context. */
    public ScreenContext screen;

    /** The bound key-value store. */
    public KeyValueStore model;

    /** The bound renderer. */
    public Renderer painter;

    /**
     * Binds a screen context, a key-value store, and a renderer to this binder.
     *
     * @param screen   The screen context
     * @param model    The key-value store
     * @param painter  The renderer
     */
    public final void bind(ScreenContext screen, KeyValueStore model, Renderer painter) {
        this.screen = screen;
        this.model = model;
        this.painter = painter;
    }

    /**
     * Runs this binder using the bound objects.
     */
    public abstract void execute();
}
