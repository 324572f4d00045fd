/*
 * Used as the snackbar's undo action: passes the stored file name to the view's
 * workoutView.undoDelete, and does nothing if workoutView is unset.
 */
package app.fit.files;

import android.view.View;

/**
 * Listener used to restore the selected workout history item.
 */

public class UndoClickListener implements View.OnClickListener {

	public final WorkoutHistoryFragment view;
	public final String fileName;

	public UndoClickListener(WorkoutHistoryFragment view, String fileName) {
		this.view = view;
		this.fileName = fileName;
	}

	@Override
	public void onClick(View v) {
		if (view.workoutView != null) {
			view.workoutView.undoDelete(fileName);
		}
	}
}
