package app.fit.files;

import com.google.android.material.snackbar.Snackbar;

/**
 * Callback used to act on the delete file flag
 */
public class UndoSnackbarCallback extends Snackbar.Callback {

	public final WorkoutHistoryFragment view;
	public final String fileName;

	public UndoSnackbarCallback(WorkoutHistoryFragment view, String fileName) {
		super();
		this.view = view;
		this.fileName = fileName;
	}

	@Override
	public void onDismissed(Snackbar snack, int event) {
		// Every dismissal except the undo action commits the delete. Undo leaves the
		// file in place.
		if ((event == Snackbar.Callback.DISMISS_EVENT_TIMEOUT) ||
				(event == Snackbar.Callback.DISMISS_EVENT_MANUAL) ||
				(event == Snackbar.Callback.DISMISS_EVENT_SWIPE) ||
				(event == Snackbar.Callback.DISMISS_EVENT_CONSECUTIVE)){
			// Permanently delete the item
			if (view.workoutView != null) {
				view.workoutView.deleteFile(fileName);
			}

		}
	}

}
