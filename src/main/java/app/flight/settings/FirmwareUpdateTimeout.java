/*
 * Task that startFirmwareUpdate gives to its timer; when run, it closes the owner's progress
 * dialog and shows a retry toast.
 */
package app.flight.settings;

public class FirmwareUpdateTimeout implements Runnable {
  public final FlightSettingsView owner;
  
  public FirmwareUpdateTimeout(FlightSettingsView owner) {
    this.owner = owner;
  }
  
  public void run() {
    this.owner.dismissFirmwareProgress();
    this.owner.showToast("Firmware update timeout. Please try again");
  }
}
