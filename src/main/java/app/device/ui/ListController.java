/*
 * User actions forwarded by DeviceListPresenter and its dialog listeners, adding to
 * RequestCallbacks.
 */
package app.device.ui;

import app.ble.profile.ScanCallback2;
import app.permissions.RequestCallbacks;

public interface ListController extends RequestCallbacks {
    void onZeroConfirm();

    void onItemClick();

    void onDismissRequested();

    /**
     * The dialog listeners pass the list position first, then the two device ids; the flag is true
     * from DeviceActionConfirmListener and false from DeviceRemoveListener.
     */
    void applyDevice(int deviceId, String deviceName, String editText, ScanCallback2.DeviceType fileType, boolean sendPerformanceData);

    void onCheckChanged(boolean settingsConfirmed);

    void onAddDevice();
}
