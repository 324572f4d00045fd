package app.flight.settings;

import android.content.DialogInterface;

/**
 * Only closes the dialog; the owner argument is ignored.
 */
public class DismissListener2 implements DialogInterface.OnClickListener {
  public DismissListener2(FlightSettingsView owner) {}
  
  public void onClick(DialogInterface param1DialogInterface, int param1Int) {
    param1DialogInterface.dismiss();
  }
}
