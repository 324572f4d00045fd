/*
 * Dialog button handler that tells the workout controls' actions that the disclosure was accepted,
 * then dismisses the dialog; view.actions must be set at click time.
 */
package app.workout.controls;

import android.content.DialogInterface;

public class AcceptDisclosureListener implements DialogInterface.OnClickListener {

    public final WorkoutControlsFragment view;

    public AcceptDisclosureListener(WorkoutControlsFragment view) {
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.view.actions.onDisclosureAccepted();
        dialog.dismiss();
    }

}
