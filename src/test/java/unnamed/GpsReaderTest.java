/*
 * Feeds NMEA sentences to a BluetoothGpsConnection, through its GpsReader base, and checks the
 * fields it parses. Coordinates are held in millionths of a degree: 4807.038 N is 48 + 7.038/60 =
 * 48.1173 degrees, so 48117300. Speed is in metres per hour: 22.4 knots × 1852 m = 41484.8, kept
 * as 41484.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** NMEA parsing of the GPS receivers' base (GpsReader). */
public class GpsReaderTest {
    @Test
    public void rmcAndGgaGivePositionAndSpeed() {
        GpsReader r = new BluetoothGpsConnection();
        assertNull(r.getPosition());
        r.processSentence("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
        assertEquals(48117300, r.latitude);
        assertEquals(11516666, r.longitude);
        assertEquals(41484, r.speed); // 22.4 knots in metres/hour
        r.processSentence("$GPGGA,123520,3301.1762,N,11712.1907,W,1,08,0.9,545.4,M,46.9,M,,*55");
        assertEquals(33.019603, r.getPosition().latitude, 1e-6);
        assertEquals(-117.203178, r.getPosition().longitude, 1e-6);
        // S and E flip both signs, and the empty speed and course fields do not stop the position
        // from being read.
        r.processSentence("$GPRMC,123522,A,3301.1762,S,11712.1907,E,,,230394,,*02");
        assertEquals(-33019603, r.latitude);
        assertEquals(117203178, r.longitude);
    }

    @Test
    public void ignoresNoFixBadChecksumAndBrokenSentences() {
        GpsReader r = new BluetoothGpsConnection();
        // Each sentence is rejected for a different reason, and none may set a position.
        r.processSentence("$GPRMC,123519,V,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*7D"); // void
        r.processSentence("$GPGGA,123521,3401.0000,S,11800.0000,W,0,00,,,M,,M,,*5A"); // quality 0
        r.processSentence("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6B"); // checksum
        r.processSentence("$GPGGA,1,x,N,y,W,1");
        r.processSentence("$");
        assertNull(r.getPosition());
    }
}
