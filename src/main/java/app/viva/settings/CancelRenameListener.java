/*
 * Negative-button handler for the rename dialog that SettingsPresenterImpl.onNameChangeClicked
 * builds. It closes the dialog and shows a short cancel toast, and the device name is left as it
 * was. The toast text is looked up through the context of the view holder's root view.
 */
package app.viva.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.galmetix.app.gearconfig.R;

public class CancelRenameListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public final SettingsViewHolder viewHolder;
    public CancelRenameListener(SettingsViewHolder viewHolder, Activity activity) {
        this.viewHolder = viewHolder;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();



        Toast toast = Toast.makeText(activity, this.viewHolder.rootView.getContext().getString(R.string.scan_setname_cancel_msg), Toast.LENGTH_SHORT);
        toast.show();
    }
}
