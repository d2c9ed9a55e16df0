package unnamed;

/** A pair of ints; for a tile layer, its minimum and maximum zoom. */
public final class GridSize {
    public final int width, height;

    public GridSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
