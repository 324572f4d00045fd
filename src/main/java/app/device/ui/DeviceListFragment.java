/*
 * Hosts the device list screen. onCreateView builds a DeviceListPresenter for the views and a
 * DevicePairingPresenter as the controller, makes the controller the presenter's listener, and
 * gives the activity to the shared DeviceManager. Lifecycle callbacks forward to the controller:
 * resume calls onRequestCancelled, pause onRequestFinished, destroy onRequestStarted. Destroying
 * the view releases the presenter's views.
 */
package app.device.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.devices.DeviceManager;
import app.permissions.PermissionFragment;
import app.permissions.PermissionRationaleListener;

public class DeviceListFragment extends PermissionFragment {
    /**
     * Filled lazily from DeviceManager.getInstance() by getAppManager; it is static, so all
     * instances of this fragment share it.
     */
    public static DeviceManager appManager = null;

    public DeviceScreen presenter = null;
    public ListController controller = null;
    public View rootView = null;

    public static DeviceManager getAppManager() {
        if (appManager == null) {
            appManager = DeviceManager.getInstance();
        }

        return appManager;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rootView is cleared before the presenter releases its views; the presenter object itself
        // stays until the next onCreateView replaces it.
        rootView = null;

        if (presenter != null) {
            ((DeviceListPresenter) presenter).releaseViews();
        }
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

        // controller stays null until onCreateView has run, so resuming before that does nothing.
        if (controller != null) {
            this.controller.onRequestCancelled();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (controller != null) {
            this.controller.onRequestFinished();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        // A new presenter and controller are made on every view creation, replacing any from an
        // earlier view.
        presenter = new DeviceListPresenter();

        // The navigator is set only when the value from getActivity() implements
        // PermissionRationaleListener.
        if (getActivity() instanceof PermissionRationaleListener) {
            DeviceListPresenter dlp = (DeviceListPresenter) presenter;
            PermissionRationaleListener prl = (PermissionRationaleListener)getActivity();
            dlp.navigator = prl;
        }

        rootView = ((DeviceListPresenter) presenter).createView(inflater, container, state);
        controller = new DevicePairingPresenter(this, presenter);
        ((DeviceListPresenter) presenter).listener = (DevicePairingPresenter) controller;
        // The activity is set on the shared DeviceManager each time the view is created.
        getAppManager().activity = getActivity();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (controller != null) {
            // Also skipped when onCreateView never ran.
            this.controller.onRequestStarted();
        }
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
