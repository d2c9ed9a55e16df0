package unnamed;

/** Holds the map library's shared render queue; MapView.dispose clears the instance. */
public final class Engine {
    public static Engine instance;
    private final WorkerQueue renderQueue = new WorkerQueue(new ObjectQueue());

    public static synchronized Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }

    public final WorkerQueue getRenderQueue() {
        return renderQueue;
    }
}
