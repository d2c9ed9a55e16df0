/*
 * Immutable pair of a line color and a line width, with a shared DEFAULT of width 2.
 */
package unnamed;

public final class LineStyle {
    public static final LineStyle DEFAULT = new LineStyle(0xff0000ff, 2);

    public final int color;

    public final int width;

    public LineStyle(int color, int width) {
        this.color = color;
        this.width = width;
    }
}
