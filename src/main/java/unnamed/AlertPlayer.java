package unnamed;

import com.dranobex.Dranobex;

import java.util.Vector;

import javax.microedition.lcdui.Display;

/**
 * Alerts the driver to traps in the alert area (GpsMarker.refreshVisible): the large icon, the
 * trap type's sound and vibration, repeated every Settings.repeatInterval seconds while the trap
 * stays, per the alert settings. Sounds are queued from this thread, not the callers'.
 */
public final class AlertPlayer extends Thread implements PlaceListener {
  private final Vector alerts = new Vector();
  private boolean stopped;

  /** One alerting trap: when its sound last played (0 = not yet), its last distance. */
  private static final class Entry {
    final TrapPoint trap;
    long played;
    double distance = -1e9;
    boolean movingAway;

    Entry(TrapPoint trap) {
      this.trap = trap;
    }
  }

  public final void run() {
    while (!stopped) {
      synchronized (this) {
        if (!Settings.gpsOn && alerts.size() > 0) {
          // GPS switched off: clear every alert, so traps alert again when it comes back.
          for (int i = alerts.size() - 1; i >= 0; i--) {
            placeRemoved(((Entry) alerts.elementAt(i)).trap);
          }
          MainCanvas.instance.pendingTraps.removeAllElements();
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < alerts.size(); i++) {
          Entry a = (Entry) alerts.elementAt(i);
          if (a.played == 0 || Settings.repeatAudible && !a.movingAway
              && now - a.played >= Settings.repeatInterval * 1000L) {
            if (play(a.trap, a.played == 0)) {
              a.played = now;
            }
          }
        }
        try {
          wait(1000);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Sound per type (Audible) and, on the first alert, vibration (Vibrate). False while a type 1
   * trap is passed above its speed limit: it alerts once the driver slows down.
   */
  private boolean play(TrapPoint trap, boolean first) {
    int type = trap.typeIndex;
    if (type == 1 && !belowSpeedLimit()) {
      return false;
    }
    if (Settings.playSound && Settings.trapAudible[type]) {
      MainCanvas.instance.soundThread.post(new SoundPlayer(type, false));
    }
    if (first && Settings.vibrateEnabled && Settings.trapVibrate[type]) {
      if (Settings.isBlackBerry) {
        Settings.platformHandler.vibrate(1000);
      } else {
        Display.getDisplay(Dranobex.instance).vibrate(1000);
      }
    }
    return true;
  }

  /** The "When below" speed of the trap filter: 35/50/65 mph or 50/70/90 km/h. */
  private static boolean belowSpeedLimit() {
    GpsMarker m = MainCanvas.instance.gpsTracker.getLastPosition();
    if (m == null) {
      return true;
    }
    double limit = Settings.metricUnits ? new int[] {50, 70, 90}[Settings.speedLimitIndex]
        : new int[] {35, 50, 65}[Settings.speedLimitIndex] * 1.609344;
    return m.getSpeed() < limit;
  }

  public final synchronized void setTraps(TrapPoint[] traps) {
    for (int i = alerts.size() - 1; i >= 0; i--) {
      TrapPoint trap = ((Entry) alerts.elementAt(i)).trap;
      if (MiscUtils.indexOf(traps, trap) < 0) {
        alerts.removeElementAt(i);
      }
    }
    // GpsMarker reports no leave for a trap that is gone from the list.
    Vector ids = MainCanvas.instance.pendingTraps;
    for (int i = ids.size() - 1; i >= 0; i--) {
      boolean found = false;
      for (int j = 0; j < traps.length && !found; j++) {
        found = traps[j] != null && ids.elementAt(i).equals(new Integer(traps[j].id));
      }
      if (!found) {
        ids.removeElementAt(i);
      }
    }
  }

  public final synchronized void placeAdded(TrapPoint trap) {
    alerts.addElement(new Entry(trap));
    if (Settings.popupIcon) {
      MainCanvas.instance.enableSound(trap);
      repaint();
    }
    notify();
  }

  public final synchronized void placeUpdated(TrapPoint trap, double distance) {
    Entry a = find(trap);
    if (a == null) {
      return;
    }
    if (!Settings.alertMovingAway && a.distance > -1e9 && distance > a.distance) {
      a.movingAway = true;
    }
    a.distance = distance;
  }

  public final synchronized void placeRemoved(TrapPoint trap) {
    Entry a = find(trap);
    if (a != null) {
      alerts.removeElement(a);
    }
    MainCanvas.instance.denyTrap(trap);
    repaint();
  }

  public final synchronized void shutdown() {
    stopped = true;
    notify();
  }

  private Entry find(TrapPoint trap) {
    for (int i = 0; i < alerts.size(); i++) {
      Entry a = (Entry) alerts.elementAt(i);
      if (a.trap.equals(trap)) {
        return a;
      }
    }
    return null;
  }

  /** The icon changed size: the map redraws its markers only where marked dirty. */
  private static void repaint() {
    MainCanvas.instance.mapView.markDirty();
    MainCanvas.instance.repaintAlerts(true);
  }
}
