/*
 * Dialog button handler that only dismisses its dialog; the owner passed to the constructor is
 * ignored.
 */
package app.flight.settings;

import android.content.DialogInterface;

public class DismissOnlyListener implements DialogInterface.OnClickListener {
  public DismissOnlyListener(FlightSettingsView owner) {}
  
  public void onClick(DialogInterface param1DialogInterface, int param1Int) {
    param1DialogInterface.dismiss();
  }
}
