package app.power.settings.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Click listener that dismisses the dialog and asks the listener to unpair the device
 */

public class UnpairClickListener implements View.OnClickListener
{
    public final PowerSettingsViewImpl view;
    public final BottomSheetDialog dialog;

    public UnpairClickListener(PowerSettingsViewImpl view, BottomSheetDialog dialog) {
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Dismisses first, even with no listener attached. deviceId is passed as-is and may be
        // null.
        dialog.dismiss();
        if (this.view.listener != null) {
            this.view.listener.onUnpair(this.view.deviceId);
        }
    }

}
