/*
 * Empty marker type; DeviceListPresenter implements it and ZeroOffsetErrorTask casts it back.
 */
package app.device.ui;

public interface DeviceScreen {
}
