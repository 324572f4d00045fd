/*
 * Empty marker interface in the bridge package that declares no methods.
 */
package app.ble.gatt.bridge;

public interface BleEventListener {
}
