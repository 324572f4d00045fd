/*
 * Callback that DeviceInfo invokes after each fully decoded FEC payload.
 */
package app.trainer.ble;

public interface Listener {
  
  void notifyChanged();
}
