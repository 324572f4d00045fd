package app.device.ui;

import android.content.DialogInterface;

import app.ble.profile.ScanCallback2;

/**
 * Matches DeviceActionConfirmListener except that it passes false as applyDevice's last flag.
 */
public class DeviceRemoveListener implements DialogInterface.OnClickListener {
    public final DeviceListPresenter view;
    public final int index;
    public final String name;
    public final String address;
    public final ScanCallback2.DeviceType device;

    public DeviceRemoveListener(DeviceListPresenter devicePairingView, int i, String str, String str2, ScanCallback2.DeviceType auBoMode) {
        this.view = devicePairingView;
        this.index = i;
        this.name = str;
        this.address = str2;
        this.device = auBoMode;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // Fields captured at construction go to applyDevice in order, before the dialog is
        // dismissed.
        this.view.listener.applyDevice(this.index, this.name, this.address, this.device, false);
        dialogInterface.dismiss();
    }
}
