/*
 * Hosts the FIT file manager screen. onCreateView creates a WorkoutHistoryFragment, uses the
 * layout it inflates as this fragment's root, and joins it to a FitManagerPresenter that becomes
 * both actions and the view's workoutView. Lifecycle events then go to the presenter's
 * RequestCallbacks: onResume to onRequestCancelled, which builds and loads the list; onPause to
 * onRequestFinished, which dismisses the undo snackbar; and onDestroy to onRequestStarted, which
 * releases the presenter's references.
 */
package app.fit.files;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.permissions.PermissionFragment;
import app.permissions.PermissionRationaleListener;

/**
 * Use to manage files on the device via Fit Manager
 *
 */
public class FitManagerFragment extends PermissionFragment {

	public FitManagerContract presenter = null;
	public FileActionListener actions = null;
	public View rootView = null;

	public FitManagerFragment() {
		super();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the view references so the destroyed layout is not kept, and lets the
		// WorkoutHistoryFragment run its own teardown first.
		rootView = null;
		if (presenter != null) {
			((WorkoutHistoryFragment) presenter).onDestroyView();
		}
		presenter = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// actions is set in onCreateView, which runs before onResume, so the file list is rebuilt
		// and reloaded on every resume.
		if (actions != null) {
			actions.onRequestCancelled();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (actions != null) {
			actions.onRequestFinished();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (actions != null) {
			actions.onRequestStarted();
		}
		actions = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The WorkoutHistoryFragment is never added through a fragment manager. Only its
		// onCreateView is called, so a new one is created each time this view is created.
		presenter = new WorkoutHistoryFragment();
		if (getActivity() instanceof PermissionRationaleListener) {
			((WorkoutHistoryFragment) presenter).host = (PermissionRationaleListener)getActivity();
		}
		rootView = ((WorkoutHistoryFragment) presenter).onCreateView(inflater, container, savedInstanceState);
		// The presenter gets this fragment for context and activity access, and gets the
		// WorkoutHistoryFragment as its view.
		actions = new FitManagerPresenter(this, presenter);
		((WorkoutHistoryFragment) presenter).workoutView = actions;
		return rootView;
	}
}
