/*
 * Builds the image URL of a traffic-flow tile. The tile coordinates are divided by 256, the low x
 * bit picks the server digit, and a quadkey digit string follows.
 */
package unnamed;

public final class TileUrlBuilder {
    
    public static final TileUrlBuilder INSTANCE = new TileUrlBuilder();
    
    public String tileUrl(Tile tile) {
        int x = tile.x >> 8;
        int y = tile.y >> 8;
        int zoom = tile.zoom;
        StringBuffer url = new StringBuffer("http://t");
        int n = x & 1;
        url.append(n);
        url.append(".traffic");
        url.append(".virtualearth.net/Flow/t");
        // Quadkey: one digit per zoom level from the interleaved x/y bits
        for (int i = zoom - 1; i >= 0; --i) {
            int xbit = (x >> i) & 1;
            int ybit = (y >> i) & 1;
            // Each digit is ybit*2+xbit. For example x=5 (101), y=3 (011) and zoom 3 give digits
            // 1, 2, 3, so "123".
            n = (ybit << 1) + xbit;
            url.append(n);
        }
        url.append(".png");
        return url.toString();
    }

}
