/*
 * Hosts the find screen. onCreateView builds a FindView, gives it the activity as permission host
 * when the activity supports that, inflates its root, then creates a FindPresenter and links it
 * back into the view. Resume, pause and destroy are forwarded to the controller as
 * onRequestCancelled, onRequestFinished and onRequestStarted.
 */
package app.find.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.permissions.PermissionRationaleListener;

public class FindDeviceFragment extends Fragment {

    public FindDeviceView view = null;
    public FindContract controller = null;
    public View rootView = null;

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) controller.onRequestCancelled();
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( controller != null ) controller.onRequestFinished();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new FindView();
        // host is set only when getActivity() returns a PermissionRationaleListener; otherwise it stays
        // null.
        if ( getActivity() instanceof PermissionRationaleListener) {
            ((FindView) view).host = (PermissionRationaleListener) getActivity();
        }
        rootView = ((FindView) view).onCreateView(inflater, container, savedInstanceState);
        // The presenter is created after the view inflates, so the view has no presenter during
        // its own onCreateView.
        controller = new FindPresenter(this, view);
        ((FindView) view).presenter = (FindPresenter) controller;

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (controller != null) controller.onRequestStarted();
        if (view != null) ((FindView) view).onDestroyView();
        view = null;
        controller = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        // view is nulled here, so onDestroy, which runs later, skips its own onDestroyView call on
        // the same FindView.
        if (view != null) ((FindView) view).onDestroyView();
        view = null;
    }
}
