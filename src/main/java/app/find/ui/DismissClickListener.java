/*
 * Closes the dialog it is attached to; the FindView given to the constructor is not kept.
 */
package app.find.ui;

import android.content.DialogInterface;

/**
 * Closes the alert dialog.
 */
public class DismissClickListener implements DialogInterface.OnClickListener {
    public DismissClickListener(FindView v) {
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        dialog.dismiss();
    }
}
