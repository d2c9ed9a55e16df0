/*
 * Timer job that, when it fires, queues its request on the map view and then calls clearRenderTask
 * on the same view.
 */
package unnamed;

import java.util.TimerTask;

public final class UpdateTask extends TimerTask {

    private final MapView engine;
    private final Task request;

    public UpdateTask(MapView engine, Task request) {
        this.engine = engine;
        this.request = request;
    }

    public final void run() {
        engine.enqueueAt(this.request);
        engine.clearRenderTask();
    }
}
