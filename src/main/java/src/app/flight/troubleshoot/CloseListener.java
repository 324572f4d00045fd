/*
 * Closes the dialog when its button is pressed; the constructor ignores the view it is given.
 */
package app.flight.troubleshoot;

import android.content.DialogInterface;

public class CloseListener implements DialogInterface.OnClickListener {

    public CloseListener(ScaleDialogView view) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
