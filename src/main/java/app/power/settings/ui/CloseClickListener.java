package app.power.settings.ui;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Click listener that dismisses the dialog and notifies the listener of the close
 */

public class CloseClickListener implements View.OnClickListener
{
    public final PowerSettingsViewImpl view;
    public final BottomSheetDialog dialog;

    public CloseClickListener(PowerSettingsViewImpl view, BottomSheetDialog dialog) {
        this.view = view;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The dialog still closes after releaseViews has cleared the listener, but no close is
        // reported then.
        dialog.dismiss();
        if (this.view.listener != null) {
            this.view.listener.onClose();
        }
    }

}
