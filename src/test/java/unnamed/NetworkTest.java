package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** URL equality in the Downloader queue; replies and failures of the stand-in server reaching MainCanvas. */
public class NetworkTest {
    static final String API = "http://www.roadwatch.example/api/";

    @BeforeClass
    public static void startApp() throws Exception {
        UiDriver.start();
    }

    static Object field(String name) throws Exception {
        Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(MainCanvas.instance);
    }

    static void send(String api, String xml) {
        HttpRequest r = new HttpRequest(API + api, "POST", 0);
        r.setParameter("request", xml);
        MainCanvas.instance.requestQueue.enqueue(r);
    }

    static void sendVersionRequest() throws Exception {
        Method m = MainCanvas.class.getDeclaredMethod("versionRequest");
        m.setAccessible(true);
        MainCanvas.instance.requestQueue.enqueue((HttpRequest) m.invoke(MainCanvas.instance));
    }

    @Test
    public void requestsWithTheSameUrlReplaceOrAreDroppedInTheQueue() {
        Downloader d = new Downloader();
        HttpRequest first = new HttpRequest(API + "alrtserv.php", "POST", 0);
        first.setParameter("request", "old");
        HttpRequest second = new HttpRequest(API + "alrtserv.php", "POST", 0);
        second.setParameter("request", "new");
        HttpRequest other = new HttpRequest("http://www.roadwatch.example/api/iamhere.php", "POST", 0);
        d.enqueueOrReplace(first, false);
        d.enqueueOrReplace(second, false); // replaces the stale query
        d.enqueue(first);                  // an equal one is queued: dropped
        d.enqueue(other);
        assertSame(second, d.queue.poll());
        assertSame(other, d.queue.poll());
        assertNull(d.queue.poll());
    }

    @Test
    public void alertReplyReachesTheCanvas() throws Exception {
        UiDriver.waitIdle();
        final int id = UiDriver.server.addTrap(Settings.homeLatitude + 0.001, Settings.homeLongitude, 2, "admin");
        send("alrtserv.php", "<dranobex><params><lat>" + Settings.homeLatitude + "</lat><lng>"
                + Settings.homeLongitude + "</lng><radius>4.0</radius></params></dranobex>");
        UiDriver.waitFor(() -> {
            try {
                for (TrapPoint t : (TrapPoint[]) field("traps")) if (t.id == id) return true;
                return false;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void serverErrorReachesOnDownloadError() throws Exception {
        UiDriver.waitIdle(); // a queued query of the app's own would make the queue drop this one
        Field f = MainCanvas.class.getDeclaredField("lastLocation");
        f.setAccessible(true);
        GeoPoint marker = new GeoPoint(Settings.homeLongitude, Settings.homeLatitude);
        f.set(MainCanvas.instance, marker);
        send("alrtserv.php", "<dranobex><params><lat>x</lat></params></dranobex>"); // the server answers 500
        UiDriver.waitFor(() -> {
            try {
                return f.get(MainCanvas.instance) != marker; // cleared so the query is retried
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void onlyANewerServerVersionOpensTheUpdateNotice() throws Exception {
        System.setProperty("stubserver.version", Settings.version);
        sendVersionRequest();
        UiDriver.waitIdle();
        assertNotEquals("Update", UiDriver.title(UiDriver.current()));
        System.setProperty("stubserver.version", "9.9.9 2030-01-01");
        sendVersionRequest();
        UiDriver.waitForTitle("Update");
        UiDriver.press("Continue");
        System.clearProperty("stubserver.version");
    }
}
