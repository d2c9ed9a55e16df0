/*
 * Exercises the trap features of the main canvas end to end: startApp seeds four traps on the
 * local server and starts the app once, and every test then shares that one canvas and its trap
 * list. Tests act through key codes, pointer events and command actions, or feed an alert answer
 * straight into onDownloaded, and read private fields by reflection to check the outcome. Server
 * round trips are awaited with waitFor, and waitIdle comes first wherever a reply still in flight
 * could overwrite what a test injects. Tests that inject markers reload the list afterwards so the
 * seeded traps are back for the others.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.TrapTestSupport.*;
import static unnamed.UiDriver.current;
import static unnamed.UiDriver.waitFor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The trap jobs through MainCanvas against the stand-in server. */
public class TrapJobsTest {
  /**
   * The one canvas all tests drive; set once in startApp, so state a test leaves behind is seen by
   * the next.
   */
  static MainCanvas mc;

  @BeforeClass
  public static void startApp() throws Exception {
    // id, lat, lng, type, reports, owner
    mc = start("trap\t1\t33.0206\t-117.203178\t2\t1\talice\n"
        + "trap\t2\t33.0296\t-117.203178\t5\t5\tbob\n"
        + "trap\t3\t33.0146\t-117.203178\t1\t1\tbob\n"
        + "trap\t4\t33.0396\t-117.203178\t3\t1\tbob\n");
    // Trap 4, at 0.02 degrees north of the default centre, is the farthest of the four, so its
    // arrival shows the first load is complete.
    reloadUntil(() -> trap(4) != null);
  }

  /** Centres the map on the trap's icon and presses Select: the trap menu opens. */
  static void select(TrapPoint t) {
    // Targets the icon's middle, half its height above the projected point, so Select lands on
    // this trap and not on a neighbour.
    IntPoint3 p = new IntPoint3(t.point.x, t.point.y - t.getHeight() / 2, t.point.z);
    // jumpTo takes a geographic point, so the pixel point is turned back into degrees through the
    // current zoom level, keeping its zoom z.
    mc.mapView.jumpTo(mc.mapView.zoomLevel.toMicroDegrees(p).toGeoPoint(), p.z);
    mc.keyPressed(-5);
    assertSame(t, get(mc, "selectedTrap"));
    assertNotNull(get(mc, "activeMenu"));
  }

  @Test
  public void loadsTrapsNearestFirstWithTheirIcons() throws Exception {
    UiDriver.waitIdle(); // a query in flight has moved lastLocation already
    TrapPoint[] traps = traps();
    GeoPoint queried = (GeoPoint) get(mc, "lastLocation");
    // Each trap must be no nearer to the last queried point than the one before it.
    for (int i = 1; i < traps.length; i++) {
      assertTrue(GeoPoint.distance(queried, traps[i - 1].location)
          <= GeoPoint.distance(queried, traps[i].location));
    }
    TrapPoint t = trap(2);
    assertEquals("Mobile Speed Camera", t.getTypeName());
    // Read as typeIndex * 3 + colour step: trap 2 is type 5, and its 5 reports give step 2 (red).
    assertEquals(5 * 3 + 2, get(t.icon, "iconIndex")); // red: 5 reports
    assertNotNull("projected on the map", t.point);
  }

  /**
   * Every marker sits at the default longitude; type is a string so a non-numeric type can be
   * sent.
   */
  static String marker(int id, double lat, String type, int reports) {
    return "<marker><id>" + id + "</id><lat>" + lat + "</lat><lng>" + LNG + "</lng><typeid>" + type
        + "</typeid><num>" + reports + "</num></marker>";
  }

  @Test
  public void parsingSkipsBadTypesFiltersConfidenceAndShrinksTheRadius() throws Exception {
    UiDriver.waitIdle(); // a late answer of the app's own would replace the list
    Settings.trapMinConfidence[4] = 1; // Combo Camera: medium/high confidence only
    // Marker 101 has a non-numeric type, 102 is type 4 with one report (below the minimum just
    // set), 103 is type 4 with two, and 104 is type 2 at 0.01 degrees north.
    mc.onDownloaded("http://www.roadwatch.example/api/alrtserv.php", new byte[][] {("<dranobex><status>OK"
        + "</status>" + marker(101, LAT, "x", 5) + marker(102, LAT, "4", 1) + marker(103, LAT, "4", 2)
        + marker(104, LAT + 0.01, "2", 1) + "</dranobex>").getBytes("UTF-8")});
    TrapPoint[] traps = traps();
    // Only 103 and 104 survive, nearest first: 103 at LAT, 104 about 0.69 miles north.
    assertEquals(2, traps.length);
    assertEquals(103, traps[0].id);
    assertEquals(104, traps[1].id);
    // The alert radius is expected to equal the farthest kept trap's distance, metres turned into
    // miles at 1609.344 metres a mile.
    double farthest = GeoPoint.distance((GeoPoint) get(mc, "lastLocation"), traps[1].location) / 1609.344;
    assertEquals(farthest, (Double) get(mc, "alertRadius"), 0.001);
    // Restores the filter and reloads so later tests find the seeded traps instead of this
    // injected list.
    Settings.trapMinConfidence[4] = 0;
    reloadUntil(() -> trap(2) != null);
  }

  @Test
  public void aLongerTagNameStartingWithTheWantedOneIsNotTaken() throws Exception {
    UiDriver.waitIdle();
    // lvote_sec begins with lvote, so a reader matching by prefix would return 60; the expected
    // value is the lvote element's own text.
    mc.onDownloaded("http://www.roadwatch.example/api/alrtserv.php", new byte[][] {("<dranobex><status>OK"
        + "</status>" + marker(105, LAT, "2", 1).replace("</marker>",
        "<lvote_sec>60</lvote_sec><lvote>2009-05-01 10:00</lvote></marker>") + "</dranobex>").getBytes("UTF-8")});
    assertEquals("2009-05-01 10:00", trap(105).lastReportTime); // the last vote
    reloadUntil(() -> trap(2) != null);
  }

