package unnamed;

import static org.junit.Assert.*;
import static unnamed.TrapTestSupport.*;
import static unnamed.UiDriver.current;
import static unnamed.UiDriver.waitFor;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** A drive past a speed camera 0.138 miles north of the start: MainCanvas, GpsMarker, AlertPlayer. */
public class AlertJobTest {
  static MainCanvas mc;
  static final double TRAP = LAT + 0.002; // 0.001 degree of latitude is 0.069 miles
  static volatile int vibrations;

  @BeforeClass
  public static void startApp() throws Exception {
    mc = start("trap\t10\t" + TRAP + "\t" + LNG + "\t2\t1\tbob\n");
    reloadUntil(() -> trap(10) != null);
    mc.gpsTracker.activeIndex = 0; // a receiver is configured; the test gives the fixes
    mc.soundThread = new WorkerThread(); // not started: queued sounds stay countable
    Device d = DeviceFactory.getDevice(); // Display.vibrate calls the device: count the calls
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
        (p, m, a) -> {
          vibrations += m.getName().equals("vibrate") ? 1 : 0;
          return m.invoke(d, a);
        }));
  }

  @Before
  public void awayFromTheTrap() throws Exception {
    fix(LAT - 0.02);
    fix(LAT - 0.021);
    waitFor(() -> !alerting());
    Settings.dynamicAlertArea = false;
    Settings.repeatAudible = true;
    Settings.repeatInterval = 1;
    Settings.alertMovingAway = true;
    Settings.popupIcon = Settings.playSound = Settings.trapAudible[2] = true;
    Settings.vibrateEnabled = Settings.trapVibrate[2] = true;
    sounds();
    trap(10).typeIndex = 2;
    vibrations = 0;
  }

  /** A GPS fix, handled as ReceiverManager does. */
  static void fix(double lat) {
    mc.gpsTracker.getLastPosition().setTarget(new GeoPoint(LNG, lat));
    mc.refreshView(false);
  }

  static boolean alerting() {
    return trap(10) != null && trap(10).getWidth() == mc.largeIconWidth;
  }

  /** Sounds of the trap's type queued since the last call. */
  static int sounds() {
    Queue q = (Queue) get(mc.soundThread, "queue");
    int n = 0;
    for (Object s; (s = q.dequeue()) != null; n++) {
      assertEquals(trap(10).typeIndex, get(s, "soundId"));
    }
    return n;
  }

  /** The sounds queued once the first one is in (a repeat comes a second later at the earliest). */
  static int firstSounds() throws InterruptedException {
    waitFor(() -> !((Queue) get(mc.soundThread, "queue")).isEmpty());
    return sounds();
  }

  static int soundsAfter(long ms) throws InterruptedException {
    Thread.sleep(ms);
    return sounds();
  }

  @Test
  public void alertsOnEnterRepeatsAndEndsOnLeave() throws Exception {
    fix(LAT - 0.006); // 0.55 miles
    assertEquals(0, soundsAfter(1200));
    fix(LAT - 0.002); // 0.28 miles: in range
    assertTrue(alerting());
    assertTrue(mc.pendingTraps.contains(new Integer(10)));
    assertEquals(1, firstSounds());
    fix(LAT + 0.001);
    assertTrue(soundsAfter(1500) >= 1); // repeated
    assertEquals(1, vibrations); // on the first alert only
    fix(LAT + 0.008); // 0.41 miles past it
    assertFalse(alerting());
    assertTrue(mc.pendingTraps.isEmpty());
    sounds(); // a repeat queued before the leave
    assertEquals(0, soundsAfter(1500));
  }

  @Test
  public void dynamicAreaAlertsOnlyAhead() throws Exception {
    Settings.dynamicAlertArea = true;
    fix(LAT - 0.001);
    fix(LAT - 0.002); // heading south, trap behind
    Thread.sleep(300);
    assertFalse(alerting());
    fix(LAT - 0.003);
    fix(LAT - 0.002); // heading north, trap ahead
    assertTrue(alerting());
  }

  @Test
  public void typeAudibleVibrateAndVisualFlags() throws Exception {
    Settings.trapAudible[2] = Settings.trapVibrate[2] = false;
    Settings.popupIcon = false;
    fix(LAT);
    assertTrue(mc.pendingTraps.contains(new Integer(10)));
    assertFalse(alerting());
    assertEquals(0, soundsAfter(1500));
    assertEquals(0, vibrations);
  }

  @Test
  public void redLightCameraOnlyBelowTheChosenSpeed() throws Exception {
    trap(10).typeIndex = 1;
    Settings.trapAudible[1] = true;
    Settings.speedLimitIndex = 0; // 35 mph
    fix(LAT); // 1.5 miles in a moment
    assertEquals(0, soundsAfter(1500));
    fix(LAT + 0.00001); // 1.1 m in 1.5 s
    assertTrue(soundsAfter(1500) >= 1);
  }

  @Test
  public void key9SilencesTheSound() throws Exception {
    mc.keyPressed(Canvas.KEY_NUM9);
    fix(LAT);
    assertTrue(alerting());
    assertEquals(0, soundsAfter(1500));
    mc.keyPressed(Canvas.KEY_NUM9);
    assertTrue(soundsAfter(1500) >= 1);
  }

  @Test
  public void noRepeatWhenRepeatIsOff() throws Exception {
    Settings.repeatAudible = false;
    fix(LAT);
    assertEquals(1, soundsAfter(2500));
  }

  @Test
  public void movingAwayStopsRepeats() throws Exception {
    Settings.alertMovingAway = false;
    fix(LAT + 0.001);
    assertEquals(1, firstSounds());
    fix(LAT + 0.002); // moving away, still in range
    fix(LAT + 0.003);
    assertEquals(0, soundsAfter(2000));
    assertTrue(alerting());
  }

  @Test
  public void alertSettingsAreSavedAndReloaded() throws Exception {
    Settings.repeatInterval = 10; // the screen offers 5, 10 and 15
    AlertSettingsScreen screen = new AlertSettingsScreen(mc);
    screen.show();
    Form form = shown(Form.class, "Alert Settings");
    ((TextField) form.get(0)).setString("0.5");
    ((ChoiceGroup) form.get(1)).setSelectedFlags(new boolean[] {true, false, true});
    ((ChoiceGroup) form.get(3)).setSelectedIndex(2, true); // 15 sec
    screen.commandAction(mc.okCommand, form);
    shown(MainCanvas.class, null);
    Settings.alertThreshold = 0;
    Settings.playSound = true;
    Settings.repeatInterval = 0;
    Settings.loadSettings();
    assertEquals(0.5, Settings.alertThreshold, 0);
    assertFalse(Settings.playSound);
    assertEquals(15, Settings.repeatInterval);
    Settings.alertThreshold = 0.3;
  }
}
