/*
 * Declares an empty interface in the trainer BLE package, with no methods.
 */
package app.trainer.ble;

public interface Sensor2 {
}
