package app.device.ui;

import android.content.DialogInterface;

import app.ble.profile.ScanCallback2;

/**
 * Matches DeviceRemoveListener except that it passes true as applyDevice's last flag.
 */
public class DeviceActionConfirmListener implements DialogInterface.OnClickListener {
    public final DeviceListPresenter view;
    public final int index;
    public final String deviceId;
    public final String secondaryDeviceId;
    public final ScanCallback2.DeviceType deviceType;

    public DeviceActionConfirmListener(DeviceListPresenter devicePairingView, int position, String deviceId, String secondaryDeviceId, ScanCallback2.DeviceType deviceType) {
        this.view = devicePairingView;
        this.index = position;
        this.deviceId = deviceId;
        this.secondaryDeviceId = secondaryDeviceId;
        this.deviceType = deviceType;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // The captured index, device ids and device type go to applyDevice in order, before the
        // dialog is dismissed.
        this.view.listener.applyDevice(this.index, this.deviceId, this.secondaryDeviceId, this.deviceType, true);
        dialogInterface.dismiss();
    }
}
