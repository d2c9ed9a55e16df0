// Stand-in Bluetooth GPS receiver on BlueCove's emulated stack (bluecove-emu): a serial-port (btspp)
// service that streams $GPRMC/$GPGGA sentences made from the track file (Track), one position a second.
// Run alone (main) it also hosts the emulated Bluetooth network on RMI port 8090 of localhost (or
// -Dbluecove.emu.rmiRegistryPort); the app then runs with -Dbluecove.stack=emulator (and the same
// port). start() runs it all in-process (tests).
package gpsdevice;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;
import java.io.IOException;
import java.io.OutputStream;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothGpsDevice implements Runnable {
    private final Track track;

    private BluetoothGpsDevice(Track track) { this.track = track; }

    public static void main(String[] args) throws Exception {
        System.setProperty("bluecove.stack", "emulator");
        BlueCoveImpl.setConfigProperty("bluecove.emu.rmiRegistry", "true");
        new BluetoothGpsDevice(Track.load()).run();
    }

    /** Runs the emulated network, the app's default stack and the device in this JVM (tests). */
    public static void start() throws Exception {
        Track track = Track.load();
        System.setProperty("bluecove.stack", "emulator");
        Class<?> emu = Class.forName("com.intel.bluetooth.EmulatorTestsHelper"); // bluecove-emu, run time only
        emu.getMethod("startInProcessServer").invoke(null);
        emu.getMethod("runNewEmulatorStack", Runnable.class).invoke(null, (Runnable) () -> { // the app's device
            try {
                BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
            } catch (javax.bluetooth.BluetoothStateException e) {
                throw new IllegalStateException(e);
            }
        });
        emu.getMethod("runNewEmulatorStack", Runnable.class).invoke(null, new BluetoothGpsDevice(track));
    }

    public void run() {
        try {
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(
                    "btspp://localhost:" + new UUID(0x1101L) + ";name=GPS");
            for (int i = 0; ; ) {
                StreamConnection c = notifier.acceptAndOpen();
                try (OutputStream out = c.openOutputStream()) {
                    for (; ; i++) {
                        long now = System.currentTimeMillis();
                        out.write((Track.rmc(track.get(i), now) + Track.gga(track.get(i), now)).getBytes("US-ASCII"));
                        out.flush();
                        Thread.sleep(1000);
                    }
                } catch (IOException e) {
                    c.close(); // the receiver went away: wait for the next one
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
