/*
 * Dismisses the dialog whose button was pressed, nothing more; it is the Cancel button of the
 * diagnostic start prompt.
 */
package app.power.settings.ui;

import android.content.DialogInterface;

public class DismissOnlyListener implements DialogInterface.OnClickListener
{
    public DismissOnlyListener(PowerSettingsViewImpl diagnosticDialog) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
