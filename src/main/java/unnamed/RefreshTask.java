package unnamed;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask {
    private final MapView2 target;

    public RefreshTask(final MapView2 target) {
        super();
        this.target = target;
    }

    public final void run() {
        target.updateAnimation();
    }
}
