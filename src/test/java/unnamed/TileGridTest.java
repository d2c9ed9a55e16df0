/*
 * Builds a MapLayer for a 240x320 view and drains its tile queue to see which tiles a position and
 * zoom produce, and in what order. The map helper sets the ROAD source before jumping to the
 * point, so the queued tiles carry that source's URLs as keys. The last test checks Tile equality
 * directly.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** Which tiles MapView queues for a view, in which order, and which it drops. */
public class TileGridTest {
    /**
     * The source is set before jumpTo, so the tiles are queued for ROAD.
     */
    private static MapLayer map(double lon, double lat, int zoom) {
        MapLayer map = new MapLayer("app", "host", "id", 240, 320, new GeoPoint(lon, lat), zoom);
        map.setZoom(MapTileSource.ROAD);
        map.jumpTo(new GeoPoint(lon, lat), zoom);
        return map;
    }

    private static Vector drain(MapLayer map) {
        Vector tiles = new Vector();
        // pollTile returns null once the queue is empty, so the layer is left with nothing queued.
        for (Tile t; (t = map.pollTile()) != null;) {
            tiles.addElement(t);
        }
        return tiles;
    }

    @Test
    public void queuesTheVisibleTilesCentreFirst() {
        // Zoom 2 is 1024 pixels wide; the 240x320 view around (512, 512) meets four tiles.
        Vector tiles = drain(map(0, 0, 2));
        assertEquals(4, tiles.size());
        Tile first = (Tile) tiles.elementAt(0);
        // The centre point (512, 512) is the top-left corner of its own tile, which comes first.
        assertEquals(512, first.x);
        assertEquals(512, first.y);
        assertEquals(2, first.zoom);
        for (int i = 0; i < tiles.size(); i++) {
            Tile t = (Tile) tiles.elementAt(i);
            // Tiles are keyed by their top-left corner, a multiple of 256.
            assertEquals(0, t.x % 256);
            assertTrue(t.x >= 256 && t.x <= 512 && t.y >= 256 && t.y <= 512);
            assertEquals(MapTileSource.ROAD.format(t.x, t.y, 2), t.getKey());
        }
    }

    @Test
    public void skipsTilesOutsideTheWorld() {
        // Near the date line the left column would lie at x -256.
        Vector tiles = drain(map(-179.9, 0, 2));
        // Longitude -179.9 is near x 0, so the view spans x -120 to 120 and y 352 to 672. This
        // leaves column 0 in rows 256 and 512.
        assertEquals(2, tiles.size());
        for (int i = 0; i < tiles.size(); i++) {
            assertEquals(0, ((Tile) tiles.elementAt(i)).x);
        }
    }

    @Test
    public void dropsQueuedTilesThatLeftTheView() {
        MapLayer map = map(0, 0, 3);
        map.panBy(1000, 0);
        Vector tiles = drain(map);
        assertFalse(tiles.isEmpty());
        // The left edge of the view is the centre x minus half of the 240-pixel width.
        int left = map.zoomLevel.toPoint(map.getCurrentLocation().toMicro(), 3).x - 120;
        for (int i = 0; i < tiles.size(); i++) {
            // A tile still meets the view if its right edge, x + 256, is not left of that edge.
            assertTrue(((Tile) tiles.elementAt(i)).x + 256 >= left);
        }
    }

    @Test
    public void tilesOfAnotherMapTypeAreDifferentTiles() {
        Tile road = new Tile(300, 600, 2, MapTileSource.ROAD, null);
        // (300, 600) lies in the tile whose corner is (256, 512), so both give the same tile.
        assertEquals(road, new Tile(256, 512, 2, MapTileSource.ROAD, null));
        assertFalse(road.equals(new Tile(300, 600, 2, MapTileSource.AERIAL, null)));
        assertFalse(road.equals(new Tile(300, 600, 3, MapTileSource.ROAD, null)));
    }
}
