/*
 * Cancel button of the spoke quality detail dialog; it only dismisses the dialog and ignores the
 * view passed in.
 */
package app.flight.settings.diagnostic;

import android.content.DialogInterface;

public class FlightDiagnosticDismissListener implements DialogInterface.OnClickListener {
  public FlightDiagnosticDismissListener(FlightDiagnosticView owner) {}
  
  public void onClick(DialogInterface param1DialogInterface, int param1Int) {
    param1DialogInterface.dismiss();
  }
}
