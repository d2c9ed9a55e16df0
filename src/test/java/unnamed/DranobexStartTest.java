/*
 * Drives the app's start path through UiDriver. The class setup starts the app and gets past the
 * first-start intro help, then four tests run in name order against the one running
 * MainCanvas.instance. They check the main screen's commands, open and close the help, about and
 * log screens, save and reload settings records, and exit. The order is fixed because d_ exits the
 * app, after which Dranobex.instance is null and no screen is left to drive.
 */
package unnamed;

import static org.junit.Assert.*;

import com.dranobex.Dranobex;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start path on MicroEmulator (phone, no platform handler): splash, intro help, main screen, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DranobexStartTest {
    /**
     * a_ looks up each label with hasCommand, so a renamed or dropped command fails under its own
     * label.
     */
    static final String[] MAIN_COMMANDS = {"Find me", "Disable GPS", "Report Trap", "Sound Themes",
            "Map Type", "Settings", "Help", "About", "Exit"};

    @BeforeClass
    public static void startApp() throws Exception {
        UiDriver.start(); // waits for the intro help of the first start and presses its OK
    }

    /**
     * Blocks until the main canvas is current again, so each step of b_ starts from the main
     * screen.
     */
    static void backToMain(String label) throws Exception {
        UiDriver.press(label);
        UiDriver.waitFor(() -> UiDriver.current() == MainCanvas.instance);
    }

    @Test
    public void a_mainScreenIsCurrentWithItsCommands() {
        assertSame(MainCanvas.instance, UiDriver.current());
        assertTrue(MainCanvas.instance.ready);
        // Pressing OK on the intro during start must have cleared this flag, or every later start
        // would show the intro again.
        assertFalse("the intro is not shown again", Settings.showIntro);
        for (String label : MAIN_COMMANDS) {
            assertTrue(label, UiDriver.hasCommand(MainCanvas.instance, label));
        }
    }

    @Test
    public void b_helpAboutAndLogOpenAndReturn() throws Exception {
        UiDriver.press("Help");
        UiDriver.waitForTitle("Welcome to Dranobex!");
        // Counting the items is enough to catch a help form whose content failed to build.
        assertTrue(((Form) UiDriver.current()).size() > 10); // help text blocks and trap icons
        backToMain("OK");

        UiDriver.press("About");
        UiDriver.waitForTitle("About RoadWatch");
        backToMain("Back");

        // A known line is logged first, so the log viewer opened by key 8 must show text written
        // in this run.
        ErrorLog2.logError("written to the log the viewer reads");
        MainCanvas.instance.keyPressed(Canvas.KEY_NUM8);
        UiDriver.waitForTitle("Log");
        String text = ((StringItem) ((Form) UiDriver.current()).get(0)).getText();
        assertTrue(text, text.indexOf("written to the log the viewer reads") >= 0);
        backToMain("Back");
    }

    @Test
    public void c_recordsSixAndSevenLoadWithoutPlatformHandler() throws Exception {
        // The save and load below run with no platform handler set, the phone case.
        assertNull(Settings.platformHandler);
        // Values other than the defaults are saved, then overwritten in memory, so only
        // loadSettings can bring them back. They are reset at the end so later tests start from
        // the defaults.
        Settings.trapMinConfidence[2] = 2;
        SoundThemeManager.theme = new Theme("<id>3</id><name>Calm</name><version>1</version>"
                + "<description>d</description><author>a</author>");
        Settings.saveSettings();
        Settings.trapMinConfidence[2] = 0;
        SoundThemeManager.theme = null;

        Settings.loadSettings();
        assertEquals(2, Settings.trapMinConfidence[2]);
        assertEquals("Calm", SoundThemeManager.theme.getName());
        Settings.trapMinConfidence[2] = 0;
        SoundThemeManager.theme = null;
    }

    @Test
    public void d_exitKeepsGpsChoiceAndMapPositionForTheNextStart() throws Exception {
        // The command's label toggles, so "Enable GPS" appearing shows the switch took effect.
        UiDriver.press("Disable GPS");
        assertTrue(UiDriver.hasCommand(MainCanvas.instance, "Enable GPS"));
        MainCanvas.instance.mapView.centerOn(new GeoPoint(-117.1, 33.1));
        // A press and release of # zooms in one level, so the saved zoom differs from a default
        // one.
        MainCanvas.instance.keyPressed(Canvas.KEY_POUND); // zoom in
        MainCanvas.instance.keyReleased(Canvas.KEY_POUND);
        GeoPoint at = MainCanvas.instance.mapView.getCurrentLocation();
        int zoom = MainCanvas.instance.mapView.getZoom();

        UiDriver.press("Exit");
        // Exit has shut the app down once the static instance is cleared.
        assertNull(Dranobex.instance);

        // The in-memory values are clobbered so that the asserts can only pass if Exit saved the
        // GPS choice, the map centre (to within 1e-6 degrees) and the zoom.
        Settings.gpsOn = true;
        Settings.homeLongitude = Settings.homeLatitude = 0;
        Settings.mapZoom = 0;
        Settings.loadSettings(); // what the next start reads
        assertFalse("GPS stays off", Settings.gpsOn);
        assertEquals(at.longitude, Settings.homeLongitude, 1e-6);
        assertEquals(at.latitude, Settings.homeLatitude, 1e-6);
        assertEquals(zoom, Settings.mapZoom);
    }
}
