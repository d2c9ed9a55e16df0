package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map's tile caches: memory LRU, record store slots and index, the chain, and the view's image cache. */
public class TileCacheRulesTest {
    @BeforeClass
    public static void startApp() throws Exception {
        UiDriver.start(); // record stores and images need the running emulator
        RecordStoreUtil.deleteRecordStoresWithPrefix("T_");
    }

    private static byte[] bytes(int n) {
        return new byte[n];
    }

    @Test
    public void memoryCacheKeepsOnlyFlagOneAndEvictsTheLeastRecentByBytes() {
        LruCache lru = new LruCache(100);
        lru.write("rms-only", bytes(10), 2);
        assertFalse(lru.contains("rms-only"));
        lru.write("a", bytes(40), 1);
        lru.write("b", bytes(40), 3);
        assertNotNull(lru.read("a")); // a is now the most recent
        lru.write("c", bytes(40), 1);
        assertTrue(lru.contains("a", 1));
        assertFalse(lru.contains("b"));
        assertTrue(lru.contains("c"));
        assertFalse(lru.contains("c", 2));
        lru.write("d", new byte[] {5}, 1); // new content of the same length replaces the old
        lru.write("d", new byte[] {6}, 1);
        assertEquals(6, lru.read("d")[0]);
    }

    @Test
    public void recordCacheKeepsFlagTwoAcrossCloseAndOpen() {
        RecordCache rc = new RecordCache("T_CACHE", 100, 2);
        rc.open();
        rc.write("memory-only", bytes(10), 1);
        rc.write("k1", new byte[] {1, 2, 3}, 2);
        for (int i = 0; i < 5; i++) {
            rc.write("big" + i, bytes(60), 3); // two slots of 100 bytes: older entries are evicted
        }
        rc.close();
        RecordCache again = new RecordCache("T_CACHE", 100, 2);
        again.open();
        assertFalse(again.contains("memory-only"));
        assertFalse(again.contains("k1"));
        assertTrue(again.contains("big4", 2));
        assertTrue(again.contains("big3"));
        assertFalse(again.contains("big2"));
        assertEquals(60, again.read("big4").length);
        assertFalse(again.contains("big4", 1));
        // Opened without a later close (e.g. the app was killed): the next open starts empty.
        RecordCache afterCrash = new RecordCache("T_CACHE", 100, 2);
        afterCrash.open();
        assertFalse(afterCrash.contains("big4"));
        // A label written again keeps only its new record, and later evictions leave it alone.
        RecordCache one = new RecordCache("T_AGAIN", 100, 1);
        one.open();
        one.write("a", new byte[] {1}, 2);
        one.write("a", new byte[] {2}, 2);
        one.write("b", bytes(99), 2); // fits once the old "a" is gone
        assertEquals(2, one.read("a")[0]);
        assertTrue(one.contains("b"));
    }

    @Test
    public void compositeStoreReadsInOrderAndWritesByFlags() {
        LruCache lru = new LruCache(1000);
        RecordCache rc = new RecordCache("T_COMP", 1000, 1);
        CompositeStore store = new CompositeStore(new DataStore[] {lru, rc});
        store.open();
        store.write("k", new byte[] {7}, 3);
        assertTrue(lru.contains("k") && rc.contains("k"));
        lru.write("k", new byte[] {8, 8}, 1);
        assertEquals(2, store.read("k").length); // memory first
        store.write("r", new byte[] {9}, 2);
        assertFalse(store.contains("r", 1));
        assertTrue(store.contains("r", 3));
        store.close();
    }

    @Test
    public void recordedTileIsServedWithoutDownload() {
        final String url = "http://r0.ortho.tiles.virtualearth.net/tiles/r0123.png?g=203";
        final byte[][] got = {null};
        final int[] failures = {0};
        class Probe implements Endpoint, StreamParser {
            public String getAddress() { return url; }
            public int getPort() { return 0; }
            public void connect() { failures[0]++; }
            public void parse(java.io.InputStream in, DownloadCounter l, DataStore d) { got[0] = IoUtils.readAll(in); }
        }
        RecordCache rc = new RecordCache("T_JOB", 1000, 1);
        rc.open();
        rc.write(url, new byte[] {4, 2}, 2);
        QueuedJob job = new QueuedJob(new Probe());
        job.init(new HttpHeaders(), rc, null);
        job.execute();
        assertEquals(2, got[0].length);
        assertEquals(0, failures[0]);
        // Not recorded: fetched from the server (a tile image), no failure.
        rc.close();
        job.init(new HttpHeaders(), new LruCache(10), null);
        job.execute();
        assertEquals((byte) 0x89, got[0][0]); // PNG signature
        assertEquals(0, failures[0]);
    }

    @Test
    public void viewCacheReplacesOnlyTilesThatLeftTheView() throws Exception {
        MapTileSource src = MapTileSource.ROAD;
        TileImageCache cache = new TileImageCache(2);
        IntPoint3 view = new IntPoint3(512, 512, 2);
        Tile a = new Tile(256, 256, 2, src, null);
        Tile b = new Tile(512, 512, 2, src, null);
        Tile far = new Tile(0, 0, 2, src, null);
        assertEquals(0, cache.put(a, view, src, 120, 160, false));
        assertEquals(1, cache.put(b, view, src, 120, 160, false));
        assertEquals(-1, cache.put(new Tile(256, 512, 2, src, null), view, src, 120, 160, false));
        // After moving to the top-left corner, a stays visible and b is replaced.
        IntPoint3 moved = new IntPoint3(200, 200, 2);
        assertEquals(1, cache.put(far, moved, src, 120, 160, false));
        assertEquals(0, cache.indexOf(a));
        assertEquals(-1, cache.indexOf(b));
        assertSame(src.getPlaceholderImage(), cache.images[1]); // no data: the placeholder

        // A traffic overlay arriving for a cached tile is drawn over its image.
        BufferedImage overlay = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 256; x++) {
            overlay.setRGB(x, 0, 0xffff0000);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(overlay, "png", png);
        Tile update = new Tile(0, 0, 2, src, null);
        update.setData(new byte[][] {png.toByteArray()});
        assertEquals(1, cache.put(update, moved, src, 120, 160, true));
        int[] top = new int[1];
        cache.images[1].getRGB(top, 0, 1, 10, 0, 1, 1);
        assertEquals(0xff0000, top[0] & 0xffffff);
    }
}
