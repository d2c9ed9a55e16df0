package unnamed;

import java.util.TimerTask;

public final class UpdateTask extends TimerTask {

    private final MapView2 engine;
    private final Layer listener;

    public UpdateTask(MapView2 engine, Layer listener) {
        this.engine = engine;
        this.listener = listener;
    }

    public final void run() {
        engine.addTileLayer(this.listener);
        engine.resetTileJob();
    }
}
