/*
 * Drives the running app's request queue against a loopback socket and the stub server, and checks
 * what reaches MainCanvas. Helpers reach private MainCanvas fields and methods by reflection and
 * enqueue HttpRequest objects on MainCanvas.instance.requestQueue. The answer helper plays one
 * HTTP exchange on a ServerSocket: it reads the request headers and body, then writes a raw reply.
 * Every test shares the one app started in startApp. For that reason, tests that send the app's
 * own kind of query first wait for the queue to go idle, because the queue drops a request equal
 * to one already queued.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** URL equality in the Downloader queue; replies and failures of the stand-in server reaching MainCanvas. */
public class NetworkTest {
    /**
     * Base of the stub server's API; send appends a script name such as alrtserv.php to it.
     */
    static final String API = "http://www.roadwatch.example/api/";

    @BeforeClass
    public static void startApp() throws Exception {
        // Runs once before any test, so MainCanvas.instance and its requestQueue are shared by
        // every test in the class.
        UiDriver.start();
    }

    /**
     * Reads a private MainCanvas field from the live instance; a wrong name throws
     * NoSuchFieldException.
     */
    static Object field(String name) throws Exception {
        Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(MainCanvas.instance);
    }

    /**
     * Queues a POST whose request parameter carries the XML, on the same queue the app itself
     * uses.
     */
    static void send(String api, String xml) {
        HttpRequest r = new HttpRequest(API + api, "POST", 0);
        r.setParameter("request", xml);
        MainCanvas.instance.requestQueue.enqueue(r);
    }

    /**
     * Builds the query with MainCanvas's private versionRequest, so the reply goes through the
     * app's own handling of a version answer.
     */
    static void sendVersionRequest() throws Exception {
        Method m = MainCanvas.class.getDeclaredMethod("versionRequest");
        m.setAccessible(true);
        MainCanvas.instance.requestQueue.enqueue((HttpRequest) m.invoke(MainCanvas.instance));
    }

    /** Answers the next request on the socket with the raw reply; returns the request's Cookie header. */
    static String answer(ServerSocket s, String reply) throws Exception {
        // Without a timeout, accept would block the test indefinitely if the app never connected;
        // after 15 seconds it throws SocketTimeoutException instead.
        s.setSoTimeout(15000);
        try (Socket c = s.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
            String cookie = null;
            int length = 0;
            // Reads header lines up to the blank line that ends them; Cookie is matched
            // case-sensitively and Content-Length after lowercasing.
            for (String l; !(l = in.readLine()).isEmpty(); ) {
                // substring(8) skips "Cookie: "; the value is kept as sent, trailing semicolon
                // included, which is why the assertions expect "sid=1;".
                if (l.startsWith("Cookie: ")) cookie = l.substring(8).trim();
                // 16 is the length of "content-length: "; with no such header, length stays 0 and
                // no body is read.
                if (l.toLowerCase().startsWith("content-length: ")) length = Integer.parseInt(l.substring(16).trim());
            }
            // Drains the body before the reply is written, so the reply follows the whole request.
            in.read(new char[length]); // the form body
            // The reply is written byte for byte, status line and headers included, so each test
            // controls exactly what the app's client parses.
            c.getOutputStream().write(reply.getBytes("ISO-8859-1"));
            // Null when the request carried no Cookie header.
            return cookie;
        }
    }

    /**
     * A complete 200 reply with the two-byte body ok; Path=/ makes the cookie apply to every path
     * on the host, including /b and /c.
     */
    static String cookieReply(String cookie) {
        return "HTTP/1.1 200 OK\r\nSet-Cookie: " + cookie + "; Path=/\r\nContent-Length: 2\r\n\r\nok";
    }

    /**
     * withCookies is the flag that the cookie test relies on to see a cookie set by one reply come
     * back in the next request.
     */
    static HttpRequest withCookies(String url) {
        HttpRequest r = new HttpRequest(url, "POST", 0);
        r.setParameter("request", "x");
        r.withCookies = true;
        return r;
    }

