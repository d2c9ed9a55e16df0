/*
 * Opens a serial GPS connection from the comm: URL in Settings.locationSource and sets the
 * inherited input, connection and connected fields. connect adds a default baud rate when the URL
 * has no parameters and retries with a "nokia" prefix when the port is not found. For comm:at or
 * comm:AT ports it writes a start command, which disconnect answers with a stop command. Both
 * methods are synchronized on the instance, and disconnect can notify a thread waiting on that
 * monitor.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class GpsConnection extends GpsReader
{
    /**
     * Set on the first connect failure so later failures are not logged again; nothing shown
     * resets it.
     */
    private boolean errorReported = false;
    private DataOutputStream commandOut;
    private final static byte[] startCommand = {'$', 'S', 'T', 'A', '\r', '\n'};
    private final static byte[] stopCommand = {'$', 'S', 'T', 'O', '\r', '\n'};

    public synchronized final boolean connect()
    {
        try {
            // Non-comm: sources return false without touching the connection fields.
            if (Settings.locationSource.length() == 0 || !Settings.locationSource.startsWith("comm:"))
                return false;
            try {
                // Default to 9600 baud when no port parameters are given
                String url = Settings.locationSource;
                // Example: "comm:COM1" becomes "comm:COM1;baudrate=9600", while
                // "comm:COM1;baudrate=4800" is used unchanged.
                if (url.indexOf(';') < 0)
                    url += ";baudrate=9600";
                connection = Connector.open(url);
            } catch (ConnectionNotFoundException e) {
                ErrorLog2.logException(e, false, "Error connecting to " + Settings.locationSource);
                // Retry with the Nokia-specific prefix
                connection = Connector.open("nokia" + Settings.locationSource);
            }
            input = ((StreamConnection)connection).openDataInputStream();
            connected = true;

            ErrorLog2.logDebug("(Re-)connected to GPS");

            // If we need to send config commands, open an output stream
            commandOut = null;
            if (Settings.locationSource.startsWith("comm:at") || Settings.locationSource.startsWith("comm:AT")) {
                commandOut = ((StreamConnection)connection).openDataOutputStream();
                commandOut.write(startCommand);
                commandOut.flush();

                ErrorLog2.logDebug("Sent start command");
            }
        } catch (Exception e) {
            if (!errorReported) {
                errorReported = true;
                ErrorLog2.logException(e, false, "Error connecting to GPS");
            }
            // Any failure, including a failed retry, closes what was opened and leaves connected
            // false, without waking waiters.
            disconnect(false);
        }
        return connected;
    }

    public synchronized final void disconnect(boolean wake)
    {
        try {
            if (commandOut != null) {
                // A device that went away fails the stop command; the streams are closed anyway.
                try {
                    commandOut.write(stopCommand);
                    commandOut.flush();

                    ErrorLog2.logDebug("Sent stop command");
                } catch (IOException e) {
                    ErrorLog2.logException(e, false, "Error sending stop command");
                }

                commandOut.close();
            }
            // An IOException from any close skips the remaining closes, but the fields are still
            // cleared below.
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
        // Wake a thread waiting on this connection
        if (wake)
            notify();
    }
}
