package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The Mercator projection of the map sources and the tile URLs built from map pixels. */
public class ProjectionTest {
    private final ZoomLevel road = MapTileSource.ROAD;

    private IntPoint3 project(double lon, double lat, int zoom) {
        return road.toPoint(new GeoPoint(lon, lat).toMicro(), zoom);
    }

    @Test
    public void projectsOntoTheWorldSquareOfTheZoom() {
        IntPoint3 centre = project(0, 0, 1);
        assertEquals(256, centre.x);
        assertEquals(256, centre.y);
        assertEquals(1, centre.z);
        IntPoint3 nw = project(-180, 85.0511, 3);
        assertEquals(0, nw.x);
        assertEquals(0, nw.y);
        // Latitudes beyond the Mercator limit stay on the map's edge.
        assertEquals(0, project(10, 89, 3).y);
        assertEquals(2047, project(10, -89, 3).y);
        // Mercator stretches toward the poles: 60N at zoom 10 (262144 pixels).
        double sin = Math.sin(Math.toRadians(60));
        assertEquals((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 262144, project(0, 60, 10).y, 1.0);
    }

    @Test
    public void inverseReturnsTheLocationWithinAPixel() {
        double[][] places = {{13.4, 52.5}, {-74.006, 40.7128}, {151.2093, -33.8688}};
        for (int i = 0; i < places.length; i++) {
            IntPoint3 p = project(places[i][0], places[i][1], 17);
            GeoPoint back = road.toMicroDegrees(p).toGeoPoint();
            // one pixel at zoom 17 is 360 / 2^25 degrees of longitude
            assertEquals(places[i][0], back.longitude, 360.0 / (1 << 25));
            assertEquals(places[i][1], back.latitude, 360.0 / (1 << 25));
        }
    }

    @Test
    public void zoomStepsScaleTheMapPoint() {
        IntPoint3 p = project(13.4, 52.5, 10);
        IntPoint3 in = road.stepPoint(p, 1);
        assertEquals(11, in.z);
        assertEquals(p.x * 2, in.x);
        assertEquals(p.y, road.stepPoint(in, -1).y);
    }

    @Test
    public void tileUrlsCarryTypeQuadkeyAndFormat() {
        // Pixel (300, 600) at zoom 2 lies in tile (1, 2): quadkey digits 2 then 1, host digit 1.
        assertEquals("http://r1.ortho.tiles.virtualearth.net/tiles/r21.png?g=203", MapTileSource.ROAD.format(300, 600, 2));
        assertEquals("http://a1.ortho.tiles.virtualearth.net/tiles/a21.jpeg?g=203", MapTileSource.forCode(5).format(300, 600, 2));
        assertEquals("http://h0.ortho.tiles.virtualearth.net/tiles/h0.jpeg?g=203", MapTileSource.HYBRID.format(0, 0, 1));
        assertEquals("http://t1.traffic.virtualearth.net/Flow/t21.png",
                TileUrlBuilder.INSTANCE.tileUrl(new Tile(300, 600, 2, MapTileSource.ROAD_TRAFFIC, null)));
        assertEquals("http://tile.openstreetmap.org/2/1/2.png", OsmTileSource.OSM.format(1280, 600, 2));
        // Only codes 4 to 6 add the traffic overlay; an unknown saved code falls back to the road map.
        assertNull(MapTileSource.HYBRID.getUrlBuilder());
        assertNotNull(MapTileSource.forCode(6).getUrlBuilder());
        assertSame(MapTileSource.ROAD, MapTileSource.forCode(3));
    }
}
