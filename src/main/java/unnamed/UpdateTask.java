package unnamed;

import java.util.TimerTask;

public final class UpdateTask extends TimerTask {

    private final MapView engine;
    private final Task listener;

    public UpdateTask(MapView engine, Task listener) {
        this.engine = engine;
        this.listener = listener;
    }

    public final void run() {
        engine.enqueueAt(this.listener);
        engine.clearRenderTask();
    }
}
