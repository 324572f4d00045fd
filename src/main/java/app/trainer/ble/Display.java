/*
 * Declares an empty type; DeviceInfo casts any display it is given to FlightPresenter.
 */
package app.trainer.ble;

public interface Display {
}
