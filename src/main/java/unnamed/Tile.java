package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One map tile: x and y are map pixels of its top-left corner at zoom; any pixel inside the tile
 * names it. state counts failed loads; a visible tile with no data is queued again while state is
 * 1 or 2.
 */
public final class Tile {
    public final int x;
    public final int y;
    public final int zoom;
    public final ZoomLevel source;
    public final ChunkStore listener;
    public byte[][] data;
    public int state;
    public int passCount;

    public Tile(int x, int y, int zoom, ZoomLevel source, ChunkStore listener) {
        int size = source.getTileSize();
        this.x = x - ((x % size) + size) % size;
        this.y = y - ((y % size) + size) % size;
        this.zoom = zoom;
        this.source = source;
        this.listener = listener;
    }

    /** The tile's URL, which differs per map type. */
    public final String getKey() {
        return ((Formatter) source).format(x, y, zoom);
    }

    public final void setData(byte[][] data) {
        this.data = data;
    }

    /** Same zoom, and the tile's square meets the view of half size hw by hh around pos. */
    public final boolean isVisible(IntPoint3 pos, ZoomLevel zoomLevel, int hw, int hh) {
        int size = zoomLevel.getTileSize();
        return zoom == pos.z && source == zoomLevel
                && MiscUtil.intersects(x, y, size, size, pos.x - hw, pos.y - hh, 2 * hw, 2 * hh);
    }

    /** The decoded first data block, or the source's placeholder when there is none or it is bad. */
    public final Image getImage() {
        if (data != null && data[0] != null && data[0].length > 0) {
            try {
                return Image.createImage(data[0], 0, data[0].length);
            } catch (Exception e) {
                Logger.error("Tile image: " + e.getMessage());
            }
        }
        return source.getPlaceholderImage();
    }

    public final boolean equals(Object o) {
        if (!(o instanceof Tile)) {
            return false;
        }
        Tile t = (Tile) o;
        return t.x == x && t.y == y && t.zoom == zoom && t.source == source;
    }
}
