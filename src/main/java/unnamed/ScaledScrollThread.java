package unnamed;

public final class ScaledScrollThread extends ScrollThread {
    /**
     * On BlackBerry with animation, the bounds are scaled by 10, e.g. 320 becomes 3200.
     */
    public final void setBounds(int width, int height, boolean canAnimate) {
        if (Settings.isBlackBerry && canAnimate) {
            super.setBounds(width * 10, height * 10, true);
        } else {
            super.setBounds(width, height, canAnimate);
        }
    }
}
