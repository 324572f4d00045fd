/*
 * Declares no methods; BleService.statusListener is typed with it.
 */
package app.ble.profile;

public interface StatusCallback {
}
