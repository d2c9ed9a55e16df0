/*
 * Serves as the MIDlet entry point. On the first startApp it initializes the error log, platform,
 * version, user agent, saved settings and sound theme in that order, then creates and shows the
 * main canvas. Later startApp calls only re-show a screen. destroyApp restores the backlight,
 * saves the last location and settings, shuts the canvas down and clears the static instance that
 * other code passes to Display.getDisplay.
 */
package com.dranobex;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ErrorLog2;
import unnamed.MainCanvas;
import unnamed.Settings;
import unnamed.SignupConfirmScreen;
import unnamed.SoundThemeManager;

/**
 * Main MIDlet class. Instantiates the main UI object (MainCanvas) and routes
 * lifecycle calls to it.
 */
public class Dranobex extends MIDlet {

    // The running MIDlet.
    public static Dranobex instance;
    private MainCanvas mainScreen;

    public Dranobex() {
        // Set in the constructor so the static reference exists before startApp runs.
        this.instance = this;
    }

    /**
     * An absent property yields def. A present one is trimmed, so a blank value comes back as an
     * empty string, not def.
     */
    private String readAppProperty(String key, String def) {
        String s = getAppProperty(key);
        if (s == null)
            return def;
        else
            return s.trim();
    }

    public void startApp() throws MIDletStateChangeException {
        // A null mainScreen means initialization has not yet succeeded. If an exception is thrown
        // before the canvas is created, the field stays null and the next startApp retries the
        // whole setup.
        if (mainScreen == null) {
            // Initialize application
            ErrorLog2.initialize();

            try {
                Settings.initPlatform();
                // Keeps the existing Settings.version when MIDlet-Version is absent. It is read
                // before buildUserAgent runs.
                Settings.version = readAppProperty("MIDlet-Version", Settings.version);
                Settings.buildUserAgent();

                Settings.loadSettings();
                SoundThemeManager.activateLoadedTheme();
                mainScreen = new MainCanvas();
                mainScreen.show();
            } catch (Exception ex) {
                ErrorLog2.logException(ex, true, "Exception while initializing application");
            }
        } else if (Settings.isBlackBerry && !Settings.hasCredentials && SignupConfirmScreen.instance != null) {
            SignupConfirmScreen.instance.show();
        } else {
            mainScreen.show();
        }
        // Runs on every start and resume, so the backlight hold is taken again after a pause.
        if (Settings.keepBacklightOn && Settings.platformHandler != null) {
            Settings.platformHandler.keepBacklightOn();
        }
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        if (Settings.platformHandler != null)
            Settings.platformHandler.restoreBacklight();
        // The last location is saved while the map view still exists, before it is disposed and
        // before saveSettings runs.
        if (mainScreen != null && mainScreen.mapView != null) {
            mainScreen.saveLastLocation();
            mainScreen.mapView.dispose();
        }
        Settings.saveSettings();
        if (mainScreen != null)
            mainScreen.shutdown();
        // Both references are cleared before notifyDestroyed tells the application manager the
        // MIDlet has ended.
        mainScreen = null;
        instance = null;
        notifyDestroyed();
    }

    public void pauseApp() {
        // Only acknowledges the pause; the backlight is not restored here, only in destroyApp.
        notifyPaused();
    }
}
