/*
 * Process-wide configuration kept in static fields. The static block sets defaults, and
 * initPlatform probes the runtime through class lookups and system properties, then derives the
 * user agent and device id. loadSettings and saveSettings move the values to and from a record
 * store. Each record is written through one shared byte buffer that flushRecord empties, so the
 * order of writes in saveSettings fixes the layout. loadSettings reads the same groups back, gated
 * on the format number stored first in record 1. initPlatform should run first, because loading
 * reads platformHandler and saving reads the entries vector that initPlatform creates.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Global settings held in static fields. loadSettings and saveSettings persist them as records 1
 * to 7 of the store "Dranobex".
 */
public final class Settings
{
    public static String version;
    /**
     * Format number read from record 1. The later sections of loadSettings compare against it to
     * skip or read fields, while saveSettings always writes 28.
     */
    private static int storedVersion;
    public static double homeLongitude;
    public static double homeLatitude;
    public static int mapZoom;
    public static int mapType;
    public static String userName;
    public static String userPassword;
    public static boolean hasCredentials;
    public static boolean gpsOn;
    public static volatile boolean followGps;
    public static volatile boolean serviceActive;
    public static int assistedGps;
    public static String locationSource;
    public static boolean headingUp;
    public static boolean hasLocationApi;
    public static boolean hasBluetooth;
    /**
     * Filled by detectPlatform. Index 0 is "Custom" whenever the commports property exists.
     */
    public static String[] commPorts;
    public static boolean hasMediaPlayer;
    public static boolean imeiGenerated;
    public static double displayRange;
    public static double alertThreshold;
    public static int maxResults;
    public static boolean showPatrols;
    public static boolean metricUnits;
    public static int repeatInterval;
    public static boolean popupIcon;
    public static boolean playSound;
    public static boolean vibrateEnabled;
    public static boolean repeatAudible;
    public static boolean dynamicAlertArea;
    public static boolean alertMovingAway;
    public static int volume;
    public static int audioOutput;
    public static int[] trapMinConfidence;
    public static boolean[] trapAudible;
    public static boolean[] trapVibrate;
    public static int speedLimitIndex;
    public static Timer refreshTimer;
    public static boolean keepBacklightOn;
    public static boolean showIntro;
    public static boolean requestCancelled;
    public static volatile boolean paused;
    public static final String[] connectionSuffixes;
    /**
     * System property names that findImei tries in this order; the first one yielding a valid
     * digit count wins.
     */
    private static final String[] imeiProperties;
    public static final String[] noGpsModels;
    public static final String[] carrierLockedModels;
    /**
     * loadSettings leaves this non-null, because a null from the handler is turned into "".
     */
    public static String connectionSuffix;
    /**
     * When true, connectionSuffix was entered by the user and is saved in record 5. When false it
     * is taken again from the handler on load.
     */
    public static boolean customSuffix;
    public static boolean isBlackBerry;
    public static boolean isNokia;
    public static boolean isNokiaS60v5;
    /**
     * Set only on BlackBerry, and only when AppDialogController can be instantiated. Otherwise it
     * stays null.
     */
    public static ControllerCallbacks platformHandler;
    /**
     * Strings persisted at the end of record 7. initPlatform creates the list empty, and
     * loadSettings replaces it when it reads record 7.
     */
    private static Vector entries;
    public static String userAgent;
    public static String platformInfo;
    /**
     * Device id taken from the BlackBerry handler, a system property or fifteen random digits, in
     * that order. Only a random one is persisted, in record 1, so it stays the same across starts.
     */
    public static String imei;

