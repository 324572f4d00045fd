package app.bike.sensor;

import android.content.DialogInterface;

/**
 * if the floating dialog is dismissed,
 * go back to the previous screen
 */
public class ReloadDismissListener
        implements DialogInterface.OnDismissListener {
    public final FitEditorFragment fragment;

    public ReloadDismissListener(FitEditorFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        FitEditorFragment.popBackStack(fragment);
    }
}
