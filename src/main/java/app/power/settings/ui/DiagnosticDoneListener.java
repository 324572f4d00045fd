/*
 * Done button of the live diagnostic dialog: dismisses it, clears view.diagnosticDialog so later
 * refreshes become no-ops, and reports onDiagnosticDone to the listener.
 */
package app.power.settings.ui;

import android.content.DialogInterface;

public class DiagnosticDoneListener implements DialogInterface.OnClickListener
{
    public final PowerSettingsViewImpl view;

    public DiagnosticDoneListener(PowerSettingsViewImpl view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        view.diagnosticDialog = null;
        view.listener.onDiagnosticDone();
    }

}
