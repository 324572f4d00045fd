/*
 * Dialog-capable fragment that builds the ride settings view, wires a presenter to it, and drives
 * the presenter through its request callbacks as lifecycle hooks. Resume attaches to the trainer,
 * pause detaches, and destroy drops the presenter's references. dialogMode decides whether the
 * presenter sizes a dialog window or sets up the action bar.
 */
package app.ride.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.permissions.PermissionRationaleListener;

import androidx.fragment.app.DialogFragment;

public class RideSettingsFragment extends DialogFragment {

    public RideView rideView = null;
    public RideController rideController = null;

    public View rootView = null;

    public boolean dialogMode = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(rideController != null) {
            rideController.onRequestStarted();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the view's root and controller stops slider releases from reaching the
        // presenter after the views are gone.
        rootView = null;
        if(rideView != null) {
            ((RideSettingsView)rideView).clearReferences();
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

        if(rideController != null) {
            // setDialogMode must come before onRequestCancelled, which reads the flag to choose
            // between sizing the dialog and configuring the action bar.
            rideController.setDialogMode(dialogMode);
            rideController.onRequestCancelled();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(rideController != null) {
            rideController.onRequestFinished();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rideView = new RideSettingsView();

        // The host must be set before createView, which calls host.onRationaleRequested at its
        // start.
        if(getActivity() instanceof PermissionRationaleListener) {
            ((RideSettingsView)rideView).host = (PermissionRationaleListener)(getActivity());
        }

        rootView = ((RideSettingsView)rideView).createView(inflater, container, savedInstanceState);

        // The presenter is created after the view is inflated and is then handed back to the view,
        // whose slider listeners call it.
        rideController = new RideSettingsPresenter(this, rideView);
        ((RideSettingsView)rideView).controller = rideController;

        return rootView;
    }

}
