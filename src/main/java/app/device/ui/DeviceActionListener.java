/*
 * Empty marker interface; DeviceListAdapter casts its listener to DevicePairingPresenter.
 */
package app.device.ui;

public interface DeviceActionListener {
}
