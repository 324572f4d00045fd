package app.power.settings.ui;

import android.content.DialogInterface;

/**
 * Click listener that tells the listener the dialog was cancelled
 */

public class DialogCancelListener implements DialogInterface.OnClickListener
{
    public final PowerSettingsViewImpl view;

    public DialogCancelListener(PowerSettingsViewImpl view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Only notifies, with no dismiss call here, unlike the other listeners. listener must be
        // non-null.
        this.view.listener.onDialogCancelled();
    }
}
