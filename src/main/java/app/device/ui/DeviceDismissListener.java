/*
 * Dialog button handler that tells the presenter's ListController a dismiss was requested, then
 * closes the dialog.
 */
package app.device.ui;

import android.content.DialogInterface;

public class DeviceDismissListener implements DialogInterface.OnClickListener {
    public final DeviceListPresenter view;

    public DeviceDismissListener(DeviceListPresenter devicePairingView) {
        this.view = devicePairingView;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // view.listener is read at click time with no null check, so it must be set while the
        // dialog is showing.
        this.view.listener.onDismissRequested();
        dialogInterface.dismiss();
    }
}
