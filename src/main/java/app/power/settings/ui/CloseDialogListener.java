/*
 * Dismisses the dialog whose button was pressed and does nothing else; the constructor's view
 * argument is not stored.
 */
package app.power.settings.ui;

import android.content.DialogInterface;

public class CloseDialogListener implements DialogInterface.OnClickListener
{
    public CloseDialogListener(PowerSettingsViewImpl powerSettingsView) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
