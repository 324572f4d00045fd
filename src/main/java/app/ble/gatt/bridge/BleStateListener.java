/*
 * Empty interface; implementing it requires no methods and adds no behavior.
 */
package app.ble.gatt.bridge;

public interface BleStateListener{

}
