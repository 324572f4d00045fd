/*
 * Dialog button handler that only dismisses the dialog, leaving the workout file and the editor
 * screen unchanged.
 */
package app.bike.sensor;

import android.content.DialogInterface;

public class CancelDialogListener
        implements DialogInterface.OnClickListener {
    public CancelDialogListener(FitEditorFragment fragment) {
        super();
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
