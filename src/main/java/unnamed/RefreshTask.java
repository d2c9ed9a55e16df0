package unnamed;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask {
    private final MapView target;

    public RefreshTask(final MapView target) {
        super();
        this.target = target;
    }

    public final void run() {
        target.onAnimationTimer();
    }
}
