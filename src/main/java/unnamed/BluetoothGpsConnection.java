/*
 * Opens the GPS serial stream named by Settings.locationSource when it is a btspp URL, on top of
 * GpsReader. turnOn flags a resume so the next connect tries again.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class BluetoothGpsConnection extends GpsReader {
  private boolean errorReported;
  private boolean resumeRequested;
  private boolean wasOpened;

  public synchronized final void turnOn() {
    this.resumeRequested = true;
    super.turnOn();
  }
  public synchronized final boolean connect() {
    // Connects only after turnOn() or once a connection has succeeded; otherwise returns the
    // current state.
    if(!(resumeRequested || wasOpened)) return this.connected;
    // The resume flag is spent even when the source is not a btspp URL, so such a source is not
    // retried until turnOn runs again, unless a connection once succeeded.
    this.resumeRequested = false;
    try
    {
      String lsettings = Settings.locationSource;
      if(lsettings.length() == 0 || !lsettings.startsWith("btspp://")) return false;
      this.connection = Connector.open(Settings.locationSource);
      this.input = ((StreamConnection)this.connection).openDataInputStream();
      this.connected = true;
      this.wasOpened = true;
      ErrorLog2.logDebug("(Re-)connected to GPS");
    }
    catch(Exception e) {
      if(!this.errorReported) {
        this.errorReported = true;
        ErrorLog2.logException(e, false, "Error connecting to GPS");
      }
      disconnect(false);
    }

    return this.connected;
  }
}
