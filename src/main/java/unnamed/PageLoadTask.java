/*
 * Timer task that, when fired, passes its stored request to the view's enqueueAt and only then
 * calls clearRenderTask.
 */
package unnamed;

import java.util.TimerTask;

public final class PageLoadTask extends TimerTask {
    private final MapView controller;
    private final Task request;

    public PageLoadTask(MapView controller, Task request) {
      this.controller = controller;
      this.request = request;
   }

    public final void run() {
      this.controller.enqueueAt(this.request);
      this.controller.clearRenderTask();
   }
}