    static {
        Settings.version = "3.7.6";
        Settings.homeLongitude = -117.203178;
        Settings.homeLatitude = 33.019603;
        Settings.mapZoom = 12;
        Settings.mapType = 4;
        Settings.userName = "";
        Settings.userPassword = "";
        // Computed from the two empty defaults, so it starts false. loadSettings later overwrites
        // it with the stored flag instead of recomputing it.
        Settings.hasCredentials = (Settings.userName.length() > 0 && Settings.userPassword.length() > 0);
        Settings.gpsOn = true;
        Settings.followGps = true;
        Settings.serviceActive = true;
        Settings.assistedGps = 1;
        Settings.locationSource = "";
        Settings.headingUp = false;
        Settings.displayRange = 4.0;
        Settings.alertThreshold = 0.3;
        Settings.maxResults = 50;
        Settings.showPatrols = true;
        Settings.metricUnits = false;
        Settings.repeatInterval = 10;
        Settings.popupIcon = true;
        Settings.playSound = true;
        Settings.vibrateEnabled = true;
        Settings.repeatAudible = false;
        Settings.dynamicAlertArea = true;
        Settings.alertMovingAway = false;
        Settings.volume = 100;
        Settings.audioOutput = 1;
        // Seven entries in each of the three arrays; confidence and vibrate start at 0 and false.
        Settings.trapMinConfidence = new int[7];
        // trapMinConfidence, trapAudible and trapVibrate are parallel arrays indexed together.
        // saveSettings writes trapMinConfidence.length entries from all three, so they must keep the
        // same length.
        Settings.trapAudible = new boolean[] { true, true, true, false, true, true, true };
        Settings.trapVibrate = new boolean[7];
        Settings.speedLimitIndex = 1;
        Settings.keepBacklightOn = true;
        Settings.showIntro = true;
        Settings.requestCancelled = false;
        Settings.paused = false;
        connectionSuffixes = new String[] { "", ";deviceside=false", ";deviceside=false;ConnectionType=mds-public", ";deviceside=true", ";deviceside=true;interface=wifi", ";WapGatewayAPN=proxy;WapGatewayIP=10.250.250.250", "Custom" };
        imeiProperties = new String[] { "phone.imei", "com.nokia.IMEI", "com.nokia.mid.imei", "com.sonyericsson.imei", "com.sonyericsson.IMEI", "com.samsung.imei", "IMEI", "com.motorola.IMEI", "com.siemens.IMEI", "com.siemens.imei", "com.siemens.mp.imei", "device.imei", "com.imei" };
        noGpsModels = new String[] { "8100", "8120", "8520", "8300", "8320" };
        carrierLockedModels = new String[] { "8130", "8830" };
        Settings.connectionSuffix = "";
        Settings.customSuffix = false;
    }

    /**
     * Fills the capability flags and the user agent. On BlackBerry, model names starting with 95
     * or 96 set assistedGps to 0.
     */
    public static void initPlatform() {
        // detectPlatform sets isBlackBerry and platformHandler, which the following lines read.
        detectPlatform();
        if (Settings.isBlackBerry) {
            final String model = Settings.platformHandler.getDeviceName();
            // On BlackBerry the default suffix comes from the handler. loadSettings may later
            // replace it with a stored custom suffix.
            Settings.connectionSuffix = Settings.platformHandler.getConnectionSuffix();
            if (model != null && (model.startsWith("95") || model.startsWith("96"))) {
                Settings.assistedGps = 0;
            }
        }
        // Starts the persisted list empty so saveSettings can write record 7 even when no record 7
        // was loaded.
        Settings.entries = new Vector();
    }

    public static void buildUserAgent() {
        // With the default version a J2ME device gets "TPST-J2ME-en_US-3.7.6".
        Settings.userAgent = new StringBuffer().append("TPST-").append(Settings.isBlackBerry ? "BB" : "J2ME").append("-en_US-").append(Settings.version).toString();
        // Reset first so each call derives the id again. Each later source runs only while imei is
        // still null.
        Settings.imei = null;
        Settings.platformInfo = null;
        Settings.imeiGenerated = false;
        if (Settings.isBlackBerry) {
            Settings.imei = Settings.platformHandler.getDeviceId();
        }
        if (Settings.imei == null) {
            Settings.imei = findImei();
        }
        if (Settings.imei == null) {
            // Marks the id as random so saveSettings stores it. loadSettings then restores that
            // same id over this freshly generated one.
            Settings.imei = generateImei();
            Settings.imeiGenerated = true;
        }
        if (Settings.platformHandler != null) {
            Settings.platformInfo = Settings.platformHandler.getDeviceName();
        }
        if (Settings.platformInfo == null) {
            try {
                // Any exception falls back to "unknown", including the one thrown by calling
                // replace on a null property. Slashes become dashes, so "Model/1.0" becomes
                // "Model-1.0".
                Settings.platformInfo = System.getProperty("microedition.platform").replace('/', '-');
            }
            catch (Exception ex) {
                Settings.platformInfo = "unknown";
            }
        }
        // On BlackBerry a device name X becomes "BB-X-": the version part is empty but the dash
        // stays. Elsewhere the result is "J2ME-" plus the name.
        if (Settings.isBlackBerry) {
            // The handler gives no software version.
            final String platformInfo = null;
            Settings.platformInfo = new StringBuffer().append(Settings.platformInfo).append("-").append((platformInfo == null) ? "" : platformInfo).toString();
            Settings.platformInfo = new StringBuffer().append("BB-").append(Settings.platformInfo).toString();
        }
        else {
            Settings.platformInfo = new StringBuffer().append("J2ME-").append(Settings.platformInfo).toString();
        }
        // Searches the final platformInfo, so the marker has to come through from the device name
        // or the platform property.
        Settings.isNokiaS60v5 = (Settings.isNokia && Settings.platformInfo.indexOf("sw_platform_version=5") >= 0);
    }

