/*
 * Drives the BlackBerry platform handler's dialogs with helpers imported from BlackBerryUser.
 * These helpers find the open dialog by its class, reach its private fields by name, select list
 * rows and press buttons by code. Each test opens a dialog through Settings.platformHandler,
 * changes some fields and closes the dialog. It then checks Settings, MainCanvas or the emulator's
 * output. Settings are static and the app is started only once, so values saved by one test stay
 * in place for the tests that follow.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BlackBerryUser.*;

import net.rim.device.api.ui.component.CheckboxField;
import net.rim.device.api.ui.component.ChoiceField;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.RadioButtonField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The BlackBerry handler's settings, map type, About, update, sound theme and location search dialogs. */
public class SettingsBlackBerryTest {
    @BeforeClass
    public static void start() throws Exception {
        // Starts the emulated app once for every test in the class.
        UiDriver.start();
    }

    /** Settings - each entry's dialog - OK saves what the user changed (read back from the store). */
    @Test
    public void settingsDialogsSave() throws Exception {
        // The settings menu stays open while each row's dialog is opened from it and closed in
        // turn.
        Settings.platformHandler.showSettings();
        SettingsDialog settings = await(SettingsDialog.class);

        click(settings, "menuList", 1); // GPS Setup
        GpsSetupDialog gps = await(GpsSetupDialog.class);
        ((CheckboxField) get(gps, "assistedGpsField")).setChecked(Settings.assistedGps != 1);
        // The expected value comes from the same flip: the checkbox is set to the opposite of
        // "assistedGps is 1", so 0 is expected to become 1 and 1 to become 0.
        int assisted = 1 - Settings.assistedGps;
        choose(gps, Dialog.OK);

        click(settings, "menuList", 2); // Trap Settings
        TrapSettingsDialog traps = await(TrapSettingsDialog.class);
        // The typed 77 is checked against maxResults after the reload.
        type(traps, "maxTrapsField", "77");
        choose(traps, Dialog.OK);

        click(settings, "menuList", 3); // Alert Settings
        AlertSettingsDialog alerts = await(AlertSettingsDialog.class);
        ((CheckboxField) get(alerts, "vibrateCheckbox")).setChecked(!Settings.vibrateEnabled);
        // The opposite of the current value is captured as the expected one before OK saves it.
        boolean vibrate = !Settings.vibrateEnabled;
        choose(alerts, Dialog.OK);

        click(settings, "menuList", 4); // Trap Filters - Red Light Camera
        TrapFilterDialog filters = await(TrapFilterDialog.class);
        // Row 1 is the red light camera type, whose minimum confidence is read back from index 1
        // of trapMinConfidence.
        click(filters, "filterList", 1);
        TrapTypeFilterDialog filter = await(TrapTypeFilterDialog.class);
        ((ChoiceField) get(filter, "confidenceChoice")).setSelectedIndex(2);
        ((ChoiceField) get(filter, "speedChoice")).setSelectedIndex(1);
        choose(filter, Dialog.OK);
        // Cancel on the filter list comes after OK in the type dialog; the assertions expect the
        // type's values to be kept.
        choose(filters, Dialog.CANCEL);

        click(settings, "menuList", 5); // Advanced
        AdvancedSettingsDialog advanced = await(AdvancedSettingsDialog.class);
        ((ChoiceField) get(advanced, "httpExtChoice")).setSelectedIndex(6); // Custom
        type(advanced, "customExtField", ";interface=test");
        choose(advanced, Dialog.OK);
        // Cancel on the top menu does not undo what each entry's OK already saved.
        choose(settings, Dialog.CANCEL);

        // Overwrites two values in memory, so the assertions can only pass if loadSettings reads
        // them back from the store.
        Settings.maxResults = 0;
        Settings.connectionSuffix = null;
        Settings.loadSettings();
        assertEquals(assisted, Settings.assistedGps);
        // locationSource was not changed above; Internal is what the reload is expected to give.
        assertEquals("Internal", Settings.locationSource);
        assertEquals(77, Settings.maxResults);
        assertEquals(vibrate, Settings.vibrateEnabled);
        assertEquals(2, Settings.trapMinConfidence[1]);
        assertEquals(1, Settings.speedLimitIndex);
        assertEquals(";interface=test", Settings.connectionSuffix);
    }

    @Test
    public void cancelKeepsSettings() throws Exception {
        Settings.platformHandler.showTrapSettings();
        TrapSettingsDialog traps = await(TrapSettingsDialog.class);
        int before = Settings.maxResults;
        // 5 is typed, but Cancel must leave maxResults at its earlier value.
        type(traps, "maxTrapsField", "5");
        choose(traps, Dialog.CANCEL);
        assertEquals(before, Settings.maxResults);
    }