    @Test
    public void aCookieSetAgainReplacesItsOldValue() throws Exception {
        // Port 0 lets the system pick a free port; the listener is bound to the loopback address
        // with a backlog of 1.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            String host = "http://127.0.0.1:" + s.getLocalPort();
            MainCanvas.instance.requestQueue.enqueue(withCookies(host)); // no path after the host
            // First request: nothing is stored yet, so no Cookie header is sent; the reply sets
            // sid=1.
            assertNull(answer(s, cookieReply("sid=1")));
            MainCanvas.instance.requestQueue.enqueue(withCookies(host + "/b"));
            // The cookie set for the bare host is sent for /b. The next assertion then shows that
            // sid=2 replaced sid=1 rather than being added beside it.
            assertEquals("sid=1;", answer(s, cookieReply("sid=2")));
            MainCanvas.instance.requestQueue.enqueue(withCookies(host + "/c"));
            assertEquals("sid=2;", answer(s, cookieReply("sid=3")));
        }
    }

    @Test
    public void aBodyEndingBeforeItsLengthIsAFailure() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // A one-element array, so the anonymous sink can record its outcome from the
            // downloader's thread.
            final String[] result = {null};
            // The sink's name is the URL fetched; the test treats a write call as success and a
            // flush call as failure.
            MainCanvas.instance.requestQueue.enqueue(new DataSink() {
                public String getName() { return "http://127.0.0.1:" + s.getLocalPort() + "/short"; }
                public void write(byte[][] data) { result[0] = "delivered"; }
                public void flush() { result[0] = "failed"; }
            });
            // Promises 100 bytes but sends 10, then the socket closes, so the body ends short.
            answer(s, "HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789");
            UiDriver.waitFor(() -> result[0] != null);
            assertEquals("failed", result[0]);
        }
    }

    @Test
    public void requestsWithTheSameUrlReplaceOrAreDroppedInTheQueue() {
        // A fresh Downloader rather than the app's, so its queue holds only what this test adds.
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
        // second took the place of first at the head, and the dropped duplicate added nothing, so
        // other comes next and then the queue is empty.
        assertSame(second, d.queue.poll());
        assertSame(other, d.queue.poll());
        assertNull(d.queue.poll());
    }

    @Test
    public void alertReplyReachesTheCanvas() throws Exception {
        // An equal query already queued by the app would cause this one to be dropped.
        UiDriver.waitIdle();
        // The trap lies 0.001 degrees north of home, close enough for the query around home with
        // radius 4.0 to return it.
        final int id = UiDriver.server.addTrap(Settings.homeLatitude + 0.001, Settings.homeLongitude, 2, "admin");
        send("alrtserv.php", "<dranobex><params><lat>" + Settings.homeLatitude + "</lat><lng>"
                + Settings.homeLongitude + "</lng><radius>4.0</radius></params></dranobex>");
        // Polls the private traps array for the new id; a reflection failure is rethrown unchecked
        // because the lambda cannot throw checked exceptions.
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
        // A known GeoPoint is planted in lastLocation so that any replacement or clearing of it
        // can be detected by identity.
        Field f = MainCanvas.class.getDeclaredField("lastLocation");
        f.setAccessible(true);
        GeoPoint marker = new GeoPoint(Settings.homeLongitude, Settings.homeLatitude);
        f.set(MainCanvas.instance, marker);
        send("alrtserv.php", "<dranobex><params><lat>x</lat></params></dranobex>"); // the server answers 500
        // Compares by identity, so any other value, null included, ends the wait.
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
        // The stub server reports the version in this property; here it matches the app's own, so
        // no notice may appear.
        System.setProperty("stubserver.version", Settings.version);
        sendVersionRequest();
        UiDriver.waitIdle();
        // After the queue drains, the current screen must not be the Update notice.
        assertNotEquals("Update", UiDriver.title(UiDriver.current()));
        // A version above the app's own, which must open the notice.
        System.setProperty("stubserver.version", "9.9.9 2030-01-01");
        sendVersionRequest();
        UiDriver.waitForTitle("Update");
        // Dismisses the notice so later tests start from the canvas; clearing the property stops
        // the stub server from reporting the forced version.
        UiDriver.press("Continue");
        System.clearProperty("stubserver.version");
    }
}
