/*
 * Dialog button handler that only closes the dialog; the presenter given to the constructor is not
 * stored.
 */
package app.device.ui;

import android.content.DialogInterface;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public DismissClickListener(DeviceListPresenter devicePairingView) {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
