/*
 * Dismiss handler for the load-error dialog. However the dialog is closed, the fragment back stack
 * is popped, returning from the editor.
 */
package app.bike.sensor;

import android.content.DialogInterface;

public class DismissRedrawListener
        implements DialogInterface.OnDismissListener {
    public final FitEditorFragment fragment;

    public DismissRedrawListener(FitEditorFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        FitEditorFragment.popBackStack(fragment);
    }
}
