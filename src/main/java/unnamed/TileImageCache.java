package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-memory cache of decoded tile images for the current view. The image is made when a tile is
 * put, because the loader releases the tile's data afterwards.
 */
public final class TileImageCache {
    public Entry[] entries;
    public Image[] images;

    public TileImageCache(int capacity) {
        entries = new Entry[capacity];
        images = new Image[capacity];
    }

    /** A new capacity drops every entry. */
    public final synchronized void resize(int capacity) {
        entries = new Entry[capacity];
        images = new Image[capacity];
    }

    public final synchronized int indexOf(Tile tile) {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null && entries[i].tile.equals(tile)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stores the tile in a free slot or in place of one that left the view (pos, hw, hh), and
     * returns its index, or -1 when every slot holds a visible tile. With update set and the tile
     * already cached, its new data (the traffic overlay) is drawn over the cached image.
     */
    public final synchronized int put(Tile tile, IntPoint3 pos, ZoomLevel zoomLevel, int hw, int hh,
            boolean update) {
        int idx = indexOf(tile);
        if (idx >= 0) {
            if (update && tile.data != null) {
                // Drawn on a copy, since the cached image may be the shared placeholder.
                Image base = Image.createImage(images[idx].getWidth(), images[idx].getHeight());
                base.getGraphics().drawImage(images[idx], 0, 0, Graphics.LEFT | Graphics.TOP);
                base.getGraphics().drawImage(tile.getImage(), 0, 0, Graphics.LEFT | Graphics.TOP);
                images[idx] = base;
            }
            return idx;
        }
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == null || !entries[i].tile.isVisible(pos, zoomLevel, hw, hh)) {
                idx = i;
                break;
            }
        }
        if (idx < 0) {
            return -1;
        }
        entries[idx] = new Entry(tile);
        images[idx] = tile.getImage();
        return idx;
    }

    public static final class Entry {
        public final Tile tile;
        public final int x;
        public final int y;

        Entry(Tile tile) {
            this.tile = tile;
            this.x = tile.x;
            this.y = tile.y;
        }
    }
}