    /**
     * Detects optional APIs by loading a known class by name and treating any failure as absent.
     * Later steps depend on the flags set earlier.
     */
    private static void detectPlatform() {
        try {
            Class.forName("net.rim.device.api.system.DeviceInfo");
            Settings.isBlackBerry = true;
        }
        catch (Exception ex) {
            Settings.isBlackBerry = false;
        }
        try {
            Class.forName("com.nokia.mid.ui.DeviceControl");
            Settings.isNokia = true;
        }
        catch (Exception ex2) {
            Settings.isNokia = false;
        }
        Settings.platformHandler = null;
        // Only BlackBerry has a handler; a phone keeps platformHandler null.
        if (Settings.isBlackBerry) {
            try {
                // Loaded by name. On failure the error is logged and platformHandler stays null.
                Settings.platformHandler = (ControllerCallbacks)Class.forName("unnamed.AppDialogController").newInstance();
            }
            catch (Exception ex3) {
                ErrorLog2.logException(ex3, true, "Can't instantiate platform handler");
            }
        }
        final String property;
        // commPorts gets "Custom" first, then each trimmed piece from MiscUtils.split, so n pieces
        // give n + 1 entries. Without the property the array is empty and has no "Custom" entry.
        if ((property = System.getProperty("microedition.commports")) != null) {
            final String[] split = MiscUtils.split(property, ',');
            Settings.commPorts = new String[1 + split.length];
            Settings.commPorts[0] = "Custom";
            for (int i = 0; i < split.length; ++i) {
                Settings.commPorts[i + 1] = split[i].trim();
            }
        }
        else {
            Settings.commPorts = new String[0];
        }
        try {
            Class.forName("javax.bluetooth.LocalDevice");
            Settings.hasBluetooth = true;
        }
        catch (Throwable t) {
            Settings.hasBluetooth = false;
        }
        final String property2;
        // Both a non-empty location version property and a loadable Location class are required.
        // Only then is locationSource defaulted to "Internal".
        Settings.hasLocationApi = ((property2 = System.getProperty("microedition.location.version")) != null && property2.length() > 0);
        if (Settings.hasLocationApi) {
            try {
                Class.forName("javax.microedition.location.Location");
            }
            catch (Throwable t2) {
                Settings.hasLocationApi = false;
            }
        }
        if (Settings.hasLocationApi) {
            Settings.locationSource = "Internal";
        }
        // Must follow the checks above, because it reads isBlackBerry, isNokia and platformHandler.
        buildUserAgent();
        try {
            Class.forName("javax.microedition.media.Player");
            Settings.hasMediaPlayer = true;
        }
        catch (Throwable t3) {
            Settings.hasMediaPlayer = false;
        }
    }

