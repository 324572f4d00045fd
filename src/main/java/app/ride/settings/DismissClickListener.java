/*
 * Click handler that only dismisses the dialog it was given; the long-press listener passed to the
 * constructor is not stored.
 */
package app.ride.settings;

import android.app.Dialog;
import android.view.View;

//Dismisses dialog associated with callback
public class DismissClickListener implements View.OnClickListener {

    public final Dialog dialog;

    public DismissClickListener(RideLongPressListener longPressListener, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
