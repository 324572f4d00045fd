/*
 * Empty marker type; DeviceHostFragment stores its DeviceScanView through it.
 */
package app.device.host;

public interface HostPresenter {
}
