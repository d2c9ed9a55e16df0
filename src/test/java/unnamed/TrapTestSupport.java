package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static unnamed.UiDriver.current;
import static unnamed.UiDriver.waitFor;

import com.dranobex.Dranobex;
import org.junit.Assume;
import stubserver.StubServer;

/** Starts the stand-in server (users alice, bob) and the app headless on the phone path. */
final class TrapTestSupport {
  static final double LAT = 33.019603, LNG = -117.203178; // the app's default map centre

  static MainCanvas start(String traps) throws Exception {
    Assume.assumeTrue("phone path", TrapTestSupport.class.getResource("/net/rim/device/api/system/DeviceInfo.class") == null);
    File dir = Files.createTempDirectory("htraps").toFile();
    Files.write(new File(dir, "stubserver-data.txt").toPath(), ("user\talice\tpw\ta@x.org\t1\t0\n"
        + "user\tbob\tpw\tb@x.org\t1\t0\n" + traps).getBytes("UTF-8"));
    StubServer server = StubServer.start(0, dir);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    Settings.showIntro = false; // no intro help at start
    Settings.mapZoom = 16; // map zoom: trap icons apart
    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", Dranobex.class.getName()});
    waitFor(() -> MainCanvas.instance != null && MainCanvas.instance.ready && current() == MainCanvas.instance);
    return MainCanvas.instance;
  }

  static void login(String user) {
    Settings.userName = user;
    Settings.userPassword = user == null ? "" : "pw";
    Settings.hasCredentials = user != null;
  }

  static Object get(Object o, String field) {
    try {
      Field f = o.getClass().getDeclaredField(field);
      f.setAccessible(true);
      return f.get(o);
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(e);
    }
  }

  static TrapPoint[] traps() {
    return (TrapPoint[]) get(MainCanvas.instance, "traps");
  }

  static TrapPoint trap(int id) {
    for (TrapPoint t : traps()) {
      if (t.id == id) {
        return t;
      }
    }
    return null;
  }

  /** Reloads the traps and waits until the list satisfies the condition. */
  static void reloadUntil(BooleanSupplier condition) throws Exception {
    MainCanvas.instance.refresh(true);
    waitFor(condition);
  }

  /** Waits until a screen of the type is shown (setCurrent takes effect on the event thread). */
  static <T> T shown(Class<T> type, String title) throws InterruptedException {
    waitFor(() -> type.isInstance(current()) && (title == null || title.equals(current().getTitle())));
    return type.cast(current());
  }
}
