/*
 * Dismisses the dialog given to the constructor each time the view this listener is attached to is
 * clicked.
 */
package app.account.ui.profile;

import android.app.Dialog;
import android.view.View;

/**
 *  Click listener that dismisses the given dialog
 *
 */

public class DismissClickListener implements View.OnClickListener{

    /**
     * Fixed at construction, so one listener instance always closes the same dialog.
     */
    public final Dialog dialog;

    public DismissClickListener(ProfileView presenter, Dialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View view){
        dialog.dismiss();
    }
}
