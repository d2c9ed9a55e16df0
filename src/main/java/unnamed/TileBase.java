package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Superclass for tile providers. */
public abstract class TileBase implements MapContext {

    private OutlinedText copyright;
    public final int tileSize;
    private final GridSize dimensions;
    public TileUrlBuilder urlBuilder;
    public Image placeholderImage;

    public TileBase(OutlinedText copyright, final int tileSize,
            final int width, final int height) {
        this.copyright = copyright;
        this.tileSize = tileSize;
        this.dimensions = new GridSize(width, height);
    }

    /** Returns null. */
    public final Task getViewport() {
        return null;
    }

    /** Returns the copyright label. */
    public final OutlinedText getCopyright() {
        return copyright;
    }

    /** Returns the tile size. */
    public final int getTileSize() {
        return tileSize;
    }

    /** Returns width. */
    public int getWidth() {
        return dimensions.width;
    }

    /** Returns height. */
    public int getHeight() {
        return dimensions.height;
    }

    /** Returns the dimensions. */
    public GridSize getCenter() {
        return dimensions;
    }

    /**
     * Shifts a pixel position by the given number of zoom steps. Positive
     * values increase the zoom, negative values decrease it.
     *
     * point the original pixel position
     * shiftAmount the number of zoom steps to shift
     * returns the shifted position
     */
    public final IntPoint3 shiftPixel(final IntPoint3 point,
            final int shiftAmount) {
        int p1, p2;

        p1 = point.x;
        p2 = point.y;
        // Zooming in multiplies exactly. Zooming out uses an arithmetic shift, which rounds down:
        // (100, 40) by +2 gives (400, 160), by -1 gives (50, 20), and x = -3 by -1 gives -2. A
        // shift of 0 leaves the point unchanged.
        if (shiftAmount > 0) {
            p1 <<= shiftAmount;
            p2 <<= shiftAmount;
        } else {
            p1 >>= -shiftAmount;
            p2 >>= -shiftAmount;
        }
        return new IntPoint3(p1, p2, point.z + shiftAmount);
    }

    /**
     * Returns the bounding box of the whole map at the given zoom, in
     * pixel coordinates.
     */
    public final BoundingBox getTileRange(int zoomIdx) {
        // The box is inclusive, from (0, 0) to one less than the full extent. Both extent methods
        // compute the same value, so the argument order does not change the result.
        IntPoint3 p1 = new IntPoint3(0, 0, zoomIdx);
        IntPoint3 p2 = new IntPoint3(getMapHeight(zoomIdx) - 1,
                getMapWidth(zoomIdx) - 1, zoomIdx);
        return new BoundingBox(p1, p2);
    }

    public final int getMapWidth(final int zoom) {
        // Doubles with each zoom step; zoom + log2(tileSize) must stay below 31 to fit an int.
        return 1 << (zoom + MiscUtil.log2Index(tileSize));
    }

    public final int getMapHeight(final int zoom) {
        return 1 << (zoom + MiscUtil.log2Index(tileSize));
    }

    /** Returns URL builder. */
    public final TileUrlBuilder getUrlBuilder() {
        return urlBuilder;
    }

    /** Returns a placeholder tile image, created on first use. */
    public final Image getPlaceholderImage() {
        // Created once and cached in the public placeholderImage field, so every caller shares
        // that instance.
        if (placeholderImage == null) {
            placeholderImage = Image.createImage(tileSize, tileSize);
            // Fill tile with red background for easier debugging.
            Graphics g = placeholderImage.getGraphics();
            g.setColor(0xff0000);
            g.fillRect(0, 0, tileSize, tileSize);
        }
        return placeholderImage;
    }
}
