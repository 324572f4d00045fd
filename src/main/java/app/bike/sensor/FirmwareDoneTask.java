/*
 * Finishes a firmware upgrade on the fragment: it shows a non-cancelable completion dialog when a
 * progress dialog exists and the fragment is attached. It then always clears the upgrade and busy
 * flags and pops every back-stack entry.
 */
package app.bike.sensor;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

import com.galmetix.app.gearconfig.R;

import java.util.Locale;

public class FirmwareDoneTask implements Runnable {
    public final FirmwareUpgradeFragment owner;

    public FirmwareDoneTask(final FirmwareUpgradeFragment owner){
        this.owner = owner;
    }

    @Override
    public void run() {
        // The dialog needs a live activity as its context; when any check fails the dialog is
        // skipped, but the flags below are still cleared.
        if (owner.progressDialog != null
                && owner.getActivity() != null
                && owner.isAdded()) {

            // Show message that upgrade is done
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(owner.getActivity());

            String alertMsg = String.format(Locale.getDefault(), owner.getString(R.string.firmware_upgrade_complete_msg));

            builder.setTitle(R.string.firmware_upgrade_complete_title)
                    .setMessage(alertMsg)
                    .setCancelable(false);

            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            builder.show();
        }

        owner.setUpgradeActive(false);

        owner.setBusy(false);

        // popBackStack only queues a pop, so the entry count does not drop inside the loop and one
        // pop is queued per entry; an IllegalStateException from the fragment manager is printed,
        // and the flags cleared above stay cleared.
        try {
            if (owner.getActivity() != null) {
                FragmentManager manager = owner.getActivity().getSupportFragmentManager();

                for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
                    manager.popBackStack();
                }
            }
        }catch(IllegalStateException e){
            e.printStackTrace();
        }

    }

}
