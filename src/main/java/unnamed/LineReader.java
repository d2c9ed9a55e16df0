/*
 * Two text helpers: reading one line from a byte stream, and word-wrapping text to a pixel width
 * in a font.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** Line helpers. */
public final class LineReader {
    /** Reads bytes up to '\n' (dropping '\r') as a String; null at end of stream. */
    public static String readLine(InputStream in) throws IOException {
        StringBuffer sb = new StringBuffer();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                // Each byte becomes one char with a value from 0 to 255; no charset decoding is
                // done.
                sb.append((char) c);
            }
        }
        // A blank line returns "", end of stream with nothing read returns null, and a last line
        // without '\n' is still returned.
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    /** Wraps text from index start into lines no wider than width in font; '\n' also breaks. */
    public static String[] splitLines(String text, javax.microedition.lcdui.Font font, int width, int start) {
        java.util.Vector lines = new java.util.Vector();
        StringBuffer line = new StringBuffer();
        int i = start;
        while (i < text.length()) {
            int end = i;
            // A word ends at a space or newline, so two spaces in a row produce an empty word.
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            String word = text.substring(i, end);
            // A word wider than width on its own still takes a whole line; words are never split.
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
            // A newline closes the line after its word is added, so "a\nb" gives two lines.
            if (end < text.length() && text.charAt(end) == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            i = end + 1;
        }
        // Empty input, or a start index at or past the end, still yields one empty line.
        if (line.length() > 0 || lines.size() == 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
