package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Base of the GPS receivers: keeps the source open, reads NMEA sentences from it and holds the
 * last fix. Coordinates are microdegrees, -1000000000 until the first fix; speed is metres/hour.
 */
public abstract class GpsReader extends PausableWorker {
    public boolean connected;
    public Connection connection;
    public DataInputStream input;
    public boolean started;
    public int latitude = -1000000000;
    public int longitude = -1000000000;
    public int speed;

    /** Opens the source; a receiver without one (the internal GPS) is always usable. */
    public boolean connect() {
        return true;
    }

    public synchronized void disconnect(boolean wake) {
        try {
            if (input != null)
                input.close();
            if (connection != null)
                connection.close();
        } catch (IOException e) {
            ErrorLog2.logException(e, false, "Error closing connection");
        }
        input = null;
        connection = null;
        connected = false;
        if (wake)
            notify();
    }

    /** True while the source is open; a running receiver tries to open it. */
    public boolean isReady() {
        if (!connected && running)
            connected = connect();
        return connected;
    }

    /** Waits a while before the next try; turnOn, pause and disconnect cut it short. */
    public synchronized void backOff() {
        try {
            wait(5000L);
        } catch (InterruptedException e) {}
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        disconnect(true);
    }

    public GeoPoint getPosition() {
        if (latitude == -1000000000 || longitude == -1000000000)
            return null;
        return new GeoPoint(longitude / 1000000D, latitude / 1000000D);
    }

    public void run() {
        while (!paused) {
            if (!isReady()) {
                backOff();
                continue;
            }
            try {
                String line = input == null ? null : LineReader.readLine(input);
                if (line == null)
                    disconnect(false);
                else
                    processSentence(line);
            } catch (IOException e) {
                disconnect(false);
            }
        }
    }

    /**
     * Takes the position of a $GPRMC (status A) or $GPGGA (fix quality above 0) sentence and the
     * speed of $GPRMC (knots). Sentences with a wrong checksum or broken fields are ignored.
     */
    public void processSentence(String sentence) {
        int star = sentence.indexOf('*');
        if (star >= 0) {
            int sum = 0;
            for (int i = 1; i < star; i++)
                sum ^= sentence.charAt(i);
            try {
                if (Integer.parseInt(sentence.substring(star + 1).trim(), 16) != sum)
                    return;
            } catch (NumberFormatException e) {
                return;
            }
            sentence = sentence.substring(0, star);
        }
        String[] fields = MiscUtils.split(sentence, ',');
        try {
            if (fields[0].equals("$GPRMC") && fields.length > 7 && fields[2].equals("A")) {
                setPosition(fields[3], fields[4], fields[5], fields[6]);
                if (fields[7].length() > 0)
                    speed = (int) (Double.parseDouble(fields[7]) * 1852D);
            } else if (fields[0].equals("$GPGGA") && fields.length > 6 && fields[6].length() > 0 && !fields[6].equals("0")) {
                setPosition(fields[2], fields[3], fields[4], fields[5]);
            }
        } catch (RuntimeException e) {
            // NumberFormatException or a short field: not a usable sentence
        }
    }

    private void setPosition(String lat, String ns, String lon, String ew) {
        int la = toMicroDegrees(lat, 2);
        int lo = toMicroDegrees(lon, 3);
        latitude = ns.equals("S") ? -la : la;
        longitude = ew.equals("W") ? -lo : lo;
    }

    /** "ddmm.mmmm" (degDigits 2) or "dddmm.mmmm" (3) to microdegrees. */
    private static int toMicroDegrees(String value, int degDigits) {
        int degrees = Integer.parseInt(value.substring(0, degDigits));
        double minutes = Double.parseDouble(value.substring(degDigits));
        return (int) (degrees * 1000000D + minutes * 1000000D / 60D);
    }
}
