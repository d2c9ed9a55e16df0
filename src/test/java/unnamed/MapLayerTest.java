package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import com.dranobex.Dranobex;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main screen's map: tiles from the stand-in server, pen pan, zoom keys, map type, licence answer. */
public class MapLayerTest {
    static MapLayer map;

    @BeforeClass
    public static void startApp() throws Exception {
        UiDriver.start();
        map = MainCanvas.instance.mapView;
    }

    /** Runs on the UI thread, as key and pen events do, and waits for it. */
    static void onUi(final Runnable r) throws InterruptedException {
        final boolean[] done = {false};
        Display.getDisplay(Dranobex.instance).callSerially(() -> { r.run(); synchronized (done) { done[0] = true; } });
        UiDriver.waitFor(() -> { synchronized (done) { return done[0]; } });
    }

    static String keyAt(int dx, int dy) {
        return ((Formatter) map.zoomLevel).format(map.position.x + dx, map.position.y + dy, map.position.z);
    }

    static int size(String name) throws Exception {
        Field f = MapView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(map);
    }

    /** Waits until the tiles under the four view corners are in the memory cache. */
    static void waitForView() throws Exception {
        final int w = size("halfWidth") - 1, h = size("halfHeight") - 1;
        UiDriver.waitFor(() -> map.tileSource.contains(keyAt(-w, -h), 1) && map.tileSource.contains(keyAt(w, h), 1)
                && map.tileSource.contains(keyAt(-w, h), 1) && map.tileSource.contains(keyAt(w, -h), 1));
    }

    /** Share of the painted map's pixels close to the colour. */
    static double share(int rgb) throws Exception {
        final int w = size("width"), h = size("height");
        final Image frame = Image.createImage(w, h);
        onUi(() -> map.paint(frame.getGraphics()));
        int[] px = new int[w * h];
        frame.getRGB(px, 0, w, 0, 0, w, h);
        int n = 0;
        for (int p : px) {
            int d = Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) + Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) + Math.abs((p & 255) - (rgb & 255));
            if (d < 40) n++;
        }
        return n / (double) px.length;
    }

    static int bytesLoaded() throws Exception {
        Field f = MapView.class.getDeclaredField("downloadCounter");
        f.setAccessible(true);
        return ((DownloadCounter) f.get(map)).getSizeBytes();
    }

    @Test
    public void showsServerTilesAndPansWithThePen() throws Exception {
        // A place no earlier run has cached, so its tiles must come from the server.
        final GeoPoint place = new GeoPoint(Math.random() * 300 - 150, Math.random() * 100 - 50);
        onUi(() -> {
            Settings.followGps = false; // the map no longer follows the GPS, as after a user pan
            MainCanvas.instance.setMapType(0);
            map.jumpTo(place, 16);
        });
        waitForView();
        UiDriver.waitFor(() -> { try { return share(0xf2efe9) > 0.5; } catch (Exception e) { return false; } });
        // The licence request went to the stand-in, which refuses; the map still shows.
        UiDriver.waitFor(() -> Logger.getLog().indexOf("License: DENIED") >= 0);
        // A message longer than the log's limit is still logged (the log is shorter than 2048 here).
        String longMessage = new String(new char[4100]).replace('\0', 'x');
        Logger.error(longMessage);
        assertTrue(Logger.getLog().indexOf(longMessage.substring(0, 2000)) >= 0);

        final int x = map.position.x;
        GeoPoint before = map.getCurrentLocation();
        onUi(() -> { map.onPress(200, 160); map.onDrag(100, 160); map.onRelease(100, 160); });
        assertEquals(x + 100, map.position.x);
        double degrees = 100 * 360.0 / (256 << map.getZoom());
        assertEquals(before.longitude + degrees, map.getCurrentLocation().longitude, 1e-6);
        waitForView(); // the newly uncovered tiles were fetched
    }

    @Test
    public void zoomKeysAndMapTypeSwitchTheTiles() throws Exception {
        onUi(() -> MainCanvas.instance.setMapType(4)); // road with traffic, the default
        waitForView();
        final int zoom = map.getZoom();
        onUi(() -> MainCanvas.instance.keyPressed('#'));
        assertEquals(zoom + 1, map.getZoom());
        waitForView();
        onUi(() -> MainCanvas.instance.keyPressed('*'));
        assertEquals(zoom, map.getZoom());
        // The zoom indicator shows after a zoom and goes once its delay has passed.
        Field f = MapView.class.getDeclaredField("zoomIndicator");
        f.setAccessible(true);
        final ZoomIndicator indicator = (ZoomIndicator) f.get(map);
        assertTrue(indicator.isEnabled());
        UiDriver.waitFor(() -> !indicator.isEnabled());

        final int mode = MainCanvas.instance.mapMode;
        final MapTypeForm form = new MapTypeForm();
        onUi(() -> form.show());
        UiDriver.waitForTitle("Map Type");
        onUi(() -> {
            List list = (List) UiDriver.current();
            list.setSelectedIndex(1, true); // "Aerial Imagery", then the select key
            form.commandAction(MainCanvas.instance.selectCommand, list);
        });
        UiDriver.waitFor(() -> UiDriver.current() == MainCanvas.instance);
        assertEquals(5, MainCanvas.instance.mapMode); // aerial, traffic kept
        assertTrue(keyAt(0, 0).indexOf(".jpeg") > 0);
        waitForView();
        UiDriver.waitFor(() -> { try { return share(0x3c5a32) > 0.4; } catch (Exception e) { return false; } });

        // Back to the road map: its tiles come from the memory cache, nothing is downloaded.
        int loaded;
        do {
            loaded = bytesLoaded();
            Thread.sleep(1000); // until the aerial tiles' overlays are in
        } while (loaded != bytesLoaded() || Engine.getInstance().getRenderQueue().hasPending());
        onUi(() -> MainCanvas.instance.setMapType(mode));
        assertTrue(share(0xf2efe9) > 0.5);
        assertEquals(loaded, bytesLoaded());
    }
}
