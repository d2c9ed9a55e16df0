/*
 * Builds tile URLs for a web map service, using one shared instance for each combination of map
 * type and traffic. forFlags turns a packed mode value into one of the six instances. The
 * constructor loads a shared placeholder image for missing tiles and, for traffic modes, sets the
 * overlay layer.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TileSource extends AbstractTileLayer implements Formatter {
    private int mapType;

    public static final TileSource ROAD = new TileSource(0);

    public static final TileSource AERIAL = new TileSource(1);

    public static final TileSource HYBRID = new TileSource(2);

    public static final TileSource ROAD_TRAFFIC = new TileSource(4);

    public static final TileSource AERIAL_TRAFFIC = new TileSource(5);

    public static final TileSource HYBRID_TRAFFIC = new TileSource(4 | 2);

    private static Image noMapImage = null;

    private static final char tileLetters[] = { 'r', 'a', 'h' };

    /**
     * Flags other than 0, 1, 2, 4, 5 and 6 return null, so callers must handle an unknown mode.
     */
    public static TileSource forFlags(int flags) {
        switch (flags) {
        case 0:
            return ROAD;
        case 1:
            return AERIAL;
        case 2:
            return HYBRID;
        case 4:
            return ROAD_TRAFFIC;
        case 5:
            return AERIAL_TRAFFIC;
        case (4 | 2):
            return HYBRID_TRAFFIC;
        default:
            return null;
        }
    }

    private TileSource(int flags) {
        super(new OutlinedText("Map data © Microsoft"), 256, 1, 17);
        // The image is loaded once for all instances. If loading fails, any error is swallowed and
        // the image stays null, so the next instance tries again.
        if (noMapImage == null) {
            try {
                noMapImage = Image.createImage("/nomap.png");
            } catch (Exception ex) {
            }
        }
        // Only the type is kept for the URL; 5 gives mapType 1. mapType indexes tileLetters, so it
        // must be 0, 1 or 2.
        mapType = flags & ~4;
        if ((flags & 4) != 0) {
            overlay = TileUrlBuilder.INSTANCE;
        }
        placeholderImage = noMapImage;
    }

    public String format(int mapX, int mapY, int zoom) {
        // Shifting by 8 divides by 256, the tile size passed to the base class: x = 1000 gives
        // tile column 3.
        int tileX = mapX >> 8;
        int tileY = mapY >> 8;
        StringBuffer sb = new StringBuffer();
        sb.append("http://");
        sb.append(tileLetters[mapType]);
        // The host digit 0..3 comes from the low bits of the row and column: tile (3, 2) gives
        // (0<<1)+1 = 1.
        sb.append(((tileY & 1) << 1) + (tileX & 1));
        sb.append(".ortho.tiles.virtualearth.net/tiles/");
        sb.append(tileLetters[mapType]);
        // one quadkey digit per zoom level, most significant first
        for (int i = zoom - 1; i >= 0; --i) {
            // At zoom 2 with tile (3, 2), i = 1 gives (1<<1)+1 = 3 and i = 0 gives 0+1 = 1, so the
            // key is 31. Zoom 0 adds no digits.
            sb.append(((tileY >> i & 1) << 1) + (tileX >> i & 1));
        }
        // Only road tiles use .png; aerial and hybrid tiles use .jpeg.
        sb.append((mapType == 0) ? ".png" : ".jpeg");
        sb.append("?g=203");
        return sb.toString();
    }
}