    /**
     * A store that does not exist is skipped silently, while other failures are logged.
     */
    public static void deleteStore(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreNotFoundException ex) {}
        catch (Exception ex2) {
            ErrorLog2.logException(ex2, false, "Error deleting record store");
        }
    }

    public static RecordStore openStore(final String name, final boolean create) {
        return openStoreOrReport(name, create, true);
    }

    /**
     * Returns null when the store can't be opened. report decides whether that failure is logged.
     */
    public static RecordStore openStoreOrReport(final String name, final boolean create, final boolean report) {
        // Stays null if openRecordStore throws, and that null is what the caller receives.
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(name, create);
        }
        catch (RecordStoreException ex) {
            if (report) {
                ErrorLog2.logException(ex, create, "Error opening record store");
            }
        }
        return openRecordStore;
    }

    public static void closeStore(final RecordStore recordStore) {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            }
            catch (RecordStoreException ex) {}
        }
    }

    /**
     * Opens with create false, so a missing store throws instead of being created. An opened store
     * is closed in finally before true is returned.
     */
    public static boolean storeExists(final String name) {
        RecordStore openRecordStore = null;
        try {
            openRecordStore = RecordStore.openRecordStore(name, false);
        }
        catch (RecordStoreException ex2) {
            return false;
        }
        finally {
            if (openRecordStore != null) {
                try {
                    openRecordStore.closeRecordStore();
                }
                catch (RecordStoreException ex) {}
            }
        }
        return true;
    }

    // Each numbered record holds one group of settings; fields are read according to the stored format version.
    public static void loadSettings() {
        // If the store is missing, openStore returns null and the first getRecord throws. The
        // catch at the end logs that, and every setting keeps its default.
        final RecordStore store = openStore("Dranobex", false);
        DataInputStream dataInputStream = null;
        // An exception in any section, such as a record cut short, skips all later records. Values
        // already read are kept.
        try {
            try {
                dataInputStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                Settings.storedVersion = dataInputStream.readInt();
                // Fields are read only for formats that wrote them. For example, data in format 23
                // skips showIntro and the IMEI flag, so both keep their defaults.
                if (Settings.storedVersion >= 24) {
                    Settings.showIntro = dataInputStream.readBoolean();
                }
                if (Settings.storedVersion >= 27) {
                    // The flag is assigned and tested in one step. The id string follows only when
                    // it is true, matching saveSettings.
                    if (Settings.imeiGenerated = dataInputStream.readBoolean()) {
                        Settings.imei = dataInputStream.readUTF();
                    }
                }
            }
            finally {
                if (dataInputStream != null) {
                    dataInputStream.close();
                }
            }
            // Data saved in format 20 also removes the store "DranobexTheme".
            if (Settings.storedVersion == 20) {
                deleteStore("DranobexTheme");
            }
            DataInputStream dataInputStream2 = null;
            try {
                dataInputStream2 = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
                Settings.userName = dataInputStream2.readUTF();
                Settings.userPassword = dataInputStream2.readUTF();
                Settings.hasCredentials = dataInputStream2.readBoolean();
                // Formats 10 to 17 had an extra boolean here and formats 11 to 18 an extra string.
                // Both are read and discarded to keep the stream aligned.
                if (Settings.storedVersion >= 10 && Settings.storedVersion < 18) {
                    dataInputStream2.readBoolean();
                }
                if (Settings.storedVersion >= 11 && Settings.storedVersion < 19) {
                    dataInputStream2.readUTF();
                }
            }
            finally {
                if (dataInputStream2 != null) {
                    dataInputStream2.close();
                }
            }
            DataInputStream dataInputStream3 = null;
            try {
                dataInputStream3 = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
                Settings.locationSource = dataInputStream3.readUTF();
                Settings.gpsOn = dataInputStream3.readBoolean();
                // saveSettings writes followGps in this slot, but loading drops it, so followGps
                // keeps its current value.
                dataInputStream3.readBoolean();
                if (Settings.storedVersion >= 9) {
                    Settings.assistedGps = dataInputStream3.readInt();
                }
                // The home position and zoom exist from format 6 on, but mapType only from format
                // 16. The mapType read is nested because it follows them in the stream.
                if (Settings.storedVersion >= 6) {
                    Settings.homeLongitude = dataInputStream3.readDouble();
                    Settings.homeLatitude = dataInputStream3.readDouble();
                    Settings.mapZoom = dataInputStream3.readInt();
                    if (Settings.storedVersion >= 16) {
                        Settings.mapType = dataInputStream3.readInt();
                    }
                }
                if (Settings.storedVersion >= 26) {
                    Settings.headingUp = dataInputStream3.readBoolean();
                }
            }
            finally {
                if (dataInputStream3 != null) {
                    dataInputStream3.close();
                }
            }
            DataInputStream dataInputStream4 = null;
            try {
                dataInputStream4 = new DataInputStream(new ByteArrayInputStream(store.getRecord(4)));
                Settings.displayRange = dataInputStream4.readDouble();
                Settings.alertThreshold = dataInputStream4.readDouble();
                Settings.maxResults = dataInputStream4.readInt();
                if (Settings.storedVersion >= 28) {
                    Settings.showPatrols = dataInputStream4.readBoolean();
                }
                if (Settings.storedVersion >= 12) {
                    Settings.metricUnits = dataInputStream4.readBoolean();
                    Settings.repeatInterval = dataInputStream4.readInt();
                }
                // Formats 14 to 19 lacked popupIcon, playSound and vibrateEnabled. Format 15
                // therefore reads repeatAudible right after repeatInterval, then dynamicAlertArea
                // and alertMovingAway.
                if (Settings.storedVersion >= 5) {
                    if (Settings.storedVersion < 14 || Settings.storedVersion >= 20) {
                        Settings.popupIcon = dataInputStream4.readBoolean();
                        Settings.playSound = dataInputStream4.readBoolean();
                        Settings.vibrateEnabled = dataInputStream4.readBoolean();
                    }
                    Settings.repeatAudible = dataInputStream4.readBoolean();
                    if (Settings.storedVersion >= 13) {
                        Settings.dynamicAlertArea = dataInputStream4.readBoolean();
                    }
                    Settings.alertMovingAway = dataInputStream4.readBoolean();
                }
                if (Settings.storedVersion >= 6) {
                    Settings.volume = dataInputStream4.readInt();
                }
                // Format 6 stored one int here that is skipped, and audioOutput is read from
                // format 7 on.
                if (Settings.storedVersion >= 7) {
                    Settings.audioOutput = dataInputStream4.readInt();
                }
                else if (Settings.storedVersion >= 6) {
                    dataInputStream4.readInt();
                }
            }
            finally {
                if (dataInputStream4 != null) {
                    dataInputStream4.close();
                }
            }
            DataInputStream dataInputStream5 = null;
            try {
                dataInputStream5 = new DataInputStream(new ByteArrayInputStream(store.getRecord(5)));
                if (Settings.storedVersion >= 8) {
                    Settings.keepBacklightOn = dataInputStream5.readBoolean();
                }
                if (Settings.storedVersion >= 25) {
                    Settings.customSuffix = dataInputStream5.readBoolean();
                    if (Settings.customSuffix) {
                        Settings.connectionSuffix = dataInputStream5.readUTF();
                    }
                    else {
                        // Without a custom suffix, the suffix comes from the platform handler, if any. A
                        // null result is turned into "" in the finally block.
                        Settings.connectionSuffix = (Settings.platformHandler == null) ? null : Settings.platformHandler.getConnectionSuffix();
                    }
                }
                else {
                    // Before format 25 no custom suffix was stored, so the handler's value is
                    // used. The string written by formats 17 to 24 is read and thrown away.
                    Settings.connectionSuffix = (Settings.platformHandler == null) ? null : Settings.platformHandler.getConnectionSuffix();
                    if (Settings.storedVersion >= 17) {
                        dataInputStream5.readUTF();
                    }
                }
            }
            finally {
                if (dataInputStream5 != null) {
                    dataInputStream5.close();
                }
                // Runs even when reading record 5 throws, so this section never leaves
                // connectionSuffix null.
                if (Settings.connectionSuffix == null) {
                    Settings.connectionSuffix = "";
                }
            }
            if (Settings.connectionSuffix == null) {
                Settings.connectionSuffix = "";
            }
            DataInputStream dataInputStream6 = null;
            try {
                // Record 6 exists from format 14 and record 7 from format 21. Older data skips
                // them and keeps the defaults.
                if (Settings.storedVersion >= 14) {
                    dataInputStream6 = new DataInputStream(new ByteArrayInputStream(store.getRecord(6)));
                    int count = dataInputStream6.readInt();
                    // A stored count above the array length is capped. A smaller count leaves the
                    // remaining entries at their current values.
                    if (count > Settings.trapMinConfidence.length) {
                        count = Settings.trapMinConfidence.length;
                    }
                    for (int i = 0; i < count; ++i) {
                        Settings.trapMinConfidence[i] = dataInputStream6.readInt();
                        Settings.trapAudible[i] = dataInputStream6.readBoolean();
                        Settings.trapVibrate[i] = dataInputStream6.readBoolean();
                    }
                    Settings.speedLimitIndex = dataInputStream6.readInt();
                }
            }
            finally {
                if (dataInputStream6 != null) {
                    dataInputStream6.close();
                }
            }
            DataInputStream dataInputStream7 = null;
            try {
                if (Settings.storedVersion >= 21) {
                    dataInputStream7 = new DataInputStream(new ByteArrayInputStream(store.getRecord(7)));
                    // A true flag means no theme was saved, the same as noFlags in saveSettings.
                    if (dataInputStream7.readBoolean()) {
                        SoundThemeManager.theme = null;
                    }
                    else {
                        // Given storedVersion so Theme can read the layout it was saved with.
                        SoundThemeManager.theme = new Theme(dataInputStream7, Settings.storedVersion);
                    }
                    Settings.entries = new Vector();
                    // The list is stored from format 23 on. For formats 21 and 22 it is left
                    // empty.
                    if (Settings.storedVersion >= 23) {
                        for (int count = dataInputStream7.readInt(), j = 0; j < count; ++j) {
                            Settings.entries.addElement(dataInputStream7.readUTF());
                        }
                    }
                }
                else {
                    // Formats before 21 had no record 7, so the theme is cleared and entries stays
                    // as initPlatform made it.
                    SoundThemeManager.theme = null;
                }
            }
            finally {
                if (dataInputStream7 != null) {
                    dataInputStream7.close();
                }
            }
        }
        catch (Exception ex) {
            ErrorLog2.logException(ex, false, "Error loading settings");
        }
        // Placed after the catch so the store is closed whether or not loading failed; closeStore
        // ignores null.
        closeStore(store);
    }

    /**
     * Deletes the old store so the new one starts empty. Each flushRecord call then falls back to
     * addRecord, and the records get ids 1 to 7 in write order. loadSettings reads exactly this
     * layout when the stored format is 28, so a new field needs a higher number here and a read
     * gated on it there.
     */
    public static void saveSettings() {
        deleteStore("Dranobex");
        // If opening fails, store is null and the first flushRecord throws. The catch logs that,
        // and nothing is saved.
        final RecordStore store = openStore("Dranobex", true);
        DataOutputStream dataOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Format number read back as storedVersion; at 28 loadSettings reads every field
            // below.
            dataOutputStream.writeInt(28);
            dataOutputStream.writeBoolean(Settings.showIntro);
            dataOutputStream.writeBoolean(Settings.imeiGenerated);
            if (Settings.imeiGenerated) {
                dataOutputStream.writeUTF(Settings.imei);
            }
            flushRecord(store, dataOutputStream, byteArrayOutputStream, 1);
            dataOutputStream.writeUTF(Settings.userName);
            dataOutputStream.writeUTF(Settings.userPassword);
            dataOutputStream.writeBoolean(Settings.hasCredentials);
            flushRecord(store, dataOutputStream, byteArrayOutputStream, 2);
            dataOutputStream.writeUTF(Settings.locationSource);
            dataOutputStream.writeBoolean(Settings.gpsOn);
            dataOutputStream.writeBoolean(Settings.followGps);
            dataOutputStream.writeInt(Settings.assistedGps);
            dataOutputStream.writeDouble(Settings.homeLongitude);
            dataOutputStream.writeDouble(Settings.homeLatitude);
            dataOutputStream.writeInt(Settings.mapZoom);
            dataOutputStream.writeInt(Settings.mapType);
            dataOutputStream.writeBoolean(Settings.headingUp);
            flushRecord(store, dataOutputStream, byteArrayOutputStream, 3);
            dataOutputStream.writeDouble(Settings.displayRange);
            dataOutputStream.writeDouble(Settings.alertThreshold);
            dataOutputStream.writeInt(Settings.maxResults);
            dataOutputStream.writeBoolean(Settings.showPatrols);
            dataOutputStream.writeBoolean(Settings.metricUnits);
            dataOutputStream.writeInt(Settings.repeatInterval);
            dataOutputStream.writeBoolean(Settings.popupIcon);
            dataOutputStream.writeBoolean(Settings.playSound);
            dataOutputStream.writeBoolean(Settings.vibrateEnabled);
            dataOutputStream.writeBoolean(Settings.repeatAudible);
            dataOutputStream.writeBoolean(Settings.dynamicAlertArea);
            dataOutputStream.writeBoolean(Settings.alertMovingAway);
            dataOutputStream.writeInt(Settings.volume);
            dataOutputStream.writeInt(Settings.audioOutput);
            flushRecord(store, dataOutputStream, byteArrayOutputStream, 4);
            dataOutputStream.writeBoolean(Settings.keepBacklightOn);
            dataOutputStream.writeBoolean(Settings.customSuffix);
            if (Settings.customSuffix) {
                dataOutputStream.writeUTF(Settings.connectionSuffix);
            }
            flushRecord(store, dataOutputStream, byteArrayOutputStream, 5);
            dataOutputStream.writeInt(Settings.trapMinConfidence.length);
            for (int i = 0; i < Settings.trapMinConfidence.length; ++i) {
                dataOutputStream.writeInt(Settings.trapMinConfidence[i]);
                dataOutputStream.writeBoolean(Settings.trapAudible[i]);
                dataOutputStream.writeBoolean(Settings.trapVibrate[i]);
            }
            dataOutputStream.writeInt(Settings.speedLimitIndex);
            flushRecord(store, dataOutputStream, byteArrayOutputStream, 6);
            // The theme body written by Theme.write must be what the Theme constructor reads back
            // when given format 28.
            final boolean noFlags = SoundThemeManager.theme == null;
            dataOutputStream.writeBoolean(noFlags);
            if (!noFlags) {
                SoundThemeManager.theme.write(dataOutputStream);
            }
            // entries must already exist here; initPlatform or a load of record 7 sets it.
            final int size = Settings.entries.size();
            dataOutputStream.writeInt(size);
            for (int j = 0; j < size; ++j) {
                dataOutputStream.writeUTF((String)Settings.entries.elementAt(j));
            }
            flushRecord(store, dataOutputStream, byteArrayOutputStream, 7);
        }
        catch (Exception ex) {
            ErrorLog2.logException(ex, false, "Error saving settings");
        }
        closeStore(store);
    }

    /**
     * Moves everything written since the last call into record recordId, then empties the shared
     * buffer for the next group. setRecord is tried first and addRecord on an unknown id. The
     * added record lands on recordId only when the store's next id equals it.
     */
    public static void flushRecord(final RecordStore recordStore, final DataOutputStream dataOutputStream, final ByteArrayOutputStream byteArrayOutputStream, final int recordId) throws RecordStoreException, IOException {
        dataOutputStream.flush();
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            recordStore.setRecord(recordId, byteArray, 0, byteArray.length);
        }
        catch (InvalidRecordIDException ex) {
            recordStore.addRecord(byteArray, 0, byteArray.length);
        }
        byteArrayOutputStream.reset();
    }

    // Returns the digits of the first IMEI property that yields 15 or 17 of them.
    private static String findImei() {
        for (int i = 0; i < Settings.imeiProperties.length; ++i) {
            final String property;
            // Non-digits are dropped before counting, so "12-345678-901234-5" gives 15 digits and
            // is accepted. A property with any other digit count is skipped and the next name is
            // tried.
            if ((property = System.getProperty(Settings.imeiProperties[i])) != null && property.length() > 0) {
                final StringBuffer sb = new StringBuffer();
                final char[] charArray = property.toCharArray();
                for (int j = 0; j < property.length(); ++j) {
                    if (charArray[j] >= '0' && charArray[j] <= '9') {
                        sb.append(charArray[j]);
                    }
                }
                final String string;
                if ((string = sb.toString()).length() == 15 || string.length() == 17) {
                    return string;
                }
            }
        }
        return null;
    }

    /**
     * Fifteen decimal characters from a new Random. 48 is the code of '0', so nextInt(10) + 48
     * ranges over '0' to '9'.
     */
    private static String generateImei() {
        final Random random = new Random();
        final char[] array = new char[15];
        for (int i = 0; i < 15; ++i) {
            array[i] = (char)(random.nextInt(10) + 48);
        }
        return new String(array);
    }
}
