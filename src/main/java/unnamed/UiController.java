/*
 * Carries out UI requests on a BlackBerry device: input dialog flows for signup, login and
 * location search, sound theme choice and settings screens, along with backlight control, device
 * identity strings, connection suffix detection, audio routing and vibration. The signup, login
 * and search flows share one pattern: close any open wait dialog, run the input dialog, clear
 * Settings.requestCancelled, show a cancellable wait dialog held in waitDialog, and queue a
 * request on MainCanvas.instance.requestQueue. Cancelling that wait dialog sets requestCancelled
 * and reopens the signup, login or search dialog with a message, while dismissDialog and
 * closeWaitDialog close it without that effect. The theme flow keeps state between calls:
 * showSoundThemes stores the list and showThemeInfo stores the theme, which the preview and reopen
 * steps later read.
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
import net.rim.device.api.system.Bitmap;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.RadioInfo;
import net.rim.device.api.system.WLANInfo;
import net.rim.device.api.ui.UiApplication;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.component.DialogClosedListener;

/**
 * Implements the UiCallbacks callbacks. Each dialog flow is posted with invokeLater, so callers
 * on any thread never open a modal dialog themselves; it opens on the event thread.
 */
public class UiController implements UiCallbacks {
    
    public void restoreBacklight() {
        // The timer from keepBacklightOn() keeps running after this; clearing the flag only makes its ticks
        // do nothing.
        backlightOn = false;
        // Hands the backlight back to the device's default timeout, so it can go dark normally
        // again.
        Backlight.enable(true, Backlight.getTimeoutDefault());
    }

    /**
     * Sets the flag on every call but schedules the repeating task only on the first call, so one
     * task serves every later keep/restore cycle.
     */
    public void keepBacklightOn() {
        backlightOn = true;
        if (backlightTimerStarted) {
            return;
        }
        // Periodically re-enables the backlight while backlightOn is set
        Settings.refreshTimer.schedule(new TimerTask() {
            public void run() {
                if (backlightOn) {
                    // Runs first after 5000 ms and then every 5000 ms, passing 255 as the timeout
                    // each time, so the light is re-lit long before that timeout can run out.
                    Backlight.enable(true, 255);
                }
            };
        }, 5000, 5000);
        backlightTimerStarted = true;
    }
    
