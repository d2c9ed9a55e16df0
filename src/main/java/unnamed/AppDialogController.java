/*
 * Implements the app's controller callbacks on the BlackBerry platform: device and network
 * queries, backlight and vibration control, audio routing, choosing a connection suffix string,
 * and opening the app's dialogs. Nearly every show method posts a Runnable with invokeLater, so
 * the dialog runs on the UI event thread, where doModal blocks that runnable until the user
 * answers. Settings dialogs keep their changes only when they return Dialog.OK. The login, signup
 * and location task classes store their wait dialog in waitDialog, and dismissDialog closes it.
 * The sound-theme flow keeps themeList and theme so that a cancel in a later step can return to an
 * earlier one, and a repeating timer task polls backlightOn.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.media.Control;

import net.rim.blackberry.api.browser.Browser;
import net.rim.blackberry.api.phone.Phone;
import net.rim.device.api.media.control.AudioPathControl;
import net.rim.device.api.servicebook.ServiceBook;
import net.rim.device.api.servicebook.ServiceRecord;
import net.rim.device.api.system.Alert;
import net.rim.device.api.system.Backlight;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.RadioInfo;
import net.rim.device.api.ui.UiApplication;
import net.rim.device.api.ui.component.Dialog;

public class AppDialogController implements ControllerCallbacks {
    /**
     * Set once the repeating backlight task is scheduled, so keepBacklightOn never schedules a
     * second one; nothing here resets it.
     */
    private boolean backlightTimerStarted;
    public ThemeList themeList;
    public Theme theme;
    /**
     * Cancellable wait dialog shown by the task classes while a request runs; it is null when none
     * is showing and is cleared by dismissDialog.
     */
    public Dialog waitDialog;
    /**
     * Read by the backlight timer task on every tick; setting it to false stops the task from
     * re-enabling the backlight without cancelling the task itself.
     */
    public boolean backlightOn;
    /**
     * Each entry begins ";WapGatewayAPN=<apn>;", which getConnectionSuffix matches by prefix. Some APNs
     * appear more than once, so for those only the earliest entry is ever returned.
     */
    private static final String[] WAP_GATEWAY_APNS = {
            ";WapGatewayAPN=proxy;WapGatewayIP=10.250.250.250",
            ";WapGatewayAPN=wap.voicestream.com;WapGatewayIP=216.155.165.50",
            ";WapGatewayAPN=blackberry.net;WapGatewayIP=66.209.11.61;WapGatewayPort=9203",
            ";WapGatewayAPN=blackberry.net;WapGatewayIP=208.200.67.150",
            ";WapGatewayAPN=;WapGatewayIP=216.198.139.70;WapGatewayPort=9203",
            ";WapGatewayAPN=wap.o2.co.uk;WapGatewayIP=193.113.200.195",
            ";WapGatewayAPN=wap.viaginterkorn.de;WapGatewayIP=195.182.114.52",
            ";WapGatewayAPN=wap.t-dl.de;WapGatewayIP=193.254.160.2",
            ";WapGatewayAPN=wap.movistar.es;WapGatewayIP=192.168.80.21",
            ";WapGatewayAPN=telstra.internet;WapGatewayIP=10.1.1.150",
            ";WapGatewayAPN=wap.tim.it;WapGatewayIP=213.26.205.1",
            ";WapGatewayAPN=airtelwap.es;WapGatewayIP=212.73.32.10;TunnelAuthPassword=wap125;TunnelAuthUsername=wap@wap",
            ";WapGatewayAPN=wap.vodafone.co.uk;WapGatewayIP=212.183.137.12",
            ";WapGatewayAPN=wapsfr;WapGatewayIP=195.115.25.129",
            ";WapGatewayAPN=mworld.be;WapGatewayIP=212.65.63.143",
            ";WapGatewayAPN=orangewap;WapGatewayIP=192.168.71.35",
            ";WapGatewayAPN=general.t-mobile.uk;WapGatewayIP=149.254.1.10",
            ";WapGatewayAPN=wap.vodafone.de;WapGatewayIP=139.7.29.1",
            ";WapGatewayAPN=A1.net;WapGatewayIP=194.48.124.71",
            ";WapGatewayAPN=wap.proximus.be;WapGatewayIP=10.253.7.3",
            ";WapGatewayAPN=internet.simobil.si;WapGatewayIP=80.95.224.17",
            ";WapGatewayAPN=gprs.swisscom.ch;WapGatewayIP=192.168.210.1",
            ";WapGatewayAPN=gprs0.vipnet.hr;WapGatewayIP=212.91.99.91",
            ";WapGatewayAPN=live.vodafone.com;WapGatewayIP=10.202.2.60",
            ";WapGatewayAPN=wap.vodafone.com.eg;WapGatewayIP=163.121.178.2",
            ";WapGatewayAPN=wap.vodafone.gr;WapGatewayIP=213.249.19.49",
            ";WapGatewayAPN=wap.vodafone.net;WapGatewayIP=10.9.8.7",
            ";WapGatewayAPN=live.vodafone.com;WapGatewayIP=10.24.59.100",
            ";WapGatewayAPN=wap.omnitel.it;WapGatewayIP=10.128.201.76",
            ";WapGatewayAPN=wap.vodafone.com.mt;WapGatewayIP=10.12.0.2",
            ";WapGatewayAPN=blackberry.vodafone.nl;WapGatewayIP=192.168.251.150;TunnelAuthPassword=vodafone;TunnelAuthUsername=vodafone",
            ";WapGatewayAPN=www.vodafone.net.nz;WapGatewayIP=172.30.38.3",
            ";WapGatewayAPN=wap.vodafone.pt;WapGatewayIP=172.16.19.50",
            ";WapGatewayAPN=internet.vodafone.net;WapGatewayIP=172.30.253.241",
            ";WapGatewayAPN=vlive;WapGatewayIP=196.6.128.12",
            ";WapGatewayAPN=vf.pt.lu;WapGatewayIP=194.154.192.98",
            ";WapGatewayAPN=internet;WapGatewayIP=10.11.10.11",
            ";WapGatewayAPN=live.vodafone.com;WapGatewayIP=193.230.161.231",
            ";WapGatewayAPN=live.gprs.is;WapGatewayIP=10.22.0.22",
            ";WapGatewayAPN=wap-gprs.mtel.bg;WapGatewayIP=213.226.6.65",
            ";WapGatewayAPN=vflive;WapGatewayIP=216.65.136.226",
            ";WapGatewayAPN=wap.gocbw.com;WapGatewayIP=216.68.79.199;TunnelAuthUsername=cbw",
            ";WapGatewayAPN=wap.sunrise.ch;WapGatewayIP=212.35.34.70",
            ";WapGatewayAPN=internet.com;WapGatewayIP=207.236.197.199;WapGatewayPort=9203",
            ";WapGatewayAPN=wap.dol.ie;WapGatewayIP=192.168.90.74;TunnelAuthPassword=gprs;TunnelAuthUsername=gprs"};

    /**
     * Clears backlightOn first so the next timer tick does nothing, then hands the backlight back
     * to the device's default timeout.
     */
    public void restoreBacklight() {
        backlightOn = false;
        Backlight.enable(true, Backlight.getTimeoutDefault());
    }

    /**
     * Sets the flag that the timer task checks. The task is scheduled only on the first call, to
     * run after 5000 and then every 5000, so later calls made after restoreBacklight just turn
     * re-enabling back on.
     */
    public void keepBacklightOn() {
        backlightOn = true;
        if (!backlightTimerStarted) {
            Settings.refreshTimer.schedule(new TimerTask() {
                public final void run() {
                    if (backlightOn) {
                        Backlight.enable(true, 255);
                    }
                }
            }, 5000, 5000);
            backlightTimerStarted = true;
        }
    }

    /**
     * Picks an entry of Settings.connectionSuffixes, or a full WAP gateway entry, by checking WLAN
     * first, then IPPP service records, then browser-config records matched by APN. Index 3 is the
     * fallback whenever none of these finds a match, and also after any exception.
     */
    public String getConnectionSuffix() {
        // WLAN transport is active and has coverage
        if ((RadioInfo.getActiveWAFs() & 4) != 0 && RadioInfo.getSignalLevel(4) != -256) {
            return Settings.connectionSuffixes[4];
        }
        try {
            ServiceBook sb = ServiceBook.getSB();
            // When IPPP records are present they alone decide the result; the browser-config path
            // below is tried only when there are none.
            ServiceRecord[] records = sb.findRecordsByCid("IPPP");
            if ((records == null) || (records.length == 0)) {
                records = sb.findRecordsByCid(Browser.CID_BROWSERCONFIG);
                if ((records == null) || (records.length == 0)) {
                    return Settings.connectionSuffixes[3];
                }
                // Only valid, enabled browser records are followed to their transport records. The
                // first APN that has a table entry wins, searching in record order and then in
                // table order.
                for (int i = 0, k = records.length; i < k; i++) {
                    ServiceRecord swr = records[i];
                    if ((swr.isValid()) && (!swr.isDisabled())) {
                        long swr_uid = Browser.getTransportUid(swr);
                        ServiceRecord[] apnsds = sb.findRecordsByUid(swr_uid);
                        for (int j = 0, l = apnsds.length; j < l; j++) {
                            // The trailing ";" makes the match exact: APN "internet" gives
                            // ";WapGatewayAPN=internet;", which matches the "internet" entry but
                            // not "internet.com" or "internet.simobil.si".
                            String apn = ";WapGatewayAPN=" + apnsds[j].getAPN() + ";";
                            for (int h = 0; h < WAP_GATEWAY_APNS.length; h++) {
                                if (WAP_GATEWAY_APNS[h].startsWith(apn)) {
                                    return WAP_GATEWAY_APNS[h];
                                }
                            }
                        }
                    }
                }
                return Settings.connectionSuffixes[3];
            }
            // A record with encryption mode 2 only marks encrypted and lets the loop continue,
            // while a name match returns index 2 at once. So a matching name anywhere beats an
            // encrypted record found earlier.
            boolean encrypted = false;
            for (int i = 0, k = records.length; i < k; i++) {
                ServiceRecord record = records[i];
                if ((record.isValid()) && (!record.isDisabled())) {
                    String name = record.getName();
                    // Because of the else, a record with encryption mode 2 is never checked by
                    // name.
                    if (record.getEncryptionMode() == 2) {
                        encrypted = true;
                    } else if ((name != null) && ((name.startsWith("IPPP for BIBS")) || (name.startsWith("IPPP for BIS-B")) || (name.startsWith("Internet ICS")))) {
                        return Settings.connectionSuffixes[2];
                    }
                }
            }
            // Reached only when no valid, enabled IPPP record had a matching name.
            if (encrypted) {
                return Settings.connectionSuffixes[1];
            }
            return Settings.connectionSuffixes[3];
        } catch (Exception e) {
            // The exception is logged with false, and the method falls through to the fallback
            // suffix below instead of throwing.
            ErrorLog2.logException(e, false, "Error auto-detecting Blackberry extension string");
        }
        return Settings.connectionSuffixes[3];
    }

    public void vibrate(int duration) {
        Alert.startVibrate(duration);
    }

    /**
     * Tries route on each AudioPathControl in order and stops at the first one that throws.
     * Returns true only if at least one such control exists and none failed; an empty array, or
     * one with no AudioPathControl, returns false.
     */
    public boolean setAudioPath(Control[] controls, int route) {
        boolean didSucceed = false;

        for (int control = 0; control < controls.length; control++) {
            if (controls[control] instanceof AudioPathControl) {
                AudioPathControl apc = (AudioPathControl) controls[control];
                try {
                    apc.setAudioPath(route);
                    didSucceed = true;
                } catch (Exception e) {
                    ErrorLog2.logException(e, false, "Error setting audio path");
                    didSucceed = false;
                    // After a failure the remaining controls are not tried, so earlier ones may
                    // already have been switched to route.
                    break;
                }
            }
        }

        return didSucceed;
    }

    public String getDeviceId() {
        // Formats the device id as a lowercase hex string, so 255 gives "ff". A negative id keeps
        // a leading minus sign, because Integer.toString does not treat the value as unsigned.
        String tDeviceID = Integer.toString(DeviceInfo.getDeviceId(), 16);

        return (tDeviceID == null) ? "" : tDeviceID.trim();
    }

    public String getUserAgent() {
        String platformVersion = DeviceInfo.getPlatformVersion();
        String deviceName = DeviceInfo.getDeviceName();
        if (platformVersion == null) {
            platformVersion = "?";
        }
        if (deviceName == null) {
            deviceName = "?";
        }

        // For example, device name "X1" and platform "2.1" give "BlackberryX1/2.1"; a null part is
        // written as "?".
        return new StringBuffer("Blackberry").append(deviceName).append("/").append(platformVersion).toString();
    }

    public String getDeviceName() {
        String deviceName;
        return ((deviceName = DeviceInfo.getDeviceName()) == null) ? "" : deviceName.trim();
    }

    public String getNetworkName() {
        String networkName = RadioInfo.getCurrentNetworkName();

        return (networkName == null) ? "" : networkName.trim();
    }

    public String getPhoneNumber() {
        String phoneNumber;
        // A null number and the text "unknown" in any letter case both yield "", so callers see a
        // single form for "no number".
        return (((phoneNumber = Phone.getDevicePhoneNumber(false)) == null) || (phoneNumber.equalsIgnoreCase("unknown"))) ? "" : phoneNumber.trim();
    }

    public void showWelcome() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                new WelcomeDialog().show();
            }
        });
    }

    public void showLogin(String error) {
        // LoginTask builds the login form and wait dialog on the event thread; error is shown on
        // the form, for example "Login cancelled." after a cancel.
        UiApplication.getUiApplication().invokeLater(new LoginTask(this, error));
    }

    public void openBrowser(String url) {
        Browser.getDefaultSession().displayPage(url);
    }

    public void showSignup(String error) {
        UiApplication.getUiApplication().invokeLater(new SignupTask(this, error));
    }

    public void showSignupConfirm() {
        UiApplication.getUiApplication().invokeLater(new SignupConfirmTask(this));
    }

    public void closeWaitDialog() {
        // Posted rather than called directly, so dismissDialog, which closes a UI dialog and
        // clears waitDialog, runs on the event thread whatever thread calls closeWaitDialog.
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                dismissDialog();
            }
        });
    }

    /**
     * Expects to run on the event thread: the task classes call it from their run, and
     * closeWaitDialog posts it there.
     */
    public void dismissDialog() {
        if (waitDialog != null) {
            // The listener is removed before close because it treats any close as a user cancel:
            // it would set requestCancelled to true and reopen the login, signup or search form.
            waitDialog.setDialogClosedListener(null);
            waitDialog.close();
            waitDialog = null;
        }
    }

    public void showUpdate(final String version, final String date) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                // Any answer except CANCEL opens the update page in the default browser.
                if (new UpdateDialog(version, date).doModal() != Dialog.CANCEL) {
                    Browser.getDefaultSession().displayPage("http://updates.example/m/update.php");
                }
            }
        });
    }

    public void showAbout() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                new AboutDialog().doModal();
            }
        });
    }

    public void showTrapInfo(final TrapPoint trapPoint) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                // A return of 1 asks to delete the trap. With stored credentials, a delete request
                // for trapPoint.id is queued; otherwise the welcome dialog opens instead.
                if (new TrapInfoDialog(trapPoint).doModal() == 1) {
                    if (Settings.hasCredentials) {
                        MainCanvas.instance.requestQueue.enqueue(MainCanvas.instance.deleteTrapRequest(trapPoint.id));
                        return;
                    }
                    showWelcome();
                }
            }
        });
    }

    public void showSettings() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                new SettingsDialog().doModal();
            }
        });
    }

    public void showGpsSetup() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                GpsSetupDialog gpsSetupDialog;
                // The settings dialogs below follow the same pattern: changes are applied only
                // when doModal returns OK, and any other answer discards them.
                if ((gpsSetupDialog = new GpsSetupDialog()).doModal() == Dialog.OK) {
                    gpsSetupDialog.saveSettings();
                }
            }
        });
    }

    public void showTrapSettings() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                TrapSettingsDialog trapSettingsDialog;
                if ((trapSettingsDialog = new TrapSettingsDialog()).doModal() == Dialog.OK) {
                    trapSettingsDialog.applySettings();
                }
            }
        });
    }

    public void showAlertSettings() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                AlertSettingsDialog alertSettingsDialog;
                if ((alertSettingsDialog = new AlertSettingsDialog()).doModal() == Dialog.OK) {
                    alertSettingsDialog.applySettings();
                }
            }
        });
    }

    public void showMapType() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                MapTypeDialog mapTypeDialog;
                if ((mapTypeDialog = new MapTypeDialog()).doModal() == Dialog.OK) {
                    mapTypeDialog.save();
                }
            }
        });
    }

    public void showTrapFilter() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                new TrapFilterDialog().doModal();
            }
        });
    }

    public void showTrapTypeFilter(final int trapType) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                TrapTypeFilterDialog trapFilterDialog;
                if ((trapFilterDialog = new TrapTypeFilterDialog(trapType)).doModal() == Dialog.OK) {
                    trapFilterDialog.saveChoices();
                }
            }
        });
    }

    public void showAdvancedSettings() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                AdvancedSettingsDialog advancedSettingsDialog;
                if ((advancedSettingsDialog = new AdvancedSettingsDialog()).doModal() == Dialog.OK) {
                    advancedSettingsDialog.save();
                }
            }
        });
    }

    /**
     * The theme list is kept so a cancelled preview can reopen this list.
     */
    public void showSoundThemes(final ThemeList themeList) {
        this.themeList = themeList;
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                new SoundThemeDialog(themeList).doModal();
            }
        });
    }

    /**
     * Reopens the theme info for the theme remembered by the last showThemeInfo.
     */
    public void reopenThemeInfo() {
        // Uses the field, so it reopens whichever theme showThemeInfo stored last; that is null if
        // showThemeInfo was never called.
        showThemeInfo(theme);
    }

    /**
     * theme is stored before the dialog runs, so reopenThemeInfo and showThemePreview act on
     * this theme.
     */
    public void showThemeInfo(final Theme theme) {
        this.theme = theme;
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                int code;
                // Cancel returns to the list stored by the last showSoundThemes call; if that was
                // never called, themeList is null.
                if ((code = new ThemeInfoDialog(theme).doModal()) == Dialog.CANCEL) {
                    showSoundThemes(themeList);
                } else {
                    // loadTheme runs before loadedCount is read. If fewer sounds than
                    // TrapPoint.typeCount are loaded, they are downloaded first, with code == 1
                    // passed as the preview flag so the user's preview choice carries through the
                    // download.
                    SoundThemeManager.loadTheme(theme);
                    if ((theme != null) && (SoundThemeManager.loadedCount < TrapPoint.typeCount)) {
                        downloadThemeSounds(theme, "Sound Theme", "Downloading theme sounds...", code == 1, true);
                    } else if (code == 1) {
                        showThemePreview();
                    } else {
                        SoundThemeManager.activateTheme(theme);
                    }
                }
            }
        });
    }


    public void showThemePreview() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                // Reads the theme field when the dialog closes, so it acts on the theme stored by
                // the last showThemeInfo. Any answer other than OK goes back to that theme's info
                // dialog.
                if (new ThemePreviewDialog().doModal() != Dialog.OK) {
                    reopenThemeInfo();
                } else {
                    SoundThemeManager.activateTheme(theme);
                }
            }
        });
    }

    public void downloadThemeSounds(final Theme theme, final String title, final String message, final boolean preview, final boolean reopenOnCancel) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public final void run() {
                ProgressDialog2 progressDialog = new ProgressDialog2(title, message, preview, reopenOnCancel);
                // The callback is set before doModal so the theme's progress reaches the open
                // dialog, and teardown runs only after the dialog has closed.
                theme.setCallback(progressDialog);
                progressDialog.doModal();
                theme.teardown();
            }
        });
    }

    public void showLocationSearch(String error) {
        // As with the other task-based methods, the form and wait dialog are built inside the task
        // on the event thread.
        UiApplication.getUiApplication().invokeLater(new LocationSearchTask(this, error));
    }
}