    @Test
    public void mapType() throws Exception {
        Settings.platformHandler.showMapType();
        MapTypeDialog dialog = await(MapTypeDialog.class);
        ((RadioButtonField) get(dialog, "aerialRadio")).setSelected(true);
        ((CheckboxField) get(dialog, "trafficCheck")).setChecked(true);
        choose(dialog, Dialog.OK);
        // Aerial with traffic is map mode 5, the code that forCode turns into the aerial source
        // with the traffic overlay.
        assertEquals(5, MainCanvas.instance.mapMode);
    }

    @Test
    public void aboutAndUpdateNotice() throws Exception {
        Settings.platformHandler.showAbout();
        choose(await(AboutDialog.class), Dialog.CANCEL);
        // Shown twice: Continue must not open the browser and Update must, so exactly one
        // page-open line is expected.
        Settings.platformHandler.showUpdate("9.9", "2026-12-01");
        choose(await(UpdateDialog.class), Dialog.CANCEL); // Continue
        Settings.platformHandler.showUpdate("9.9", "2026-12-01");
        choose(await(UpdateDialog.class), Dialog.OK); // Update opens the page
        // The emulator writes each page it opens to UiDriver.out, after the prefix "Browser: ".
        UiDriver.waitFor(() -> UiDriver.out.toString().contains("Browser: http://updates.example/m/update.php"));
        // Splitting on the prefix gives one more piece than there are occurrences, hence the minus
        // one.
        assertEquals(1, UiDriver.out.toString().split("Browser: ").length - 1);
    }

    /** Sound Themes - a theme - Use Theme - its sounds download - it is the current theme. */
    @Test
    public void chooseSoundTheme() throws Exception {
        // Reads MainCanvas's private themeList field, the list of themes that the themes answer
        // fills.
        ThemeList themes = get(MainCanvas.instance, "themeList");
        UiDriver.waitFor(() -> themes.getCount() > 0); // the startup themes answer is in
        UiDriver.press("Sound Themes");
        SoundThemeDialog list = await(SoundThemeDialog.class);
        // Because the dialog shows the default theme first, row 1 is row 0 of themeList, which the
        // later name check relies on.
        click(list, "themeList", 1); // row 0 is the default theme
        ThemeInfoDialog preview = await(ThemeInfoDialog.class);
        choose(preview, 2); // Use Theme
        // Waits until a theme is active and no screen is left open over the canvas.
        UiDriver.waitFor(() -> SoundThemeManager.theme != null && app.getActiveScreen() == null);
        assertEquals(themes.getTheme(0).getName(), SoundThemeManager.theme.getName());
        // Loading the theme again counts its stored sounds into loadedCount, so a count above 0
        // shows that the download was saved.
        SoundThemeManager.loadTheme(SoundThemeManager.theme); // the downloaded sounds were stored
        assertTrue(SoundThemeManager.loadedCount > 0);
    }

    /** Set Location - Search - the map goes there; Cancel while searching reopens the search, not signup. */
    @Test
    public void locationSearch() throws Exception {
        Settings.platformHandler.showLocationSearch(null);
        GeocodeDialog search = await(GeocodeDialog.class);
        // The search for this place name must end with geocoded set and no dialog left open.
        type(search, "locationField", "Del Mar");
        choose(search, Dialog.OK);
        // geocoded is a private MainCanvas Boolean, read through the same field helper.
        UiDriver.waitFor(() -> (Boolean) get(MainCanvas.instance, "geocoded") && app.getActiveScreen() == null);

        Settings.platformHandler.showLocationSearch(null);
        GeocodeDialog again = await(GeocodeDialog.class);
        type(again, "locationField", "Carlsbad");
        // This listener accepts the one connection and never replies. The request at the head of
        // the queue therefore blocks, and the search waits behind it.
        try (java.net.ServerSocket hold = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // a request that hangs keeps the search queued until the socket closes
            MainCanvas.instance.requestQueue.enqueue(UiDriver.hold(hold));
            choose(again, Dialog.OK);
            // The screen that replaces the search dialog here is the wait dialog shown while the
            // search is pending.
            UiDriver.waitFor(() -> app.getActiveScreen() != null && !(app.getActiveScreen() instanceof GeocodeDialog));
            choose(app.getActiveScreen(), Dialog.CANCEL); // the wait dialog
            // A GeocodeDialog other than the one used shows that Cancel reopened the search rather
            // than returning to the old dialog.
            UiDriver.waitFor(() -> app.getActiveScreen() instanceof GeocodeDialog && app.getActiveScreen() != again);
        }
        Dialog reopened = app.getActiveScreen();
        // Cancelling the wait dialog marks the pending request as cancelled.
        assertTrue(Settings.requestCancelled);
        choose(reopened, Dialog.CANCEL);
        // Leaving the reopened search must not fall through to the signup dialog.
        assertFalse(app.getActiveScreen() instanceof SignupDialog);
    }
}
