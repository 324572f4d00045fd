package app.power.settings.ui;

import android.view.View;

import e.e.a.d.r.b_2;

/**
 * Click listener that dismisses the dialog and notifies the listener of the close
 */

public class CloseClickListener implements View.OnClickListener
{
    public final PowerSettingsViewImpl view;
    public final b_2 dialog;

    public CloseClickListener(PowerSettingsViewImpl view, b_2 dialog) {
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
