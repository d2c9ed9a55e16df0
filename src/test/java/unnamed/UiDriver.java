package unnamed;

import com.dranobex.Dranobex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

import stubserver.StubServer;

/** Test helper: the stand-in server plus the MIDlet in a headless MicroEmulator, driven by command labels. */
final class UiDriver {
    static StubServer server;
    /** Everything printed to stdout (the server prints confirmation codes there). */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    static synchronized void start() throws Exception {
        if (server != null) return;
        final PrintStream orig = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) { synchronized (out) { out.write(b); } orig.write(b); }
        }, true));
        server = StubServer.start(0, Files.createTempDirectory("stubserver").toFile());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        Headless.main(new String[] {"--usesystemclassloader", "com.dranobex.Dranobex"});
        waitFor(() -> MainCanvas.instance != null && current() != null && hasCommand(current(), "OK"));
        press("OK"); // the intro shown on the first run
        waitFor(() -> current() == MainCanvas.instance);
    }

    /** A request that hangs until the socket closes, keeping later requests queued. */
    static DataSink hold(final java.net.ServerSocket socket) {
        return new DataSink() {
            public String getName() { return "http://127.0.0.1:" + socket.getLocalPort() + "/hold"; }
            public void write(byte[][] data) {}
            public void flush() {}
        };
    }

    static Displayable current() {
        return Dranobex.instance == null ? null : Display.getDisplay(Dranobex.instance).getCurrent();
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++) Thread.sleep(50);
        if (!cond.getAsBoolean()) throw new AssertionError("timed out; current screen: " + title(current()));
    }

    /** Waits until the app's request queue has nothing queued or running (read under its lock, as enqueue does). */
    static void waitIdle() throws InterruptedException {
        final Downloader d = MainCanvas.instance.requestQueue;
        waitFor(() -> { synchronized (d) { return d.queue.isEmpty() && d.current == null; } });
    }

    static void waitForTitle(String title) throws InterruptedException {
        waitFor(() -> title.equals(title(current())));
    }

    static String title(Displayable d) {
        return d == null ? null : d.getTitle();
    }

    private static Object call(Displayable d, String name) {
        try {
            Method m = Displayable.class.getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(d);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The screen's commands, with a List's select command. */
    static Vector commands(Displayable d) {
        Vector v = new Vector((Vector) call(d, "getCommands"));
        try {
            Field f = List.class.getDeclaredField("selCommand");
            f.setAccessible(true);
            if (d instanceof List && f.get(d) != null) v.addElement(f.get(d));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return v;
    }

    static boolean hasCommand(Displayable d, String label) {
        for (Object c : commands(d)) if (((Command) c).getLabel().equals(label)) return true;
        return false;
    }

    /** Presses the command with this label on the current screen, as the user would. */
    static void press(String label) {
        Displayable d = current();
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + title(d));
    }
}
