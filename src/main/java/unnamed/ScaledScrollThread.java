package unnamed;

public final class ScaledScrollThread extends ScrollThread {
    /**
     * On BlackBerry, a step that stops by itself is scaled by 10, e.g. 320 becomes 3200.
     */
    public final void scroll(int dx, int dy, boolean autoStops) {
        if (Settings.isBlackBerry && autoStops) {
            super.scroll(dx * 10, dy * 10, true);
        } else {
            super.scroll(dx, dy, autoStops);
        }
    }
}
