/*
 * Opens the scale editing dialog when the confirmation dialog's positive button is pressed. The
 * field is prefilled with the captured scale at two decimals in the default locale, so 2.06 may
 * appear as "2,06", which ScaleConfirmListener accepts. OK applies the typed value, the neutral
 * button restores the default, and cancel only closes the dialog.
 */
package app.flight.troubleshoot;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.galmetix.app.gearconfig.R;

import java.util.Locale;

public class ScaleEditDialogListener implements DialogInterface.OnClickListener {

    public final ScaleDialogView view;

    public final float scale;
    public final Activity activity;

    public ScaleEditDialogListener(ScaleDialogView view, float scale, Activity a)
    {
        this.view = view;
        this.scale = scale;
        this.activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int w)
    {
        // Needs a non-null activity and a view whose rootView is still set, because both are
        // dereferenced without checks.
        View editView = activity.getLayoutInflater().inflate(R.layout.flight_mvpv_dialog, null);
        EditText input = editView.findViewById(R.id.advScaleEdit);

        if(input != null)
            input.setText(String.format(Locale.getDefault(), "%1.2f", this.scale));

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogStyle));
        builder.setTitle(view.rootView.getContext().getString(R.string.advanced_config_scale_title));
        builder.setView(editView);
        builder.setPositiveButton(view.rootView.getContext().getString(R.string.scan_setname_ok_buttontitle), new ScaleConfirmListener(this.view, input));
        builder.setNegativeButton(view.rootView.getContext().getString(R.string.scan_setname_cancel_buttontitle), new DismissListener(this.view));
        builder.setNeutralButton(view.rootView.getContext().getString(R.string.flight_troubleshoot_scale_factor_restore_default_title), new ScaleRestoreListener(this.view));
        // The dialog cannot be cancelled, so one of its three buttons must close it.
        builder.setCancelable(false);
        builder.show();

    }
}
