package app.find.ui;

import android.content.DialogInterface;

/**
 * Confirms toggling the status of a device, then closes the dialog.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final FindView view;
    public final String serial;

    public ConfirmClickListener(FindView v, String serialNumber) {
        view = v;
        serial = serialNumber;
    }

    /**
     * Needs view.presenter set; FindView.onDestroyView nulls it. The toggle is sent before the
     * dialog closes.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        view.presenter.toggleDevice(serial);
        dialog.dismiss();
    }
}
