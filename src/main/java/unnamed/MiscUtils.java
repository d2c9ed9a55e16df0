package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/** Utility methods for commonly used code. */
public final class MiscUtils {

    // Static fields.
    private static final char[] BASE64_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();
    /**
     * Uppercase digits, so urlEncode emits escapes such as %C3.
     */
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Units are seconds: MINUTE 60, HOUR 3600, DAY 86400, WEEK 604800, MONTH 30 days (2592000),
     * YEAR 365 days (31536000).
     */
    private static final long SECOND = 1;
    private static final long MINUTE = (SECOND * 60);
    private static final long HOUR = (MINUTE * 60);
    private static final long DAY = (HOUR * 24);
    private static final long WEEK = (DAY * 7);
    private static final long MONTH = (DAY * 30);
    private static final long YEAR = (DAY * 365);
    private static final long FOREVER = Long.MAX_VALUE;
    private static final long[] RELATIVE_TIME_GRANULARITIES = { MINUTE, HOUR,
            WEEK, MONTH, YEAR, FOREVER };
    private static final String[] RELATIVE_TIME_STRINGS = { "minute", "hour",
            "day", "week", "month", "year" };
    private static final Random RANDOM = new Random();

    // Make class uninstantiable.
    private MiscUtils() {
    }

    /** Deletes all children of a Form. */
    private static void clearForm(Form form) {
        // A MIDP Item belongs to at most one Form; deleteAll releases the items so they can be
        // placed on the new Form.
        form.deleteAll();
    }

    /**
     * Clears the given Form if it is not null, then creates a new Form
     * with the given title and items, adds the given commands and sets
     * the given CommandListener.
     */
    public static final Form createForm(Form form, String title,
            Item[] items, Command[] commands, CommandListener c) {
        if (form != null) {
            clearForm(form);
        }
        // The old form is not reused, so callers must keep the returned one. A null commands array
        // throws NullPointerException.
        form = new Form(title, items);
        for (int i = 0; i < commands.length; i += 1) {
            form.addCommand(commands[i]);
        }
        form.setCommandListener(c);
        return form;
    }

    /**
     * Cuts a frame of the given width and height out of an image, at
     * horizontal offset col times width and vertical offset row.
     */
    public static Image cropImage(Image img, int width, int col, int row,
            int height) {
        Image res;
        int[] tmp;
        // x is col * width but y is row itself, so col counts frames while row is a pixel
        // offset: width 32, col 2 and row 10 read from (64, 10). Alpha is kept.
        tmp = new int[width * height];
        img.getRGB(tmp, 0, width, col * width, row, width, height);
        res = Image.createRGBImage(tmp, width, height, true);
        return res;
    }

    /** Splits a string into substrings at a separator character. */
    public static String[] split(final String input, final char separator) {
        // Limit 0 means no limit: "a,,b" gives "a", "", "b"; "a," gives "a", ""; an empty string
        // gives one empty part.
        return split(input, separator, false, 0);
    }

