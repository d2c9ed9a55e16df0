/*
 * Keeps alert sounds as one byte array per TrapPoint type in two static arrays. themeSounds holds
 * a freshly loaded theme or one about to be saved. sounds holds the active set, with gaps filled
 * from bundled default resources. A theme lives in a record store named after its sanitized name,
 * with the version in record 1 and type i's sound in record i + 2. loadTheme fills themeSounds,
 * then activateLoadedTheme or activateTheme copies it into sounds and clears it; saveTheme reads
 * themeSounds, so it must be filled first.
 */
package unnamed;

import com.dranobex.Dranobex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class SoundThemeManager
{
    /**
     * The active theme, or null for default sounds. activateTheme sets it, and activateLoadedTheme
     * loads whatever it holds.
     */
    public static Theme theme;
    public static byte[][] sounds;
    public static byte[][] themeSounds;
    /**
     * Number of non-empty sounds found by the last loadTheme that reached its sound loop; reset to
     * 0 whenever loadTheme gets a theme.
     */
    public static int loadedCount;
    /** The theme list last read from the server, kept by the other version's MapScreen. */
    public static ThemeList themes;
    /**
     * Marks a type with no theme sound. Activation treats it like null and loads the default.
     */
    public static final byte[] EMPTY = new byte[0];

    private SoundThemeManager() {}

    /**
     * Reads the bundled resource for the type. Failure returns null, which activation stores and
     * openSound then treats as no sound.
     */
    private static byte[] loadDefaultSound(int type) {
        InputStream in = null;
        try {
            in = new Settings().getClass().getResourceAsStream(TrapPoint.soundPath(type));
            return MiscUtils.readStream(in);
        } catch (Exception e) {
            ErrorLog2.logException(e, false, "Error loading default sound #" + type);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
        }
    }

    private static void loadDefaultSounds() {
        // Filled in a local array and published at the end, so themeSounds is null in the meantime
        // rather than partly filled.
        byte[][] sounds = new byte[TrapPoint.typeCount][];
        themeSounds = null;
        for (int i = 0; i < TrapPoint.typeCount; ++i) {
            sounds[i] = loadDefaultSound(i);
        }
        themeSounds = sounds;
    }

    public static void loadTheme(Theme theme)
    {
        if (theme == null) {
            loadDefaultSounds();
            return;
        }

        String displayName = theme.getName();
        String name = sanitizeName(displayName);
        byte[][] sounds = new byte[TrapPoint.typeCount][];
        // If this returns null, getRecord below throws, and the catch yields an all-empty sound
        // set.
        RecordStore store = Settings.openStoreOrReport("DranobexTheme_" + name, false, false);
        themeSounds = null;
        loadedCount = 0;
        DataInputStream in = null;
        ByteArrayInputStream bais = null;

        // Load and verify theme version
        try {
            bais = new ByteArrayInputStream(store.getRecord(1));
            in = new DataInputStream(bais);
            String version = in.readUTF();
            // On a version mismatch every slot becomes EMPTY, so activation falls back to defaults
            // for all types and loadedCount stays 0.
            if (!version.equals(theme.version)) {
                ErrorLog2.logDebug("Theme versions do not match, no sounds loaded.");
                in.close();
                Settings.closeStore(store);
                sounds = new byte[TrapPoint.typeCount][];
                for (int i = 0; i < TrapPoint.typeCount; ++i) {
                    sounds[i] = EMPTY;
                }
                themeSounds = sounds;
                return;
            }
        } catch (Exception e2) {
            // Any failure to read record 1 is handled like a version mismatch.
            ErrorLog2.logException(e2, false, "Error loading theme version for theme " + displayName);
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }
            Settings.closeStore(store);
            sounds = new byte[TrapPoint.typeCount][];
            for (int i = 0; i < TrapPoint.typeCount; ++i) {
                sounds[i] = EMPTY;
            }
            themeSounds = sounds;
            return;
        }

        // Close stream
        try {
            in.close();
        } catch (Exception e) {}

        // Load sounds
        for (int i = 0; i < TrapPoint.typeCount; ++i) {
            sounds[i] = null;
            try {
                // Types the theme defines no sound for get EMPTY without a read. A read error or
                // null record also becomes EMPTY, so every slot ends non-null.
                if (theme.getSound(i) != null)
                    sounds[i] = store.getRecord(i + 2);
                else
                    sounds[i] = EMPTY;
            } catch (Exception e2) {
                ErrorLog2.logException(e2, false, "Error loading sound #" + i + " for theme " + displayName);
                sounds[i] = EMPTY;
            }
            if (sounds[i] == null)
                sounds[i] = EMPTY;
            // Example: a theme defining 3 sounds that are all read gets loadedCount 3.
            if (sounds[i].length > 0)
                loadedCount++;
        }
        Settings.closeStore(store);
        themeSounds = sounds;
    }

    public static void setThemes(ThemeList list) {
        themes = list;
    }

    /**
     * Loads the current theme and fills the sounds it lacks with the default ones.
     */
    public static void activateLoadedTheme() {
        // Every return path of loadTheme assigns themeSounds, including the default load for a
        // null theme, so the loop below can index it.
        loadTheme(theme);
        sounds = new byte[TrapPoint.typeCount][];
        for (int i = 0; i < TrapPoint.typeCount; ++i) {
            if (themeSounds[i] == null || themeSounds[i].length == 0) {
                // No sound in theme, load default
                sounds[i] = loadDefaultSound(i);
            } else {
                sounds[i] = themeSounds[i];
            }
        }
        // Cleared after copying, so the loaded arrays are held only through sounds.
        themeSounds = null;
    }

    public static InputStream openSound(String key) {
        // The first character 'T' selects themeSounds, and any other character selects sounds. The
        // rest is a decimal index, e.g. "T3" is theme sound 3. A non-numeric rest makes parseInt
        // throw NumberFormatException.
        char type = key.charAt(0);
        boolean useTheme = (type == 'T');
        int index = Integer.parseInt(key.substring(1));
        byte[][] sounds = (useTheme ? themeSounds : SoundThemeManager.sounds);
        // Out-of-range, null or empty slots give null, so the caller has nothing to play.
        if ((index < 0) || (index >= sounds.length) || (sounds[index] == null) || (sounds[index].length == 0))
            return null;
        return new ByteArrayInputStream(sounds[index]);
    }

    public static InputStream openSound(int index, byte[][] sounds) {
        if ((index < 0) || (index >= sounds.length) || (sounds[index] == null) || (sounds[index].length == 0))
            return null;
        return new ByteArrayInputStream(sounds[index]);
    }

    public static void saveTheme(Theme theme) {
        String displayName = theme.getName();
        String name = sanitizeName(displayName);

        // We will use a new set of stores
        Settings.deleteStore("DranobexTheme_" + name);
        // The old store is deleted first so no stale records from an earlier save remain.
        RecordStore store = Settings.openStore("DranobexTheme_" + name, true);
        DataOutputStream out = null;
        ByteArrayOutputStream baos = null;

        // Save theme version and sounds
        try {
            baos = new ByteArrayOutputStream();
            out = new DataOutputStream(baos);
            out.writeUTF(theme.version);
            Settings.flushRecord(store, out, baos, 1);
            for(int i=0;i<TrapPoint.typeCount;++i) {
                try {
                    // setRecord fails on the fresh store, so addRecord appends. Its new id matches
                    // i + 2 only while records are added in order after record 1. Any other
                    // failure lands in the catch, which deletes the partial store.
                    store.setRecord(i + 2, themeSounds[i], 0, themeSounds[i].length);
                } catch (InvalidRecordIDException e) {
                    store.addRecord(themeSounds[i], 0, themeSounds[i].length);
                }
            }
        } catch (Exception e) {
            ErrorLog2.logException(e, false, "Error saving theme settings");
            Settings.closeStore(store);
            Settings.deleteStore("DranobexTheme_" + name);
            return;
        }

        // Close all
        Settings.closeStore(store);
    }

    /**
     * Keeps ASCII letters, digits and underscore and turns every other character into '_', keeping
     * the length. Example: "Road Trip 2!" becomes "Road_Trip_2_". Distinct names such as "a b" and
     * "a-b" share a store.
     */
    private static String sanitizeName(String name)
    {
        char[] chars = name.toCharArray();
        char[] safe = new char[chars.length];
        for (int j = 0; j < chars.length ; j++) {
            if (!((chars[j] >= 'a' && chars[j] <= 'z') || (chars[j] >= 'A' && chars[j] <= 'Z') || chars[j] == '_' || (chars[j] >= '0' && chars[j] <= '9')))
                safe[j] = '_';
            else
                safe[j] = chars[j];
        }
        return (new String(safe));
    }

    /**
     * Applies settings in themeSounds (the ones freshly loaded by loadTheme)
     */
    public static void activateTheme(Theme theme) {
        // Does nothing unless loadTheme has filled themeSounds since the last activation.
        if (themeSounds == null) {
            return;
        }
        sounds = new byte[TrapPoint.typeCount][];
        for (int i = 0; i < TrapPoint.typeCount; ++i) {
            if (themeSounds[i] == null || themeSounds[i].length == 0) {
                sounds[i] = loadDefaultSound(i);
            } else {
                sounds[i] = themeSounds[i];
            }
        }
        themeSounds = null;
        // The theme is recorded only after its sounds are in place, and then saved with the
        // settings.
        SoundThemeManager.theme = theme;

        // Update main settings and reopen main canvas
        MainCanvas.instance.saveLastLocation();
        Settings.saveSettings();
        Display.getDisplay(Dranobex.instance).setCurrent(MainCanvas.instance);
    }

    public static void deleteTheme(Theme theme) {
        String displayName = theme.getName();
        String name = sanitizeName(displayName);

        Settings.deleteStore("DranobexTheme_" + name);
    }

    /**
     * Checks the stored theme version and deletes the stored theme when the version differs
     */
    public static boolean validateTheme(Theme theme) {
        // A null theme means default sounds, so there is no stored version to check.
        if (theme == null)
            return true;
        String displayName = theme.getName();
        String name = sanitizeName(displayName);
        RecordStore store = Settings.openStoreOrReport("DranobexTheme_" + name, false, false);
        DataInputStream in = null;
        // Load and verify theme version
        try {
            in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            String version = in.readUTF();
            in.close();
            Settings.closeStore(store);
            // The store is closed before deletion. False comes only from a readable mismatched
            // version; read errors return true and keep the store.
            if (!version.equals(theme.version)) {
                Settings.deleteStore("DranobexTheme_" + name);
                return false;
            }
        } catch (Exception e2) {
            ErrorLog2.logException(e2, false, "Error loading theme version for theme " + displayName);
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }
            Settings.closeStore(store);
            return true;
        }
        return true;
    }

}
