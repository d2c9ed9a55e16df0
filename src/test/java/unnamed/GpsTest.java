/*
 * Drives the GPS features through the UI. Fixes come from a location provider that replays a track
 * file and from an emulated Bluetooth GPS device started before the app. The helpers walk from the
 * map to Settings, then to an entry and its screen and back, and reach command listeners by
 * reflection, as the select key would. All tests share one canvas and its ReceiverManager, so
 * receivers made in one test are still held in later ones. @Before puts the map back, since a test
 * may end on another screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.UiDriver.waitFor;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The GPS jobs on the phone path: internal GPS (location stand-in), Bluetooth GPS (emulated device), GPS settings. */
public class GpsTest {
    static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        // Set before the app starts. The version property is the standard one that marks a
        // location API as present, and the track property names the file of fixes the provider
        // replays.
        System.setProperty("microedition.location.version", "1.0");
        System.setProperty("stubs.location.track", "stubs/host/src/main/resources/track.txt");
        // The emulated device must be running before the app's Bluetooth search, or the device
        // list stays empty.
        gpsdevice.BluetoothGpsDevice.start();
        canvas = TrapTestSupport.start("");
        // The tracker is created after the canvas, so tests wait for it before using it.
        waitFor(() -> canvas.gpsTracker != null);
    }

    /** Map → Settings → the entry → its screen. */
    static void openSetting(String entry) throws Exception {
        UiDriver.press("Settings");
        UiDriver.waitForTitle("Settings");
        List list = (List) UiDriver.current();
        // The loop does not stop at a match. An entry that is not listed selects nothing, and the
        // caller's waitForTitle then times out.
        for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(entry)) select(list, i);
    }

    /** Chooses a row of an implicit list, as the select key does. */
    static void select(List list, int row) throws Exception {
        list.setSelectedIndex(row, true);
        // The listener is reached by reflection because this getter is not public API.
        // SELECT_COMMAND is what an implicit list sends on the select key.
        java.lang.reflect.Method m = javax.microedition.lcdui.Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((javax.microedition.lcdui.CommandListener) m.invoke(list)).commandAction(List.SELECT_COMMAND, list);
    }

    /** GPS Setup: GPS enabled or not, source 0 None, 1 Auto/Internal, 2 Bluetooth, then OK. */
    static void chooseGps(boolean enabled, int source) throws Exception {
        openSetting("GPS Setup");
        UiDriver.waitForTitle("GPS Settings");
        Form form = (Form) UiDriver.current();
        ((ChoiceGroup) form.get(1)).setSelectedIndex(0, enabled);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(source, true);
        UiDriver.press("OK");
        // Bluetooth leads on to the device list instead of back to Settings, so that caller
        // returns to the map itself.
        if (source < 2) backToMap();
    }

    /** From the Settings list (where each screen returns) back to the map. */
    static void backToMap() throws Exception {
        // Each settings screen returns to the Settings list, not to the map.
        waitFor(() -> "Settings".equals(UiDriver.title(UiDriver.current())));
        UiDriver.press("Back");
        waitFor(() -> UiDriver.current() == canvas);
    }

    @Before
    public void showMap() throws Exception {
        javax.microedition.lcdui.Display.getDisplay(com.dranobex.Dranobex.instance).setCurrent(canvas);
        waitFor(() -> UiDriver.current() == canvas);
    }

    static boolean onTrack(GeoPoint p) {
        // A point within 0.002 degrees of the track on both axes; the longitude is negative, hence
        // the +117.2025.
        return p != null && Math.abs(p.latitude - 33.0204) < 0.002 && Math.abs(p.longitude + 117.2025) < 0.002;
    }

    @Test
    public void internalGpsMovesMarkerAndMapFollows() throws Exception {
        chooseGps(true, 1);
        assertEquals("Internal", Settings.locationSource);
        assertTrue(canvas.gpsTracker.activeReceiver instanceof LocationApiReceiver);
        GpsMarker marker = canvas.gpsTracker.getLastPosition();
        // The first on-track fix and then a different one show that the marker follows the moving
        // track, not just one position.
        waitFor(() -> onTrack(marker.target));
        GeoPoint first = marker.target;
        waitFor(() -> onTrack(marker.target) && !marker.target.equals(first));
        UiDriver.press("Find me"); // with a fix: re-centres on it
        // The pause lets the map move to the fix before its centre is compared, to within 0.0003
        // degrees.
        Thread.sleep(2500);
        GeoPoint centre = canvas.mapView.getLocation();
        assertEquals(marker.target.latitude, centre.latitude, 0.0003);
        assertEquals(marker.target.longitude, centre.longitude, 0.0003);
    }

    @Test
    public void bluetoothSearchListsDeviceAndGivesFix() throws Exception {
        chooseGps(true, 2);
        UiDriver.waitForTitle("Bluetooth Devices");
        List devices = (List) UiDriver.current();
        // Reading row 0 while the discovery rebuilds the list can throw, so a throw counts as not
        // found yet and the wait retries.
        waitFor(() -> {
            try {
                return devices.getString(0).startsWith("EmuDevice");
            } catch (IndexOutOfBoundsException e) {
                return false; // the discovery is refilling the list
            }
        });
        select(devices, 0);
        backToMap();
        assertTrue(Settings.locationSource, Settings.locationSource.startsWith("btspp://"));
        assertTrue(canvas.gpsTracker.activeReceiver instanceof BluetoothGpsConnection);
        PausableWorker bt = canvas.gpsTracker.activeReceiver;
        waitFor(() -> onTrack(bt.getPosition()) && onTrack(canvas.gpsTracker.getLastPosition().target));
        // The btspp URL chosen from the list must survive a save and reload.
        String url = Settings.locationSource;
        Settings.locationSource = "";
        Settings.loadSettings();
        assertEquals(url, Settings.locationSource);
    }

    @Test
    public void receiverSwitchingRules() throws Exception {
        ReceiverManager gps = canvas.gpsTracker;
        chooseGps(true, 1);
        PausableWorker internal = gps.activeReceiver;
        // The asserts show the return value: false for the same receiver without a restart, true
        // for a restart or a switch. A switch stops the previous receiver, and switching back
        // reuses the same object and runs it again.
        assertFalse("same receiver without restart", gps.setActiveReceiver(0, false));
        assertTrue("restart of a started receiver", gps.setActiveReceiver(0, true));
        assertTrue(gps.setActiveReceiver(2, false)); // serial: made, but no comm: source to open
        assertFalse(internal.running);
        assertTrue(gps.setActiveReceiver(0, false));
        assertSame("receivers are kept", internal, gps.activeReceiver);
        assertTrue(internal.running);
        // -1 turns GPS off: it returns false, clears activeIndex and stops the running receiver.
        assertFalse(gps.setActiveReceiver(-1, false));
        assertEquals(-1, gps.activeIndex);
        assertFalse(internal.running);
    }

    @Test
    public void gpsSettingsSavedAndReloaded() throws Exception {
        // Disabled with None must save gpsOn false and an empty source, overriding the values set
        // in memory just before the reload.
        chooseGps(false, 0);
        assertEquals(-1, canvas.gpsTracker.activeIndex);
        Settings.gpsOn = true;
        Settings.locationSource = "Internal";
        Settings.loadSettings();
        assertFalse(Settings.gpsOn);
        assertEquals("", Settings.locationSource);
        chooseGps(true, 1);
        Settings.loadSettings();
        assertTrue(Settings.gpsOn);
        assertEquals("Internal", Settings.locationSource);
    }

    @Test
    public void advancedSettingsClearCachedThemesAndSave() throws Exception {
        // A theme store is created so that Clear must delete it while keeping the main "Dranobex"
        // store.
        RecordStore.openRecordStore("DranobexTheme_Test", true).closeRecordStore();
        openSetting("Advanced");
        UiDriver.waitForTitle("Advanced Settings");
        Form form = (Form) UiDriver.current();
        // On a phone the form holds only the Clear item.
        assertEquals("no backlight choice on a phone", 1, form.size());
        javax.microedition.lcdui.StringItem clear = (javax.microedition.lcdui.StringItem) form.get(0);
        assertEquals("Clear Cached Themes", clear.getText());
        pressItem(clear);
        waitFor(() -> UiDriver.current() instanceof javax.microedition.lcdui.Alert);
        // The confirmation alert times out and returns to the Advanced form by itself.
        waitFor(() -> UiDriver.current() == form); // the message times out
        assertFalse(RecordStoreUtil.hasRecordStore("DranobexTheme_Test"));
        assertTrue(RecordStoreUtil.hasRecordStore("Dranobex"));
        // The flag is set false before OK and true after it, so the reload reads false only if OK
        // saved the settings.
        Settings.keepBacklightOn = false;
        UiDriver.press("OK");
        Settings.keepBacklightOn = true;
        Settings.loadSettings();
        assertFalse(Settings.keepBacklightOn);
    }

    /**
     * Reads Item's private default command and listener, and fires the command as the select key
     * on the item would.
     */
    static void pressItem(javax.microedition.lcdui.Item item) throws Exception {
        java.lang.reflect.Field c = javax.microedition.lcdui.Item.class.getDeclaredField("defaultCommand");
        java.lang.reflect.Field l = javax.microedition.lcdui.Item.class.getDeclaredField("commandListener");
        c.setAccessible(true);
        l.setAccessible(true);
        ((javax.microedition.lcdui.ItemCommandListener) l.get(item)).commandAction(
                (javax.microedition.lcdui.Command) c.get(item), item);
    }
}
