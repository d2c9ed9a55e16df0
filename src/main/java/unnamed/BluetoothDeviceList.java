/*
 * Lets the user pick a Bluetooth device and yields a connection URL for it. show displays the list
 * and starts an inquiry when no device is known; deviceDiscovered collects devices and
 * inquiryCompleted redraws the list. Selecting a row starts a service search on that device, first
 * for the RFCOMM UUID, then for Serial Port, and serviceSearchCompleted reports DONE_COMMAND to
 * the inherited listener. The listener then calls fetch, which builds the URL from the first
 * collected record or falls back to channel 1 of the selected device.
 */
package unnamed;

import com.dranobex.Dranobex;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class BluetoothDeviceList
       extends BackgroundTask
       implements DiscoveryListener, CommandListener
{
    /**
     * Devices found by the current inquiry, in discovery order; row i of deviceList shows element
     * i once populateList runs.
     */
    private Vector devices;
    /**
     * Records from the selected device's service searches; cleared on each select, so fetch only
     * sees records of that device.
     */
    private Vector serviceRecords;
    private DiscoveryAgent agent;
    private RemoteDevice selectedDevice;

    /**
     * Searched first; 0x3 is the RFCOMM protocol UUID and 0x1101 the Serial Port service class
     * UUID of the Bluetooth standard.
     */
    private final UUID[] rfcommUuids = new UUID[] { new UUID( 0x3L ) };
    private final UUID[] serialPortUuids = new UUID[] { new UUID( 0x1101L ) };

    private UUID[] searchUuids;

    public final List deviceList;

    private final Command selectCommand = new Command( "Select", Command.SCREEN, 2001 );
    private final Command refreshCommand = new Command( "Refresh", Command.SCREEN, 2002 );

    public BluetoothDeviceList()
    {
        deviceList = new List( "Bluetooth Devices", List.IMPLICIT );

        devices = new Vector();
        serviceRecords = new Vector();
     
        deviceList.setSelectCommand(selectCommand);
        deviceList.addCommand( refreshCommand );
        deviceList.addCommand( CANCEL_COMMAND );
        deviceList.setCommandListener( this );

        populateList();
    }

    public final String fetch() throws Exception
    {
        // Return the connection url of the first (best) record
        if(serviceRecords.size() > 0 )
        {
            ServiceRecord record = (ServiceRecord) serviceRecords.elementAt( 0 );
            // No authentication or encryption is requested, and false means this side need not be
            // master of the link.
            return record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false );
        }
        else if(selectedDevice != null ){
          // Fall back to connecting without a serial port service (assume first is correct)
          return "btspp://" + selectedDevice.getBluetoothAddress() + ":1";
        }
        else{
          throw new Exception( "No Bluetooth Service Discovered" );
        }
    }

    /**
     * Rebuilds the rows from devices; every path leaves at least one row, so selecting index 0
     * below cannot fail.
     */
    private void populateList()
    {
        deviceList.deleteAll();

        int size = devices.size();
        if( size == 0 )
        {
            deviceList.append( "[No Device Found]", null );
        }
        else
        {
            // A device whose name cannot be read is listed by its address, so every device keeps
            // its row.
            for( int i = 0; i < size; i++ )
            {
                RemoteDevice device = (RemoteDevice) devices.elementAt( i );
                try
                {
                    deviceList.append( device.getFriendlyName( false ), null );
                }
                catch(IOException ex)
                {
                    ErrorLog2.logException( ex, false, "populateList()" );
                    deviceList.append( device.getBluetoothAddress(), null );
                }
            }
        }

        deviceList.setSelectedIndex( 0, true );
    }

    private void showMessage(String message )
    {
        deviceList.deleteAll();
        deviceList.append( message, null );
        deviceList.setSelectedIndex( 0, true );
    }

    /**
     * Shows the list again; an empty devices vector, on first use or after discovery failed to
     * start, triggers a new discovery.
     */
    public final void show()
    {
        populateList();

        Display.getDisplay( Dranobex.instance ).setCurrent( deviceList );

        if( devices.size() == 0 )
        {
            startDiscovery();
        }
    }

    /**
     * Cancelling only redisplays the list, so discovery restarts only when no device is known.
     */
    public final void cancel()
    {
        show();
    }

    public final void startDiscovery()
    {
        // Old devices and the old selection are dropped before the inquiry starts. On failure the
        // error is only logged: the list keeps its old rows while devices is empty, so a select
        // then does nothing.
        devices.removeAllElements();
        selectedDevice = null;

        try
        {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            localDevice.setDiscoverable( DiscoveryAgent.GIAC );

            agent = localDevice.getDiscoveryAgent();
            // Results arrive asynchronously through deviceDiscovered and inquiryCompleted; the
            // list shows Searching... until inquiryCompleted rebuilds it.
            agent.startInquiry( DiscoveryAgent.GIAC, this );

            showMessage( "Searching..." );
        }
        catch(Exception e)
        {
            ErrorLog2.logException( e, false, "Error with device discovery" );
        }
    }

    public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod)
    {
      try
      {
          btDevice.getFriendlyName( false );
      }
      catch(IOException e){
      }

      // indexOf relies on RemoteDevice equality, so a device reported twice is listed once.
      if(devices.indexOf( btDevice ) == -1 )
      {
          devices.addElement( btDevice );
      }
    }

    public void inquiryCompleted(int discType)
    {
        populateList();
    }

    /**
     * Records of both passes accumulate here; fetch uses only the first.
     */
    public void servicesDiscovered(int transId, ServiceRecord[] servRecord)
    {
        for(int i = 0; i < servRecord.length; i++)
        {
            serviceRecords.addElement( servRecord[i] );
        }
    }

    /**
     * If records were found, this is done. An empty first pass retries with Serial Port, and an
     * empty second pass, or one that cannot start, finishes anyway so fetch falls back to channel 1.
     * searchUuids holds the field itself, so == tells which pass ran.
     */
    public void serviceSearchCompleted(int transId, int respCode)
    {
        if(serviceRecords.size() > 0){
          listener.commandAction(DONE_COMMAND, deviceList);
        }
        else if (searchUuids == rfcommUuids)
        {
            searchUuids = serialPortUuids;

            try
            {
                agent.searchServices( null, searchUuids, selectedDevice, this );
            }
            catch(Exception e)
            {
                ErrorLog2.logException( e, false, "Error with service discovery" );
                listener.commandAction(DONE_COMMAND, deviceList);
            }
        }
        else{
          ErrorLog2.logDebug( "Serial port services not found, connecting to the first service available." );
          listener.commandAction(DONE_COMMAND, deviceList);
          }
    }

    public void commandAction(Command c, Displayable d)
    {
        if(d == deviceList){
            if(c == refreshCommand){
                startDiscovery();
            }
            else if (c== CANCEL_COMMAND){
              listener.commandAction(CANCEL_COMMAND, deviceList);
            }
            else if(c == selectCommand || c == List.SELECT_COMMAND )
            {
                // With no devices the only row is a placeholder message, so there is nothing to
                // select.
                if(devices.size() == 0 )
                {
                    return;
                }

                // The selected row index doubles as the devices index, which holds because
                // populateList appends rows in vector order.
                selectedDevice = (RemoteDevice) devices.elementAt( deviceList.getSelectedIndex() );
                serviceRecords.removeAllElements();
                // Each select restarts the two-pass search with an empty record list, beginning
                // with the RFCOMM UUID.
                searchUuids = rfcommUuids;

                try
                {
                    agent.searchServices( null, searchUuids, selectedDevice, this );
                }
                catch(Exception e)
                {
                    // A search that cannot start (an inquiry still running) finishes like an empty
                    // second pass, so fetch falls back to channel 1.
                    ErrorLog2.logException( e, false, "Error with service discovery" );
                    listener.commandAction(DONE_COMMAND, deviceList);
                }
            }

        }
    }
}
