/*
 * Forwards each tick of a java.util.Timer to the map view's onAnimationTimer, on the timer's
 * thread.
 */
package unnamed;

import java.util.TimerTask;

public final class AnimationTimerTask extends TimerTask {
    private final MapView target;

    public AnimationTimerTask(final MapView target) {
        super();
        this.target = target;
    }

    public final void run() {
        target.onAnimationTimer();
    }
}