    /**
     * Asks for the confirmation code, and on any result but Cancel shows a wait dialog and queues
     * a login request built from the trimmed code. Cancelling the wait dialog leads to the signup
     * form, not back to this code dialog.
     */
    public void showSignupConfirm() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                // Clears any earlier wait dialog first, so the new one assigned below does not
                // leave the old one open and unreachable.
                dismissDialog();
                ConfirmSignupDialog confirm = new ConfirmSignupDialog();
                if (confirm.doModal() == Dialog.CANCEL) {
                    return;
                }
                // requestCancelled stays false while the request is pending; the cancel listener sets it
                // back to true.
                Settings.requestCancelled = false;
                waitDialog = new Dialog("Confirming account, please wait...",
                        new String[] {"Cancel"}, new int[] {Dialog.CANCEL}, Dialog.CANCEL,
                        Bitmap.getPredefinedBitmap(3), 33554432L);
                waitDialog.setDialogClosedListener(new DialogClosedListener() {
                    public void dialogClosed(Dialog dialog, int choice) {
                        Settings.requestCancelled = true;
                        showSignup("Signup cancelled.");
                    }
                });                
                waitDialog.show();
                // Queued after show(); the wait dialog stays open until dismissDialog or
                // closeWaitDialog closes it, or the user cancels it.
                MainCanvas.instance.requestQueue.enqueue(
                        MainCanvas.buildLoginRequest(confirm.getCode().trim()));
            }
        });
    }

    /**
     * The listener is removed before close() so that closing it here does not mark the request
     * cancelled and reopen an input dialog as a user cancel would. Does nothing when waitDialog is
     * null, so repeated calls are harmless.
     */
    public void dismissDialog() {
        if (waitDialog != null) {
            waitDialog.setDialogClosedListener(null);
            waitDialog.close();
            waitDialog = null;
        }
    }

    /**
     * Shows the signup form again and again until validate() returns null, putting each returned
     * message into the next form. The given error appears only in the first form, and Cancel on
     * any pass ends the flow with nothing queued.
     */
    public void showSignup(final String error) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                dismissDialog();
                SignupDialog signup;
                String message = error;
                do {
                    signup = new SignupDialog(message);
                    if (signup.doModal() == Dialog.CANCEL) {
                        return;
                    }
                    message = signup.validate();
                } while (message != null);
                Settings.requestCancelled = false;
                waitDialog = new Dialog("Signing up, please wait...",
                        new String[] {"Cancel"}, new int[] {Dialog.CANCEL}, Dialog.CANCEL,
                        Bitmap.getPredefinedBitmap(3), 33554432L);
                waitDialog.setDialogClosedListener(new DialogClosedListener() {
                    public void dialogClosed(Dialog dialog, int choice) {
                        Settings.requestCancelled = true;
                        showSignup("Signup cancelled.");
                    }
                });
                waitDialog.show();
                // Reached only after a form has passed validation, so an invalid form never
                // produces a request.
                MainCanvas.instance.requestQueue.enqueue(SignupDialog.buildRequest());
            }
        });
    }

    /**
     * The wait dialog currently open, or null. Each flow sets it after calling dismissDialog, and
     * dismissDialog resets it to null.
     */
    public Dialog waitDialog;

    /**
     * Unlike the signup flows, this flow stores and saves the entered username and password before
     * the request is queued.
     */
    public void showLogin(final String error) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                dismissDialog();
                LoginDialog login = new LoginDialog(error);
                if (login.doModal() == Dialog.CANCEL) {
                    return;
                }
                Settings.requestCancelled = false;
                waitDialog = new Dialog("Logging in, please wait...",
                        new String[] {"Cancel"}, new int[] {Dialog.CANCEL}, Dialog.CANCEL, Bitmap.getPredefinedBitmap(3),
                        33554432L);
                waitDialog.setDialogClosedListener(new DialogClosedListener() {
                    public void dialogClosed(Dialog dialog, int choice) {
                        Settings.requestCancelled = true;
                        showLogin("Login cancelled.");
                    }
                });
                waitDialog.show();
                // hasCredentials is cleared before the new login is sent, so the new username and
                // password do not count as credentials yet.
                Settings.hasCredentials = false;
                Settings.userName = login.getUsername();
                Settings.userPassword = login.getPassword();
                // The last location and the settings are saved at once, so the new username and
                // password are kept even if the request is later cancelled.
                MainCanvas.instance.saveLastLocation();
                Settings.saveSettings();
                // Passes null where showSignupConfirm passes the entered confirmation code.
                MainCanvas.instance.requestQueue.enqueue(
                        MainCanvas.buildLoginRequest(null));
            }
        });
    }

    /**
     * Unlike the dialog flows, this is not posted with invokeLater; it runs on the caller's
     * thread.
     */
    public void openBrowser(String url) {
        Browser.getDefaultSession().displayPage(url);
    }

    public void showLocationSearch(final String error) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                dismissDialog();
                GeocodeDialog geocodeDialog = new GeocodeDialog(error);
                if (geocodeDialog.doModal() == Dialog.CANCEL) {
                    return;
                }
                Settings.requestCancelled = false;
                waitDialog = new Dialog("Searching location...",
                        new String[] {"Cancel"}, new int[] {Dialog.CANCEL}, Dialog.CANCEL, Bitmap.getPredefinedBitmap(3),
                        33554432L);
                waitDialog.setDialogClosedListener(new DialogClosedListener() {
                    public void dialogClosed(Dialog dialog, int choice) {
                        Settings.requestCancelled = true;
                        // Cancelling a search leads back to the search dialog with a "Search
                        // cancelled." message.
                        showLocationSearch("Search cancelled.");
                    }
                });
                waitDialog.show();

                // Turns the text entered in the search dialog into a geocode request. An error
                // passed in is shown by the search dialog the next time it opens.
                MainCanvas.instance.requestQueue.enqueue(MainCanvas.geocodeRequest(
                        geocodeDialog.getLocation()));
            }
        });
    }

    public void showSoundThemes(final ThemeList themeList) {
        // Kept so that showThemeInfo can return to this list when the theme choice is cancelled.
        this.themeList = themeList;
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                SoundThemeDialog dialog = new SoundThemeDialog(themeList);
                // The dialog's result is not used here.
                dialog.doModal();
            }
        });
    }
    
    /**
     * The theme last passed to showThemeInfo; showThemePreview activates it and reopenThemeInfo
     * shows it again.
     */
    public Theme theme;
    public ThemeList themeList;
    /**
     * Set by keepBacklightOn, cleared by restoreBacklight, and read by the timer task on each
     * tick.
     */
    public boolean backlightOn;
    /**
     * Keeps keepBacklightOn from scheduling a second repeating task.
     */
    private boolean backlightTimerStarted;
    
    public void showThemeInfo(final Theme theme) {
        // Stored on the caller's thread before the dialog is posted, so reopenThemeInfo and
        // showThemePreview see this theme even while the dialog is still queued.
        this.theme = theme;
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {                
                ThemeInfoDialog choice = new ThemeInfoDialog(theme);
                // Three outcomes are handled: Cancel returns to the list, 1 asks for a preview,
                // and any other value activates the theme.
                int result = choice.doModal();
                // Cancel goes back to the theme list last passed to showSoundThemes.
                if (result == Dialog.CANCEL) {
                    showSoundThemes(themeList);
                    return;
                }
                // Runs before the count check, so loadedCount is read after this theme's sounds
                // have been loaded.
                SoundThemeManager.loadTheme(theme);
                // Sounds are downloaded only when a theme is given and fewer of its sounds are
                // loaded than TrapPoint.typeCount. Choice 1 is passed to the progress dialog as its
                // "preview" flag.
                if (theme != null && SoundThemeManager.loadedCount < TrapPoint.typeCount) {
                    downloadThemeSounds(theme, "Sound Theme",
                                "Downloading theme sounds...", result == 1, true);
                } else {
                    if (result == 1) {
                        // Here nothing has to be downloaded. For example, with every sound already
                        // loaded, choice 1 opens the preview and choice 0 activates the theme at
                        // once.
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
            public void run() {
                // Works on the theme field rather than a parameter, so it acts on whichever theme
                // showThemeInfo stored last.
                ThemePreviewDialog confirm = new ThemePreviewDialog();
                int result = confirm.doModal();
                // OK activates the theme; any other choice reopens the theme choice for the
                // same theme.
                if (result == Dialog.OK) {
                    SoundThemeManager.activateTheme(theme);
                } else {
                    reopenThemeInfo();
                }
            }
        });
    }

    // Known carrier WAP gateway settings, matched by APN prefix
    private static final String[] wapGatewayEntries = {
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
            ";WapGatewayAPN=wap.dol.ie;WapGatewayIP=192.168.90.74;TunnelAuthPassword=gprs;TunnelAuthUsername=gprs",
    };

    /**
     * A null device name or platform version is replaced by "?". For example, device name 9000
     * with no platform version gives "Blackberry9000/?".
     */
    public String getUserAgent() {
        String platformVersion = DeviceInfo.getPlatformVersion();
        String deviceName = DeviceInfo.getDeviceName();
        if (platformVersion == null) {
            platformVersion = "?";
        }
        if (deviceName == null) {
            deviceName = "?";
        }
        return new StringBuffer("Blackberry")
                .append(deviceName).append("/").append(platformVersion).toString();
    }

    /**
     * Returns an empty string when the number is null or is the text "unknown" in any letter case;
     * otherwise returns the number trimmed.
     */
    public String getPhoneNumber() {
        String phoneNumber = Phone.getDevicePhoneNumber(false);
        return phoneNumber == null || phoneNumber.equalsIgnoreCase("unknown")
                ? "" : phoneNumber.trim();
    }

    public String getDeviceName() {
        String model = DeviceInfo.getDeviceName();
        return model == null ? "" : model.trim();
    }

    public String getDeviceId() {
        // The int id is written in base 16. For example, 255 becomes "ff", and a negative id keeps
        // its minus sign, so -1 gives "-1".
        String imei = Integer.toString(DeviceInfo.getDeviceId(), 16);
        return imei == null ? "" : imei.trim();
    }

    /**
     * Returns an empty string when no network name is reported, otherwise the trimmed name.
     */
    public String getNetworkName() {
        String carrier = RadioInfo.getCurrentNetworkName();
        return carrier == null ? "" : carrier.trim();
    }

    /**
     * Picks a connection suffix by checking in order: the WLAN state, then IPPP service records,
     * then the transports of the browser configuration records. Index 3 of
     * Settings.connectionSuffixes is returned when nothing matches and after any exception.
     */
    public String getConnectionSuffix() {
        // When the WLAN state equals 4620, suffix 4 is returned without looking at any service
        // records.
        if (WLANInfo.getWLANState() == 4620) {
            return Settings.connectionSuffixes[4];
        }
        try {
            ServiceBook serviceBook = ServiceBook.getSB();
            // Once any IPPP record exists, the result comes from this block alone and browser
            // configuration records are never checked.
            ServiceRecord[] serviceRecords = serviceBook.findRecordsByCid("IPPP");
            if (serviceRecords != null && serviceRecords.length != 0) {
                boolean isTdsProxy = false;
                for (int n = 0; n < serviceRecords.length; ++n) {
                    ServiceRecord serviceRecord = serviceRecords[n];
                    if (serviceRecord.isValid() && !serviceRecord.isDisabled()) {
                        String serviceName = serviceRecord.getName();
                        // Encryption mode 2 only marks a candidate and the loop goes on, so a
                        // record named for BIBS, BIS-B or ICS found later in the array still wins
                        // with suffix 2.
                        if (serviceRecord.getEncryptionMode() == 2) {
                            isTdsProxy = true;
                        } else if (serviceName != null && (serviceName.startsWith("IPPP for BIBS")
                                || serviceName.startsWith("IPPP for BIS-B") || serviceName.startsWith("Internet ICS"))) {
                            return Settings.connectionSuffixes[2];
                        }
                    }
                }
                // For example, a mode-2 record plus a mode-0 record with an unmatched name gives
                // suffix 1, while records that are all invalid or disabled give suffix 3.
                return isTdsProxy ? Settings.connectionSuffixes[1] : Settings.connectionSuffixes[3];
            }
            serviceRecords = serviceBook.findRecordsByCid(Browser.CID_BROWSERCONFIG);
            if (serviceRecords == null || serviceRecords.length == 0) {
                return Settings.connectionSuffixes[3];
            }
            for (int n = 0, len = serviceRecords.length; n < len; ++n) {
                ServiceRecord browserConfig = serviceRecords[n];
                if (browserConfig.isValid()) {
                    if (browserConfig.isDisabled()) {
                        continue;
                    }
                    ServiceRecord[] transportRecords = serviceBook.findRecordsByUid(Browser.getTransportUid(browserConfig));
                    for (int t = 0; t < transportRecords.length; ++t) {
                        // The trailing semicolon makes the prefix test an exact APN match: APN
                        // wap.vodafone.de matches only that entry, and an empty APN matches the
                        // entry whose APN is empty. Where an APN appears twice, as
                        // live.vodafone.com does, the first entry wins.
                        String apn = ";WapGatewayAPN=" + transportRecords[t].getAPN() + ";";
                        for (int m = 0; m < wapGatewayEntries.length; ++m) {
                            if (wapGatewayEntries[m].startsWith(apn)) {
                                // Returns the whole gateway entry string, unlike the other
                                // branches, which return an element of
                                // Settings.connectionSuffixes.
                                return wapGatewayEntries[m];
                            }
                        }
                    }
                }
            }
        } catch (Exception exception) {
            ErrorLog2.logException(exception, false,
                    "Error auto-detecting Blackberry extension string");
        }
        // Reached when browser records exist but none yields a matching APN, or after an exception
        // has been logged.
        return Settings.connectionSuffixes[3];
    }

    public void showAbout() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                AboutDialog about = new AboutDialog();
                about.doModal();
            }
        });
    }

    /**
     * Version and date are only shown in the dialog; the page opened is the same fixed address for
     * every update.
     */
    public void showUpdate(final String version, final String date) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                UpdateDialog upgrade = new UpdateDialog(version, date);
                if (upgrade.doModal() == Dialog.CANCEL) {
                    return;
                }
                Browser.getDefaultSession().displayPage(
                        "http://app.example/m/update.php");
            }
        });
    }

    public void showTrapTypeFilter(final int trapType) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                TrapTypeFilterDialog options = new TrapTypeFilterDialog(trapType);
                // Options are applied only when the dialog returns OK; every other result leaves
                // them unchanged.
                if (options.doModal() != Dialog.OK) {
                    return;
                }
                options.saveChoices();
            }
        });
    }

    public void showTrapInfo(final TrapPoint trapPoint) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                TrapInfoDialog info = new TrapInfoDialog(trapPoint);
                // Choice 1 asks to delete the trap. Without credentials the user is sent to log in
                // and nothing is queued; with credentials, a delete request for trapPoint.id is
                // queued.
                if (info.doModal() == 1) {
                    if (!Settings.hasCredentials) {
                        MainCanvas.requireLogin();
                    } else {
                        MainCanvas.instance.requestQueue.enqueue(
                                MainCanvas.instance.deleteTrapRequest(trapPoint.id));
                    }
                }
            }
        });        
    }

    public void showTrapSettings() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                TrapSettingsDialog trapSettings = new TrapSettingsDialog();
                if (trapSettings.doModal() != Dialog.OK) {
                    return;
                }
                trapSettings.applySettings();
            }
        });
    }

    public void reopenThemeInfo() {
        // Reopens the theme choice for the theme kept by the last showThemeInfo call.
        showThemeInfo(theme);
    }

    public void showAlertSettings() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                AlertSettingsDialog alertSettings = new AlertSettingsDialog();
                if (alertSettings.doModal() != Dialog.OK) {
                    return;
                }
                alertSettings.applySettings();
            }
        });
    }

    public void showTrapFilter() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                TrapFilterDialog trapFilter = new TrapFilterDialog();
                if (trapFilter.doModal() == Dialog.CANCEL) {
                    return;
                }
            }
        });
    }

    public void showAdvancedSettings() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                AdvancedSettingsDialog advancedSettings = new AdvancedSettingsDialog();
                if (advancedSettings.doModal() != Dialog.OK) {
                    return;
                }
                advancedSettings.save();
            }
        });
    }

    /**
     * Posts dismissDialog to the event thread, so the wait dialog closes without its cancel
     * listener running, whatever thread calls this.
     */
    public void closeWaitDialog() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                dismissDialog();
            }
        });
    }

    public void showSettings() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                SettingsDialog info = new SettingsDialog();
                info.doModal();
            }
        });
    }

    public void showGpsSetup() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                GpsSetupDialog action = new GpsSetupDialog();
                if (action.doModal() != Dialog.OK) {
                    return;
                }
                action.saveSettings();
            }
        });
    }

    public void showMapSettings() {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                MapSettingsDialog mapOptions = new MapSettingsDialog();
                if (mapOptions.doModal() != Dialog.OK) {
                    return;
                }
                mapOptions.applySettings();
            }
        });
    }

    /**
     * preview and reopenOnCancel are passed straight to the progress dialog; showThemeInfo passes
     * true for reopenOnCancel and uses choice 1 as preview.
     */
    public void downloadThemeSounds(final Theme theme, final String heading, final String body,
            final boolean preview, final boolean reopenOnCancel) {
        UiApplication.getUiApplication().invokeLater(new Runnable() {
            public void run() {
                ProgressDialog progress = new ProgressDialog(heading,
                        body, preview, reopenOnCancel);
                // The listener is attached before the blocking doModal so that progress updates
                // reach the dialog. teardown() runs only after the dialog closes.
                theme.setCallback(progress);
                progress.doModal();
                theme.teardown();
            }
        });
    }

    /**
     * Applies route to each AudioPathControl in controls and returns true only when at least one
     * exists and none throws. It stops at the first failure, so controls already set keep the new
     * route. For example, [other control, working AudioPathControl] gives true, and an array with
     * no AudioPathControl gives false.
     */
    public boolean setAudioPath(Control[] controls, int route) {
        int ok = 0;
        for (int i = 0; i < controls.length; ++i) {
            if (controls[i] instanceof AudioPathControl) {
                AudioPathControl audio = (AudioPathControl) controls[i];
                try {
                    audio.setAudioPath(route);
                    ok++;
                } catch (Exception exc) {
                    ErrorLog2.logException(exc, false, "Error setting audio path");
                    return false;
                }
            }
        }
        return ok > 0;
    }

    public void vibrate(int milliseconds) {
        // Starts the device vibration on the caller's thread, with no invokeLater.
        Alert.startVibrate(milliseconds);
    }
}
