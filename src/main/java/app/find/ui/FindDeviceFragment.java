package app.find.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.permissions.PermissionRationaleListener;

/**
 * Hosts the find screen. It creates the FindView and its FindPresenter in onCreateView and drops
 * both on teardown.
 */
public class FindDeviceFragment extends Fragment {

    public FindDeviceView view = null;
    public FindContract controller = null;
    public View rootView = null;

    @Override
    public void E() {
        super.E();
        if (controller != null) controller.onHostResume();
    }

    @Override
    public void F() {
        super.F();
        if ( controller != null ) controller.onHostPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new FindView();
        // host is set only when j() returns a PermissionRationaleListener; otherwise it stays
        // null.
        if ( j() instanceof PermissionRationaleListener) {
            ((FindView) view).host = (PermissionRationaleListener) j();
        }
        rootView = ((FindView) view).createView(inflater, container, savedInstanceState);
        // The view is created first so the presenter can take it; the presenter is then linked
        // back into the view.
        controller = new FindPresenter(this, view);
        ((FindView) view).presenter = (FindPresenter) controller;

        return rootView;
    }

    @Override
    public void z() {
        super.z();
        // The controller is told first, while the view is still attached.
        if (controller != null) controller.onHostDestroy();
        if (view != null) ((FindView) view).releaseViews();
        view = null;
        controller = null;
    }

    @Override
    public void A() {
        super.A();
        rootView = null;
        if (view != null) ((FindView) view).releaseViews();
        // Clearing view means a later teardown call skips releaseViews.
        view = null;
    }
}
