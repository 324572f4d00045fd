/*
 * Dialog button handler that calls its FileSaver's downloadNext and then clears the saver's dialog
 * reference.
 */
package app.ble.profile;

import android.content.DialogInterface;

public class ActionClickListener implements DialogInterface.OnClickListener {

    public final FileSaver host;

    public ActionClickListener(FileSaver parent) {
        this.host = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        host.downloadNext();
        host.dialog = null;
    }
}
