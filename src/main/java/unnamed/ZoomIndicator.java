package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The zoom indicator shown for a while after each zoom: a bar with one step per zoom level of the
 * source, filled up to the current zoom. side 0 puts it at the left edge, any other value at the
 * right; gap is the space in pixels between steps.
 */
public final class ZoomIndicator {
    private final int side;
    private final int gap;
    private GridSize range = new GridSize(0, 0);
    private boolean enabled;

    public ZoomIndicator(int side, int gap) {
        this.side = side;
        this.gap = gap;
    }

    /** The zoom range (minimum, maximum) of the current source. */
    public final void setZoomRange(GridSize range) {
        this.range = range;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /** How long the indicator stays after a zoom, in ms. */
    public final long getDelay() {
        return 1500L;
    }

    public final void draw(Graphics g, int zoom, int width, int height) {
        int steps = range.height - range.width + 1;
        if (steps <= 0) {
            return;
        }
        int step = Math.max(2, (height / 2) / steps);
        int barHeight = steps * step;
        int x = side == 0 ? 4 : width - 14;
        int y = (height - barHeight) / 2;
        g.setClip(0, 0, width, height);
        g.setColor(0xffffff);
        g.fillRect(x - 1, y - 1, 12, barHeight + 2);
        for (int i = 0; i < steps; i++) {
            // The top step is the maximum zoom.
            g.setColor(range.height - i <= zoom ? 0x3060c0 : 0xc0c0c0);
            g.fillRect(x, y + i * step, 10, step - gap);
        }
        g.setColor(0x000000);
        g.drawRect(x - 1, y - 1, 11, barHeight + 1);
    }
}
