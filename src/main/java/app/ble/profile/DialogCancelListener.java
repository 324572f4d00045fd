/*
 * When the dialog is cancelled, dismisses it if present, marks the owning FileSaver as not
 * completed, calls its finish and clears its dialog reference, in that order.
 */
package app.ble.profile;

import android.content.DialogInterface;

public class DialogCancelListener implements DialogInterface.OnCancelListener {

    public final FileSaver host;

    /**
     * Dialog cancel handler
     */

    public DialogCancelListener(FileSaver parent) {
        this.host = parent;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
        host.completed = false;
        host.finish();
        host.dialog = null;
    }
}
