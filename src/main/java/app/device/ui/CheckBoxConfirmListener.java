/*
 * Dialog button handler that reports a checkbox's checked state to the presenter's ListController
 * and then closes the dialog.
 */
package app.device.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

import androidx.appcompat.widget.AppCompatCheckBox;

public class CheckBoxConfirmListener implements DialogInterface.OnClickListener {
    public final DeviceListPresenter view;
    public final AppCompatCheckBox checkBox;

    public CheckBoxConfirmListener(DeviceListPresenter devicePairingView, AppCompatCheckBox appCompatCheckBox) {
        this.view = devicePairingView;
        this.checkBox = appCompatCheckBox;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // The controller is read at click time, not at construction, so after releaseViews nulls
        // it only the dismiss happens; a null checkbox likewise skips the report.
        ListController listener = this.view.listener;
        if (listener != null) {
            CheckBox checkBox = this.checkBox;
            if (checkBox != null) {
                listener.onCheckChanged(checkBox.isChecked());
            }
        }
        dialogInterface.dismiss();
    }
}