    /**
     * Splits a string into substrings at a separator character. At
     * most limit substrings are created. If quotation mark detection
     * is enabled, separators are ignored inside quoted substrings.
     *
     * text Text
     * separator Separator
     * searchQuotes whether quotation mark detection is enabled
     * maxParts maximum number of parts or 0 for no limit
     */
    public static String[] split(final String text,
            final char separator, final boolean searchQuotes,
            final int maxParts) {
        String str;
        Vector vect;
        String[] parts;
        int i, j, s, e, count;

        str = text;
        vect = new Vector();
        i = 0;
        // j starts at 0 so a limit of 1 skips the loop, reaches the tail step and returns the
        // whole input as one part.
        j = 0;
        s = -1;
        e = -1;
        for (count = 0;; count += 1) {
            // With limit 0 this never matches, since count never reaches -1. With limit n the loop
            // yields n - 1 parts and the rest becomes the last part: limit 3 on "a,b,c,d" gives
            // "a", "b", "c,d".
            if (count == maxParts - 1) {
                // Limit reached.
                break;
            }
            // Add text as plain substring (or quoted substring).
            e = -1;
            j = str.indexOf(separator, i);
            // A quote before the next separator, with a closing quote after it, moves the split
            // past the closing quote, and only the quoted text is kept: "x,y",z gives x,y and z.
            if (searchQuotes &&
                    ((s = str.indexOf('"', i)) >= 0) && (s < j) &&
                    ((e = str.indexOf('"', s + 1)) >= 0)) {
                // If there's a quoted part in this segment, don't split
                // at a contained separator.
                j = str.indexOf(separator, e + 1);
            }
            if (j >= 0) {
                // Add text up to the separator position.
                vect.addElement((searchQuotes && (s >= 0) && (e >= 0)) ?
                        str.substring(s + 1, e) : str.substring(i, j));
                i = j + 1;
            } else {
                // Add remaining text.
                vect.addElement((searchQuotes && (s >= 0) && (e >= 0)) ?
                        str.substring(s + 1, e) : str.substring(i));
                break;
            }
        }
        s = -1;
        e = -1;
        // Runs only when the loop stopped at the limit; after a final segment j is negative and
        // the tail is already added.
        if ((maxParts != 0) && (j >= 0)) {
            // Find the last part if quotation mark detection is enabled.
            if (searchQuotes) {
                s = str.indexOf('"', i);
                if (s >= 0) {
                    e = str.indexOf('"', s + 1);
                }
            }
            // Add last part as plain substring or quoted substring.
            vect.addElement((searchQuotes && (s >= 0) && (e >= 0)) ?
                    str.substring(s + 1, e) : str.substring(i));
        }
        parts = new String[vect.size()];
        vect.copyInto(parts);
        return parts;
    }

    /** Reads an input stream into a byte array and returns it. */
    public static byte[] readStream(final InputStream in) throws IOException {
        ByteArrayOutputStream out;
        byte[] buf, res;
        int bytes;
        out = new ByteArrayOutputStream();
        // Reading stops at the first return of 0 or less. The stream stays open and remains the
        // caller's to close.
        buf = new byte[4096];
        bytes = 0;
        do {
            bytes = in.read(buf, 0, buf.length);
            if (bytes > 0) {
                out.write(buf, 0, bytes);
            }
        } while (bytes > 0);
        res = out.toByteArray();
        return res;
    }

