/*
 * Email button of the live diagnostic dialog: dismisses it and clears view.diagnosticDialog as
 * Done does, but asks the listener to email the data instead.
 */
package app.power.settings.ui;

import android.content.DialogInterface;

public class DiagnosticEmailListener implements DialogInterface.OnClickListener
{
    public final PowerSettingsViewImpl view;

    public DiagnosticEmailListener(PowerSettingsViewImpl view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        view.diagnosticDialog = null;
        view.listener.onEmailDiagnostic();
    }
}
