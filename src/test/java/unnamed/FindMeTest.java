/*
 * Tests Find me with no GPS fix, where the map's command opens a Set Location form that geocodes a
 * typed place. search() types into the form and presses Search, and showsError recognises the form
 * redrawn with a message. One test runs an unknown place, a cancelled search and a found place in
 * turn, since all share the canvas and its request queue.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.UiDriver.waitFor;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Find me without a GPS fix: LocationPrompt and geocode.php on the stand-in server. */
public class FindMeTest {
    static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = TrapTestSupport.start("");
    }

    static void search(String place) throws Exception {
        // Find me is pressed only from the map; after an error the Set Location form is already
        // current and is reused.
        if (UiDriver.current() == canvas) UiDriver.press("Find me");
        UiDriver.waitForTitle("Set Location");
        Form form = (Form) UiDriver.current();
        ((TextField) form.get(form.size() - 1)).setString(place);
        UiDriver.press("Search");
    }

    /** The "Set Location" form showing this error above the address field. */
    static boolean showsError(String error) {
        // Two items means the error StringItem plus the address field.
        return UiDriver.current() instanceof Form && ((Form) UiDriver.current()).size() == 2
                && error.equals(((StringItem) ((Form) UiDriver.current()).get(0)).getText());
    }

    @Test
    public void findsPlaceByNameReportsUnknownOneAndIgnoresCancelledSearch() throws Exception {
        search("Atlantis");
        waitFor(() -> showsError("Address not found"));

        // Port 0 takes any free port. The socket is closed when this block ends, after the cancel
        // has been seen.
        try (ServerSocket hold = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            canvas.requestQueue.enqueue(UiDriver.hold(hold)); // keeps the search queued until the cancel
            search("Carlsbad");
            LocationPrompt prompt = LocationPrompt.getInstance(); // Cancel on "Searching location..."
            // The cancel is sent with the form read by reflection, as pressing Cancel on
            // "Searching location..." would.
            prompt.commandAction(canvas.cancelCommand, (Displayable) TrapTestSupport.get(prompt, "searchForm"));
            waitFor(() -> showsError("Search cancelled."));
        }
        // The screen must stay the same for two seconds and the map must not move to the cancelled
        // search's result.
        UiDriver.waitIdle(); // the late answer has come in
        Displayable form = UiDriver.current();
        Thread.sleep(2000);
        assertSame("the late answer is ignored", form, UiDriver.current());
        assertNotEquals(33.158093, canvas.mapView.getLocation().latitude, 0.001);

        // A found place returns to the map, centred on the result to within 0.0001 degrees.
        search("Encinitas");
        waitFor(() -> UiDriver.current() == canvas);
        assertEquals(33.036987, canvas.mapView.getLocation().latitude, 0.0001);
        assertEquals(-117.291982, canvas.mapView.getLocation().longitude, 0.0001);
    }
}
