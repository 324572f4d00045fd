/*
 * Dismisses the dialog when its button is pressed; the view passed in is neither stored nor used.
 */
package app.flight.troubleshoot;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {

    public DismissListener(ScaleDialogView view) {
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