  @Test
  public void voteUpRaisesTheCountAndColour() throws Exception {
    login("alice");
    select(trap(3));
    // In the trap menu each -4 moves one entry: one step reaches vote up, two vote down, and -5
    // confirms.
    mc.keyPressed(-4); // vote up
    mc.keyPressed(-5);
    // Trap 3 was seeded with one report; the server adds one on a Y vote and the reloaded list
    // shows 2.
    waitFor(() -> trap(3).confidence == 2);
    UiDriver.waitIdle(); // the answer's icon is set after its severity
    assertEquals(1 * 3 + 1, get(trap(3).icon, "iconIndex")); // yellow now
    select(trap(3));
    mc.keyPressed(-4);
    mc.keyPressed(-4); // vote down
    mc.keyPressed(-5);
    // A down vote lowers the count back to 1; the server would delete the trap if it reached 0.
    waitFor(() -> trap(3).confidence == 1);
  }

  @Test
  public void infoShowsFieldsAndOnlyTheOwnerDeletes() throws Exception {
    // Trap 1 belongs to alice, so bob's delete must be refused with the server's error text.
    login("bob");
    select(trap(1));
    mc.keyPressed(-5); // info
    Form form = shown(Form.class, "Trap Info");
    assertEquals("Speed Camera", ((StringItem) form.get(0)).getText());
    assertEquals("alice", ((StringItem) form.get(4)).getText());
    TrapInfoForm info = (TrapInfoForm) get(mc, "trapActionHandler");
    // Calls the form's handler directly, as choosing its Delete command would.
    info.commandAction(mc.deleteCommand, form);
    assertEquals("Error deleting trap: Not your trap", shown(Alert.class, null).getString());
    login("alice");
    // showTrap rebinds the form to trap 1 before the second delete, now sent as alice, which
    // succeeds and drops the trap from the reloaded list.
    info.showTrap(trap(1));
    info.commandAction(mc.deleteCommand, form);
    waitFor(() -> trap(1) == null);
  }

  @Test
  public void reportAddsATrapAtTheCentre() throws Exception {
    login("alice");
    // Captured before reporting; the new trap must land within 1e-4 degrees of this centre on both
    // axes.
    GeoPoint centre = mc.mapView.getCurrentLocation();
    mc.keyPressed(Canvas.KEY_NUM7); // Checkpoint
    mc.keyPressed(-5); // Report
    mc.keyPressed(-5); // yes
    waitFor(() -> {
      for (TrapPoint t : traps()) {
        // Type index 6 is the checkpoint type, the seventh and last of the server's type codes.
        if (t.typeIndex == 6 && "alice".equals(t.firstReporter)) {
          return Math.abs(t.location.latitude - centre.latitude) < 1e-4
              && Math.abs(t.location.longitude - centre.longitude) < 1e-4;
        }
      }
      return false;
    });
  }

  @Test
  public void reportMenuIsCentredAndATapPicksTheTypeUnderIt() throws Exception {
    login("alice");
    final Image[] icons = (Image[]) get(mc, "reportIcons");
    // With n rows of height h centred in 320 pixels, the first row's middle is (320 - n*h)/2 +
    // h/2; for example 7 rows of 30 give 55 + 15 = 70.
    final int h = icons[0].getHeight(), y = (320 - icons.length * h) / 2 + h / 2; // first row's middle
    MapLayerTest.onUi(() -> {
      mc.sizeChanged(240, 320); // a screen taller than the report rows
      mc.commandAction(mc.reportTrapCommand, mc);
      mc.pointerPressed(120, y);
      mc.pointerReleased(120, y);
    });
    try {
      assertEquals(TrapPoint.typeCodes[0], get(mc, "selectedTrapType"));
      assertEquals(Boolean.TRUE, get(mc, "reportingTrap"));
    } finally {
      MapLayerTest.onUi(() -> {
        mc.commandAction(mc.cancelCommand, mc);
        mc.sizeChanged(mc.getWidth(), mc.getHeight());
      });
    }
  }

  @Test
  public void loggedOutUserIsSentToLogin() throws Exception {
    login(null);
    mc.show();
    shown(MainCanvas.class, null);
    // With no credentials the key must not start a report, and another screen must replace the
    // canvas.
    mc.keyPressed(Canvas.KEY_NUM1);
    assertFalse(Boolean.TRUE.equals(get(mc, "reportingTrap")));
    waitFor(() -> current() != mc);
  }

  @Test
  public void filterHidesATrapTypeAndIsSaved() throws Exception {
    TrapFilterMenu menu = new TrapFilterMenu(mc);
    menu.show();
    List list = shown(List.class, "Trap Filters");
    // Index 3 is the type of trap 4 (seeded as type 3), so excluding it should remove that trap.
    list.setSelectedIndex(3, true);
    menu.commandAction(mc.selectCommand, list);
    Form form = shown(Form.class, "Trap Filter");
    ((ChoiceGroup) form.get(1)).setSelectedIndex(3, true); // Exclude All
    TrapFilterScreen.open(list, 3).commandAction(mc.okCommand, form);
    shown(List.class, "Trap Filters");
    waitFor(() -> trap(4) == null);
    // Zeroing the field and reloading settings shows 3 came back from storage, not from memory.
    Settings.trapMinConfidence[3] = 0;
    Settings.loadSettings();
    assertEquals(3, Settings.trapMinConfidence[3]);
  }
}
