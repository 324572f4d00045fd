/*
 * Handles OK on the diagnostic start prompt by seeding the view's four readout strings, opening
 * the live diagnostic dialog and then asking the listener to start logging. The dialog is kept in
 * view.diagnosticDialog so refreshDiagnosticMessage can replace its message as readings change.
 */
package app.power.settings.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.galmetix.app.gearconfig.R;

import java.util.Locale;

public class DiagnosticStartListener implements DialogInterface.OnClickListener
{
    public final PowerSettingsViewImpl view;

    public DiagnosticStartListener(PowerSettingsViewImpl view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();

        String message = "Starting diagnostic log...";

        // Placeholder readings: -1 for each gauge field and zero for the rest, formatted from the
        // string resources in the default locale.
        this.view.gaugeText = String.format(Locale.getDefault(),  this.view.rootView.getContext().getString(R.string.power_settings_diagnostic_gauge), -1, -1, -1);
        this.view.calcText = String.format(Locale.getDefault(), this.view.rootView.getContext().getString(R.string.power_settings_diagnostic_calc),0.0, 0.0);
        this.view.accelText = String.format(Locale.getDefault(), this.view.rootView.getContext().getString(R.string.power_settings_diagnostic_accel), 0, 0, 0);
        this.view.tempText = String.format(Locale.getDefault(), this.view.rootView.getContext().getString(R.string.power_settings_diagnostic_temp), 0.0, 0.0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.view.rootView.getContext());
        // Not cancelable, so only Done or Email can close it, and both clear diagnosticDialog.
        builder.setTitle(R.string.power_settings_diagnostic_data).setMessage(message)
                .setNegativeButton("Done", new DiagnosticDoneListener(this.view))
                .setPositiveButton("Email Diagnostic Data", new DiagnosticEmailListener(this.view))
                .setCancelable(false);

        this.view.diagnosticDialog = builder.show();

        // Called only after the dialog is stored, so refreshes prompted by the start already find
        // it.
        this.view.listener.onDiagnosticStart(this.view.deviceId);
    }

}
