/*
 * Checks sound theme handling end to end against the stub server. The served helper reads the
 * server's theme files from the classpath, so downloaded bytes can be compared with what was sent.
 * Themes are built from XML fragments and downloads report to a Listener. SoundThemeManager's
 * static fields (theme, themeSounds, sounds and loadedCount) carry state between calls and between
 * tests. Each test calls loadTheme after a step to count what is stored for a theme, so a count of
 * 0 shows that nothing was saved.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The app and SoundThemeManager are static and shared, so each test's state persists into the
 * next.
 */
public class SoundThemesTest {
    /**
     * Host of the stub server; sound URLs sit under /themes/ on it.
     */
    static final String HOST = "http://www.roadwatch.example";

    @BeforeClass
    public static void startApp() throws Exception {
        UiDriver.start();
    }

    static byte[] served(String path) throws Exception {
        // The same files the stub server serves for path, read from its resources so sounds can be
        // compared byte for byte.
        try (InputStream in = stubserver.StubServer.class.getResourceAsStream("/stubserver/themes/" + path)) {
            return MiscUtils.readStream(in);
        }
    }

    static Theme theme(String name, String version, String sounds) throws Exception {
        // The XML body the Theme constructor parses: fixed id 9, the given name and version, then
        // sound elements such as <lp>url</lp>.
        return new Theme("<id>9</id><name>" + name + "</name><version>" + version
                + "</version><description>d</description><author>a</author>" + sounds);
    }

    /** Records what a download reports. */
    static final class Listener implements ProgressListener {
        /**
         * Stays null until the download completes or is cancelled; the tests poll for it to be
         * set.
         */
        final AtomicReference<String> end = new AtomicReference<>();
        public void onProgress(double pct) {}
        public void onComplete(Object result) { end.set("complete"); }
        public void cancel() { end.set("cancel"); }
    }

