// Stand-in GPS data: the track file named by the system property stubs.location.track, one
// "latitude,longitude[,speed m/s,course degrees]" line a position; played by the JSR-179 stand-in
// and, as NMEA sentences, by the Bluetooth GPS device stand-in.
package gpsdevice;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class Track {
    private final List<double[]> points = new ArrayList<>();

    public static Track load() throws IOException {
        String path = System.getProperty("stubs.location.track");
        if (path == null) throw new IOException("system property stubs.location.track is not set");
        Track t = new Track();
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.trim().split(",");
                if (f.length < 2 || line.trim().startsWith("#")) continue;
                t.points.add(new double[] {Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                        f.length > 2 ? Double.parseDouble(f[2]) : Double.NaN,
                        f.length > 3 ? Double.parseDouble(f[3]) : Double.NaN});
            }
        }
        if (t.points.isEmpty()) throw new IOException("no positions in " + path);
        return t;
    }

    /** Position i, the track repeating: {latitude, longitude, speed, course}. */
    public double[] get(int i) { return points.get(i % points.size()); }

    public static String rmc(double[] p, long time) {
        double knots = Double.isNaN(p[2]) ? 0 : p[2] * 3600 / 1852;
        return sentence(String.format(Locale.ROOT, "GPRMC,%s,A,%s,%.1f,%s,%s,,", utc(time, "HHmmss.SS"), latLon(p),
                knots, Double.isNaN(p[3]) ? "" : String.format(Locale.ROOT, "%.1f", p[3]), utc(time, "ddMMyy")));
    }

    public static String gga(double[] p, long time) {
        // Fix quality 1, 8 satellites, HDOP 1.0 and altitude 0 are fixed values here, unlike a
        // real receiver, which reports measured ones.
        return sentence("GPGGA," + utc(time, "HHmmss.SS") + "," + latLon(p) + ",1,08,1.0,0.0,M,0.0,M,,");
    }

    private static String latLon(double[] p) {
        double lat = Math.abs(p[0]), lon = Math.abs(p[1]);
        return String.format(Locale.ROOT, "%02d%07.4f,%s,%03d%07.4f,%s", (int) lat, (lat - (int) lat) * 60,
                p[0] < 0 ? "S" : "N", (int) lon, (lon - (int) lon) * 60, p[1] < 0 ? "W" : "E");
    }

    private static String utc(long time, String pattern) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(time));
    }

    private static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
        return String.format("$%s*%02X\r\n", body, sum);
    }
}
