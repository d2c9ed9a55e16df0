/*
 * Draws a plus-shaped crosshair in a fixed color, clipped to a 10-pixel square around the given
 * point, and returns the screen's center point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Crosshair {
    private final int color;

    public Crosshair(int color) {
        this.color = color;
    }

    public final void draw(Graphics g, int x, int y) {
        int cw = 5;
        g.setClip(x - cw, y - cw, cw * 2, cw * 2);
        g.setColor(color);
        g.drawLine(x - cw, y, x + cw, y);
        g.drawLine(x, y - cw, x, y + cw);
    }

    public final MicroDegreesPoint center(int screenW, int screenH) {
        return new MicroDegreesPoint(screenW / 2, screenH / 2);
    }
}
