/*
 * Turns microdegrees into a six-decimal degree string, marked either with a leading minus sign or
 * with a hemisphere letter.
 */
package unnamed;

/** Formats microdegrees as degrees text, e.g. 52500000 as a latitude gives "52.500000N". */
public final class CoordinateFormat {
    public static String formatDegrees(int micro, boolean latitude, boolean signed) {
        int abs = Math.abs(micro);
        // Padding and then keeping the last six digits restores leading zeros: signed -1500 gives
        // "-0.001500".
        String frac = "000000" + (abs % 1000000);
        StringBuffer sb = new StringBuffer();
        if (signed && micro < 0) {
            sb.append('-');
        }
        sb.append(abs / 1000000).append('.').append(frac.substring(frac.length() - 6));
        if (!signed) {
            // Zero counts as positive here, so it gets N or E.
            sb.append(latitude ? (micro < 0 ? 'S' : 'N') : (micro < 0 ? 'W' : 'E'));
        }
        return sb.toString();
    }
}
