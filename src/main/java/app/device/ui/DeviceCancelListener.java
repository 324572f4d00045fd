/*
 * Cancel handler that tells the presenter's ListController a dismiss was requested, then dismisses
 * the dialog.
 */
package app.device.ui;

import android.content.DialogInterface;

public class DeviceCancelListener implements DialogInterface.OnCancelListener {
    public final DeviceListPresenter view;

    public DeviceCancelListener(DeviceListPresenter devicePairingView) {
        this.view = devicePairingView;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public void onCancel(DialogInterface dialogInterface) {
        // view.listener is read at cancel time with no null check, so it must be set while the
        // dialog is showing.
        this.view.listener.onDismissRequested();
        dialogInterface.dismiss();
    }
}