    /**
     * Lets a lambda read a reflected MainCanvas field, wrapping the checked
     * IllegalAccessException.
     */
    static Object get(java.lang.reflect.Field f) {
        try {
            return f.get(MainCanvas.instance);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void sendThemesRequest() {
        HttpRequest themes = new HttpRequest(HOST + "/api/themes.php", "POST", 0);
        // Carries the same auth XML and empty params as the app's own themes query, so the reply
        // runs the app's handling of the theme list.
        themes.setParameter("request", "<dranobex>" + MainCanvas.authXml() + "<params></params></dranobex>");
        MainCanvas.instance.requestQueue.enqueue(themes);
    }

    @Test
    public void choosingAThemeDownloadsPreviewsAndKeepsIt() throws Exception {
        // Sound Themes lists Default Theme and the server's themes (once the themes answer is in)
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("themeList");
        f.setAccessible(true);
        // Waits for the server's two themes, Robot and Beeps, to be listed before the screen is
        // opened.
        UiDriver.waitFor(() -> ((ThemeList) get(f)).getCount() >= 2);
        UiDriver.press("Sound Themes");
        UiDriver.waitForTitle("Sound Themes");
        List list = (List) UiDriver.current();
        assertEquals("Default Theme", list.getString(0));
        assertEquals("Robot", list.getString(1));
        assertEquals("Beeps", list.getString(2));
        list.setSelectedIndex(1, true);
        UiDriver.press("Select");
        UiDriver.waitForTitle("Robot");
        Form form = (Form) UiDriver.current();
        // Item 1 of the theme form shows its version.
        assertEquals("1.0", ((StringItem) form.get(1)).getText());

        UiDriver.press("Preview");
        UiDriver.waitForTitle("Theme Preview");
        // Preview downloads the sounds into themeSounds, and slot 2 holds sc.mp3.
        assertArrayEquals(served("1/sc.mp3"), SoundThemeManager.themeSounds[2]);
        UiDriver.press("Play Sound");
        UiDriver.press("Use Theme");
        UiDriver.waitFor(() -> UiDriver.current() == MainCanvas.instance);
        assertEquals("Robot", SoundThemeManager.theme.getName());
        // Use Theme moves the sounds into sounds, the active array, where slot 6 holds ckp.mp3.
        assertArrayEquals(served("1/ckp.mp3"), SoundThemeManager.sounds[6]);

        // restart: record 7 brings the theme back, its stored sounds need no new download
        SoundThemeManager.theme = null;
        // Simulates a restart: with the theme cleared, the settings reload and the stored theme is
        // activated from them.
        Settings.loadSettings();
        SoundThemeManager.activateLoadedTheme();
        assertEquals("Robot", SoundThemeManager.theme.getName());
        assertEquals(HOST + "/themes/1/hp.mp3", SoundThemeManager.theme.getSound(3));
        assertArrayEquals(served("1/lp.mp3"), SoundThemeManager.sounds[0]);
        SoundThemeManager.loadTheme(SoundThemeManager.theme);
        // All TrapPoint.typeCount sounds of Robot were stored.
        assertEquals(TrapPoint.typeCount, SoundThemeManager.loadedCount);
    }

    @Test
    public void themesAnswerRenewsAChangedVersionAndDropsAnUnlistedTheme() throws Exception {
        // Beeps at version 0.9 with one stored sound; the server's answer lists Beeps at 1.1, so
        // the theme must be renewed.
        Theme old = theme("Beeps", "0.9", "<lp>" + HOST + "/themes/2/lp.mp3</lp>");
        SoundThemeManager.loadTheme(old);
        SoundThemeManager.themeSounds[0] = new byte[] {1, 2};
        SoundThemeManager.saveTheme(old);
        SoundThemeManager.loadTheme(old);
        // The one saved sound gives a count of 1 before the renewal.
        assertEquals(1, SoundThemeManager.loadedCount);
        SoundThemeManager.theme = old;
        UiDriver.waitIdle(); // a queued download of the same sound would make the queue drop the renewal's
        sendThemesRequest();
        // The renewal installs a new Theme object in place of old.
        UiDriver.waitFor(() -> SoundThemeManager.theme != old);
        assertEquals("1.1", SoundThemeManager.theme.version);
        assertArrayEquals(served("2/cb.mp3"), SoundThemeManager.sounds[4]);
        assertNotNull(SoundThemeManager.sounds[5]); // no theme sound: the default one
        SoundThemeManager.loadTheme(old);
        // The stored sounds of the old version are gone after the renewal.
        assertEquals(0, SoundThemeManager.loadedCount);

        // A theme the server's answer does not list.
        SoundThemeManager.theme = theme("Gone", "1", "");
        sendThemesRequest();
        // Dropping it clears the theme, while slot 0 of sounds still holds a default sound.
        UiDriver.waitFor(() -> SoundThemeManager.theme == null);
        assertNotNull(SoundThemeManager.sounds[0]);
    }

    @Test
    public void aFailedPartIsAFailureAndNothingIsSaved() throws Exception {
        // Two parts, and the test relies on one of them failing to download.
        Theme t = theme("Broken", "1", "<lp>" + HOST + "/themes/2/lp.mp3</lp><msc>" + HOST + "/themes/2/msc.mp3</msc>");
        SoundThemeManager.loadTheme(t);
        Listener l = new Listener();
        t.download(l);
        UiDriver.waitFor(() -> l.end.get() != null);
        // A failed part ends the whole download with cancel, not complete.
        assertEquals("cancel", l.end.get());
        SoundThemeManager.loadTheme(t);
        assertEquals(0, SoundThemeManager.loadedCount);
    }

    @Test
    public void cancelOnTheProgressScreenReturnsToTheThemeAndSavesNothing() throws Exception {
        Theme t = theme("Cancelled", "1", "<lp>" + HOST + "/themes/2/lp.mp3</lp>");
        try (ServerSocket hold = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The held request blocks the queue, so the preview's download is still pending when
            // Cancel is pressed.
            MainCanvas.instance.requestQueue.enqueue(UiDriver.hold(hold));
            new ThemeCommandListener(MainCanvas.instance).showTheme(t);
            UiDriver.waitForTitle("Cancelled");
            UiDriver.press("Preview");
            UiDriver.waitForTitle("Sound Theme");
            // Cancel on the progress screen must return to the theme's own form.
            UiDriver.press("Cancel");
            UiDriver.waitForTitle("Cancelled");
        }
        UiDriver.waitIdle(); // the sound arrives after the cancel and is dropped
        Thread.sleep(1000); // (a screen change would have shown by now)
        // The late sound neither changed the screen nor was saved.
        assertEquals("Cancelled", UiDriver.title(UiDriver.current()));
        SoundThemeManager.loadTheme(t);
        assertEquals(0, SoundThemeManager.loadedCount);
    }
}
