/*
 * Dialog button handler that tells the workout controls' actions that the disclosure was rejected,
 * then dismisses the dialog; view.actions must be set at click time.
 */
package app.workout.controls;

import android.content.DialogInterface;

public class DeclineDisclosureListener implements DialogInterface.OnClickListener {

    public final WorkoutControlsFragment view;

    public DeclineDisclosureListener(WorkoutControlsFragment view) {
        this.view = view;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.view.actions.onDisclosureRejected();
        dialog.dismiss();
    }
}