    /** Reads a resource of the application as UTF-8 text, or "" when it can't be read. */
    public static String readResourceText(final String name) {
        InputStream in = null;
        try {
            in = MiscUtils.class.getResourceAsStream(name);
            return fromUtf8(readStream(in));
        } catch (Exception e) {
            ErrorLog2.logException(e, false, "Error reading " + name);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Replaces all ocurrences of the search string with the given replacement. */
    public static String replace(String source, String searchStr, String replacement) {
        try {
            String text = null;
            final int replacementLength = replacement.length();
            final int searchStrLength = searchStr.length();
            // Single characters use String.replace(char, char), which replaces every occurrence in
            // one pass.
            if ((replacementLength == 1) && (searchStrLength == 1)) {
                text = source.replace(searchStr.charAt(0), replacement.charAt(0));
            } else {
                text = source;
                int pos = -replacementLength; // Set pos to -(replacementLength) so pos + replacementLength equals zero at first iteration
                // The search resumes after the inserted replacement, so a replacement containing
                // the search string is not matched again: "aa" with "a" to "ab" gives "abab".
                while ((pos = text.indexOf(searchStr, pos + replacementLength)) >= 0) {
                    text = text.substring(0, pos) + replacement
                            + text.substring(pos + searchStrLength);
                }
            }
            return text;
        } catch (Exception e) {
            // Any exception, including one from a null argument, yields null instead of
            // propagating.
            e.printStackTrace();
            return null;
        }
    }

    /** Converts milliseconds since midnight into a time string. */
    public static String formatTime(long clientTimestamp) {
        int msSinceMidnight;
        StringBuffer sb;

        // Keeps only the part within one day: 3723004 gives "01:02:03.004".
        msSinceMidnight = (int) (clientTimestamp % 86400000);
        sb = new StringBuffer();
        sb.append(padLeft(Integer.toString(msSinceMidnight / 3600000), 2));
        sb.append(':');
        msSinceMidnight = msSinceMidnight % 3600000;
        sb.append(padLeft(Integer.toString(msSinceMidnight / 60000), 2));
        sb.append(':');
        msSinceMidnight = msSinceMidnight % 60000;
        sb.append(padLeft(Integer.toString(msSinceMidnight / 1000), 2));
        sb.append('.');
        sb.append(padLeft(Integer.toString(msSinceMidnight % 1000), 3));

        return sb.toString();
    }

    public static String formatDateTime(final Date time) {
        // Produces "YYYY-MM-DD HH:MM:SS" in the default time zone.
        return formatDateSep(time, " ");
    }

    private static String formatDateSep(Date date, String sep) {
        return formatDateInZone(date, sep, null);
    }

    /** Converts a Date into a textual date/time string. */
    private static String formatDateInZone(Date date, String sep,
            TimeZone timezone) {
        Calendar calendar = null;
        // A null zone falls back to the default zone.
        if (timezone != null) {
            calendar = Calendar.getInstance(timezone);
        } else {
            calendar = Calendar.getInstance();
        }
        calendar.setTime(date);
        String year = padLeft(Integer.toString(calendar.get(Calendar.YEAR)), 4);
        String month = padLeft(
                Integer.toString(calendar.get(Calendar.MONTH) + 1), 2); // January has index 0 in the API
        String day = padLeft(
                Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)), 2);
        String hour = padLeft(
                Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)), 2);
        String minute = padLeft(
                Integer.toString(calendar.get(Calendar.MINUTE)), 2);
        String second = padLeft(
                Integer.toString(calendar.get(Calendar.SECOND)), 2);

        String textualDate = new StringBuffer().append(year).append('-')
                .append(month).append('-').append(day).append(sep)
                .append(hour).append(':').append(minute).append(':')
                .append(second).toString();

        return textualDate;
    }

    /**
     * Pads a string with leading zeroes up to a given length.
     *
     * input the string to pad
     * length the length that the returned padded string should have
     */
    private static String padLeft(String input, int length) {
        StringBuffer sb;
        int ofs;
        sb = new StringBuffer();
        // Adds zeros only while the input is shorter: "7" with length 3 gives "007", and "1234"
        // with length 2 stays "1234".
        for (ofs = input.length(); ofs < length; ofs += 1) {
            sb.append('0');
        }
        sb.append(input);
        return sb.toString();
    }

    /**
     * Generates a token of 12 dashes followed by 16 random base64
     * characters.
     */
    public static String randomToken() {
        char[] token;
        int i;
        // 12 dashes plus 16 base64 characters fill 28 slots; the loop bounds must stay in step
        // with the array length.
        token = new char[28];
        for (i = 0; i < 12; i += 1) {
            token[i] = '-';
        }
        for (i = 12; i < 28; i += 1) {
            // Use base64 tokens for the rest of the token.
            token[i] = BASE64_ALPHABET[RANDOM.nextInt(64)];
        }
        return new String(token);
    }

    /**
     * Converts a string to UTF-8 bytes, trying several encoding names
     * before falling back to the default encoding.
     */
    private static byte[] toUtf8Bytes(final String input) {
        byte[] res;
        res = null;
        try {
            // An unsupported encoding name throws, so the next spelling is tried, ending with the
            // platform default encoding.
            res = input.getBytes("utf-8");
        } catch (Exception e1) {
            try {
                res = input.getBytes("UTF8");
            } catch (Exception e2) {
                res = input.getBytes();
            }
        }
        return res;
    }

    /** Encodes a plain text string (ASCII or UTF8) as a URL encoded string. */
    public static String urlEncode(String text) {
        byte[] textBytes;
        int i;
        StringBuffer sb;

        textBytes = toUtf8Bytes(text);
        sb = new StringBuffer();
        for (i = 0; i < textBytes.length; i += 1) {
            // Only ASCII letters and digits pass; every other byte, including space, '-', '.' and
            // '_', becomes %XX. Non-ASCII characters are escaped byte by byte after UTF-8
            // conversion.
            if (((textBytes[i] >= 'A') && (textBytes[i] <= 'Z')) ||
                    ((textBytes[i] >= 'a') && (textBytes[i] <= 'z')) ||
                    ((textBytes[i] >= '0') && (textBytes[i] <= '9'))) {
                sb.append((char) (textBytes[i]));
            } else {
                sb.append('%');
                // Bytes are signed, so adding 256 makes the shift yield the high nibble: 0xC3
                // (-61) becomes 195, giving %C3. The low-nibble mask already works for negative
                // bytes.
                sb.append(HEX_DIGITS[(textBytes[i] + 256) >> 4 & 0x0F]);
                sb.append(HEX_DIGITS[(textBytes[i]) & 0x0F]);
            }
        }

        return sb.toString();
    }

    /**
     * Replaces HTML entities with the corresponding characters. Used
     * by extractTag.
     */
    private static String decodeXmlEntities(String entities) {
        // Names are tried in order after '&', with res[k] decoding to ch[k]. "amp;quot;" and
        // "amp;apos;" precede "amp;", so "&amp;quot;" becomes '"' in one step. "hellip;" decodes
        // to U+FFFD.
        final String[] res = new String[] {
                "amp;quot;", "amp;apos;", "amp;", "lt;", "gt;", "quot;", "apos;", "circ;", "tilde;",
                "nbsp;", "hellip;"
        };
        final char[] ch = new char[] {
                '"', '\'', '&', '<', '>', '"', '\'', '^', '~', ' ', '\uFFFD'
        };
        int i, j;
        char[] c;
        StringBuffer sb;
        boolean found;
        String substr;
        c = entities.toCharArray();

        sb = new StringBuffer();

        for (i = 0; i < c.length; i++) {
            if (c[i] == '&') {
                // An '&' among the last three characters is too short for an entity and is kept as
                // text.
                if (i >= c.length - 3) {
                    sb.append(c[i]);
                    continue;
                }

                substr = entities.substring(i + 1);

                // For "&#13;", offset is 3, the digits are "13", and i advances by 4 to the ';'
                // before the loop's i++ passes it; "&#x41;" is read as hex. A missing ';' ends
                // decoding and drops the rest; digits that cannot be read keep the '&' as text.
                if (c[i + 1] == '#') {
                    // &#13; decimal entity.
                    int offset = substr.indexOf(';');
                    if (offset < 0) {
                        break; // skip trailing text
                    } else {
                        substr = substr.substring(1, offset);
                    }

                    try {
                        sb.append((char) (substr.startsWith("x") || substr.startsWith("X")
                                ? Integer.parseInt(substr.substring(1), 16) : Integer.parseInt(substr)));
                        i += offset + 1; // now we have &#13; but on next iteration i++
                    } catch (NumberFormatException e) {
                        sb.append(c[i]);
                    }
                } else {
                    found = false;

                    for (j = 0; j < res.length; j++) {
                        if (substr.startsWith(res[j])) {
                            sb.append(ch[j]);
                            // Skips the entity name so the loop's i++ lands after the ';': "&lt;"
                            // advances 3 to the ';'.
                            i += res[j].length(); // &abc; (1 char) + NN;
                            found = true;
                            break;
                        }
                    }

                    // An unknown entity keeps its '&', and the following text is copied unchanged.
                    if (!found) {
                        sb.append(c[i]);
                    }
                }
            } else {
                sb.append(c[i]);
            }
        }

        return sb.toString();
    }

    /** Converts UTF-8 encoded octets (byte array) into a string. */
    public static String fromUtf8(final byte[] octets) {
        String text;

        try {
            // Falls back to the platform default encoding when "utf-8" is refused.
            text = new String(octets, "utf-8");
        } catch (Exception e) {
            // UnsupportedEncodingException or SecurityException.
            text = new String(octets);
        }

        return text;
    }

    /**
     * Extracts the text in the first appearance of the given tag.
     * Throws exception if the tag or closing tag of the given name
     * cannot be found.
     */
    public static String extractTag(final String buffer, final String tag)
            throws Exception {
        // Both escape modes are off, so plain '<' and '>' are matched.
        return extractTagImpl(buffer, tag, false, false);
    }

    /** Used internally by extractTag. */
    private static String extractTagImpl(String buffer, String tag,
            boolean escapedMode, boolean hexEscapedMode) throws Exception {
        // Returns the pure text within the first tag with the given name.
        // E.g. extractTag("Hello <b>big</b> world", "b") => "big"
        String startTag, endTag;
        int idx1, idx2;
        startTag = escapedMode ? "\\u003c" : hexEscapedMode ? "\\x3c" : "<";
        endTag = escapedMode ? "\\u003e" : hexEscapedMode ? "\\x3e" : ">";
        if ((idx1 = indexOfTag(buffer, startTag + tag, endTag)) < 0) {
            throw new Exception();
        }
        // Skips to the end marker of the opening tag, so attributes are dropped: "<b
        // class=x>big</b>" gives "big".
        if ((idx2 =
                (buffer = buffer.substring(idx1 + startTag.length() +
                        tag.length())).indexOf(endTag)) < 0) {
            throw new Exception();
        }
        buffer = buffer.substring(idx2 + endTag.length());
        // The content runs to the first closing tag after the opening tag.
        if ((idx1 = buffer.indexOf(startTag + "/" + tag + endTag)) < 0) {
            throw new Exception();
        }
        return decodeXmlEntities(buffer.substring(0, idx1));
    }

    /**
     * Index of the opening tag whose name is the whole of the given one, not the start of a
     * longer name, or -1.
     */
    private static int indexOfTag(String buffer, String open, String endTag) {
        int i = -1;
        char c;
        while ((i = buffer.indexOf(open, i + 1)) >= 0 && i + open.length() < buffer.length()
                && (c = buffer.charAt(i + open.length())) > ' ' && c != '/' && c != endTag.charAt(0)) {
        }
        return i;
    }

    /** Extracts the host name from a URL. */
    public static String hostOf(final String url) {
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        String host = (end < 0 ? url.substring(start) : url.substring(start, end)).toLowerCase();
        // without the port, as HttpConnection.getHost() gives it
        return host.lastIndexOf(':') > host.lastIndexOf(']')
                ? host.substring(0, host.lastIndexOf(':')) : host;
    }

    /**
     * Parses a coordinate in degrees and minutes ("DDMM.mmmm", or
     * "DD:MM.mmmm") into microdegrees. If there is no colon and the
     * hemisphere starts with W or S, the result is negative. Returns
     * -1000000000 if the text cannot be parsed.
     */
    public static int parseCoordinate(final String text,
            final String hemisphere) {
        boolean hasColon;
        int res, i, j, degrees, minutes, decimals;
        long f;
        char hemisphereChar;

        try {
            // The two digits before '.' (or the end) are minutes, and all earlier text is degrees.
            // Fewer than two digits throws and returns the error value.
            i = text.indexOf('.');
            if (i < 0) {
                i = text.length();
            }
            String whole = text.substring(0, i - 2);
            hasColon = whole.endsWith(":");
            if (hasColon) {
                whole = whole.substring(0, whole.length() - 1);
            }
            degrees = Integer.parseInt(whole);
            minutes = Integer.parseInt(text.substring(i - 2, i));
            decimals = 0;
            // f becomes 10 to the number of decimal digits, so leading zeros count: ".038" gives
            // decimals 38 and f 1000.
            f = 1;
            if (i < text.length()) {
                String decs = text.substring(i + 1);
                j = decs.length();
                if (j > 0) {
                    for (int k = 0; k < j; k += 1) {
                        f *= 10;
                    }
                    decimals = Integer.parseInt(decs);
                }
            }
            // Minutes / 60 in microdegrees is minutes * 100000 / 6: "4807.038" gives 48000000 +
            // 116666 + 633 = 48117299.
            res = (int) (degrees * 1000000L + (minutes * 100000L) / 6
                    + (decimals * 100000L) / 6 / f);
            // An empty or null hemisphere throws here and returns the error value even when the
            // number parsed. With a colon, the hemisphere never changes the sign.
            hemisphereChar = hemisphere.charAt(0);
            if (!hasColon) {
                switch (hemisphereChar) {
                    case 'W':
                    case 'S':
                        res = -res;
                        break;
                }
            }
        } catch (Exception e) {
            res = -1000000000;
        }
        return res;
    }

    private static double metersToMiles(double meters) {
        return meters / 1609.344;
    }

    private static double metersToKilometers(double meters) {
        return meters / 1000.0;
    }

    public static double convertDistance(double meters,
            boolean kmsInsteadOfMiles) {
        if (kmsInsteadOfMiles) {
            return metersToKilometers(meters);
        } else {
            return metersToMiles(meters);
        }
    }

    /**
     * Returns the ground distance in meters covered by one pixel at the
     * latitude of the given point, for the given zoom and tile size.
     */
    public static double metersPerPixel(final GeoPoint point, final int zoom,
            final int tileSize) {
        // Halves with each zoom step and with each doubling of tileSize, and scales with
        // cos(latitude).
        return ((40007893.41694189) * Math.cos(Math.toRadians(point.latitude)))
                / (1 << zoom) / tileSize;
    }

    /** Converts a floating-point GeoPoint to a fixed-point MicroDegreesPoint. */
    public static MicroDegreesPoint toMicroPoint(final GeoPoint p) {
        // The constructor takes longitude first. The cast truncates toward zero: 12.3456789 gives
        // 12345678.
        return new MicroDegreesPoint((int) (p.longitude * 1e6),
                (int) (p.latitude * 1e6));
    }

    /**
     * Copies the elements of a Vector into an array of places. Elements
     * that cannot be copied are skipped.
     */
    public static void copyTraps(Vector source, TrapPoint[] target) {
        int i, count;
        count = source.size();
        for (i = 0; i < count; i += 1) {
            try {
                // A non-TrapPoint element, or an index past the end of target, leaves that slot as
                // it was and the loop continues.
                target[i] = (TrapPoint) (source.elementAt(i));
            } catch (Exception ex) { /* Continue loop on error */
            }
        }
    }

    /**
     * Returns the index of the first element equal to the key, or -1 if
     * the key is null or not found.
     */
    public static int indexOf(Object arr[], Object key) {
        // Compares with key.equals, so null elements in arr are allowed; a null arr throws.
        if (key == null) {
            return -1;
        }
        for (int i = 0; i < arr.length; ++i)
            if (key.equals(arr[i])) {
                return i;
            }
        return -1;
    }

    /**
     * Extracts the text in all appearances of a given tag.
     * Returns a possibly empty array. Throws exception if a missing
     * closing tag.
     */
    public static String[] extractAllTags(String buffer, String tag)
            throws Exception {
        return extractAllTagsImpl(buffer, tag, false, false);
    }

    /** Used internally by extractAllTags. */
    private static String[] extractAllTagsImpl(String buffer, String tag,
            boolean escapedMode, boolean hexEscapedMode) throws Exception {
        int idx1, idx2;
        String startTag, endTag;
        Vector vect = new Vector();
        // Each pass removes text through the matched closing tag: "<b>x</b><b>y</b>" gives "x",
        // "y". No further opening tag ends the loop; a missing end marker or closing tag throws,
        // and the parts collected so far are lost.
        for (;;) {
            startTag = escapedMode ? "\\u003c" : hexEscapedMode ? "\\x3c" : "<";
            endTag = escapedMode ? "\\u003e" : hexEscapedMode ? "\\x3e" : ">";
            if ((idx1 = indexOfTag(buffer, startTag + tag, endTag)) < 0) {
                break;
            }
            if ((idx2 =
                    (buffer = buffer.substring(idx1 + startTag.length() +
                            tag.length())).indexOf(endTag)) < 0) {
                throw new Exception();
            }
            if ((idx1 = (buffer = buffer.substring(idx2 + endTag.length()))
                    .indexOf(startTag + "/" + tag + endTag)) < 0) {
                throw new Exception();
            }
            vect.addElement(decodeXmlEntities(buffer.substring(0, idx1)));
            // Skips the closing tag: startTag, the '/', the tag name and endTag.
            buffer = buffer.substring(idx1 + startTag.length() + 1 +
                    tag.length() + endTag.length());
        }
        String[] res = new String[vect.size()];
        vect.copyInto(res);
        vect.removeAllElements();
        return res;
    }
}
