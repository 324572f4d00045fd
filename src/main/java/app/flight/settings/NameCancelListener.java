/*
 * Negative button of the rename dialog: it closes the dialog, then shows the cancel toast unless
 * the owner's rootView has been released.
 */
package app.flight.settings;

import android.content.DialogInterface;

import com.galmetix.app.gearconfig.R;

public class NameCancelListener implements DialogInterface.OnClickListener {
    public final FlightSettingsView owner;

    public NameCancelListener(FlightSettingsView owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface param1DialogInterface, int param1Int) {
        // Dismissing comes first, so the dialog closes even after the owner has released its
        // views.
        param1DialogInterface.dismiss();
        if (this.owner.rootView == null)
            return;
        if (this.owner.rootView.getContext() == null)
            return;
        this.owner.showToast(this.owner.rootView.getContext().getString(R.string.scan_setname_cancel_msg));
    }
}
