/*
 * Callbacks that DeviceHostFragment hands to its DeviceScanView as listener, adding item, refresh
 * and reset events to RequestCallbacks.
 */
package app.device.host;

import app.permissions.RequestCallbacks;
import app.scan.DeviceListAdapter;

public interface DeviceScanListener extends RequestCallbacks {
    void onDeviceItemClicked(int i, int i2);

    void handleEvent(DeviceListAdapter.DeviceItem deviceItem);

    void refresh();

    void reset();
}
