/*
 * OK/Cancel dialog with two checkboxes seeded from Settings.gpsOn and Settings.assistedGps.
 * saveSettings copies the boxes back, switches the location source to the internal receiver,
 * persists the settings and asks MainCanvas to refresh the GPS command and the view.
 */
package unnamed;

import net.rim.device.api.system.Bitmap;
import net.rim.device.api.ui.Manager;
import net.rim.device.api.ui.component.CheckboxField;
import net.rim.device.api.ui.component.Dialog;
import net.rim.device.api.ui.container.DialogFieldManager;

public final class GpsSetupDialog extends Dialog {

  private static final String[] buttonLabels = {
    "OK",
    "Cancel"
  };

  private static final int[] buttonIds = { Dialog.OK, Dialog.CANCEL };
    
  private CheckboxField enableGpsField;
  private CheckboxField assistedGpsField;

  public GpsSetupDialog()
  {
      super( "GPS Setup", buttonLabels, buttonIds, Dialog.OK, Bitmap.getPredefinedBitmap( 0 ), 33554432L );
  
      // Enable GPS mirrors Settings.gpsOn; Allow Assisted GPS mirrors assistedGps == 1.
      enableGpsField = new CheckboxField( "Enable GPS", Settings.gpsOn );
      assistedGpsField = new CheckboxField( "Allow Assisted GPS", Settings.assistedGps==1);
      
      Manager delegate = getDelegate();
      // The checkboxes are inserted only when the dialog uses a DialogFieldManager with a custom
      // manager; otherwise they stay hidden and saveSettings stores their initial values
      // unchanged.
      if( delegate instanceof DialogFieldManager )
      {
          DialogFieldManager manager = (DialogFieldManager) delegate;
          Manager customManager = manager.getCustomManager();
          if( customManager != null )
          {
              customManager.insert( enableGpsField, 0 );
              customManager.insert( new Spacer( 5 ), 1 );
              customManager.insert( assistedGpsField, 2 );
          }
      }
  }
  
  public final void saveSettings()
  {
      Settings.gpsOn = enableGpsField.getChecked();
      Settings.assistedGps = assistedGpsField.getChecked() ? 1 : 0;

      // Saving always replaces any btspp URL, so BluetoothGpsConnection.connect would then return
      // false.
      Settings.locationSource = "Internal";

      MainCanvas.instance.gpsTracker.setActiveReceiver( 0, false );
      MainCanvas.instance.saveLastLocation();
      Settings.saveSettings();
      MainCanvas.instance.updateGpsCommand( true );
      MainCanvas.instance.refreshView( false );
  }
}
