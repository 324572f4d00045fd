package app.flight.troubleshoot;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertController;

import com.galmetix.app.gearconfig.R;

import java.util.Locale;

/**
 * Positive button of the confirmation dialog: opens a dialog for typing a scale.
 */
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
        // Needs a non-null activity here, and below, a rootView not yet cleared by releaseViews.
        View editView = activity.getLayoutInflater().inflate(R.layout.flight_mvpv_dialog, null);
        EditText input = editView.findViewById(R.id.advScaleEdit);

        // Locale formatting may give "2,06"; ScaleConfirmListener turns the comma back into a
        // point.
        if(input != null)
            input.setText(String.format(Locale.getDefault(), "%1.2f", this.scale));

        d.b.k.g_2.a_2 builder = new d.b.k.g_2.a_2(new d.b.o.c_2(activity, R.style.AlertDialogStyle));
        AlertController.b_2 params = builder.a;
        params.f = view.rootView.getContext().getString(R.string.advanced_config_scale_title);
        params.v = editView;
        params.u = 0;
        params.w = false;
        builder.b(view.rootView.getContext().getString(R.string.scan_setname_ok_buttontitle), new ScaleConfirmListener(this.view, input));
        builder.a(view.rootView.getContext().getString(R.string.scan_setname_cancel_buttontitle), new DismissListener(this.view));
        // This is the same params object as above, so the neutral button lands on this dialog.
        AlertController.b_2 neutralParams = builder.a;
        neutralParams.m = view.rootView.getContext().getString(R.string.flight_troubleshoot_scale_factor_restore_default_title);
        neutralParams.n = new ScaleRestoreListener(this.view);
        neutralParams.o = false;
        builder.b();

    }
}
