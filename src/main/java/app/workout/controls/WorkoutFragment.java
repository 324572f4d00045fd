/*
 * onCreateView builds a WorkoutControlsFragment view holder and a WorkoutControlsPresenter, links
 * them, and lets the holder inflate the layout. Lifecycle callbacks forward to the presenter's
 * request callbacks, and a full denial of the pending permissions can open the app settings
 * dialog.
 */
package app.workout.controls;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.permissions.BasePermissionRequest;
import app.permissions.PermissionFragment;
import app.permissions.PermissionRationaleListener;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class WorkoutFragment extends PermissionFragment {

    public WorkoutViewContract workoutView = null;
    public WorkoutActions workoutActions = null;
    public View rootView = null;

    /**
     * Only the holder's root view and actions link are cleared; workoutView and workoutActions
     * stay, so onDestroy can still reach the presenter.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        if(workoutView != null) {
            ((WorkoutControlsFragment) workoutView).clearViews();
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
        // This and the other forwarding callbacks do nothing until onCreateView has created the presenter.
        if(workoutActions != null) {
            workoutActions.onRequestCancelled();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing is reported to the presenter as onRequestFinished.
        if(workoutActions != null) {
            workoutActions.onRequestFinished();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(workoutActions != null) {
            // Destruction is reported to the presenter as onRequestStarted.
            workoutActions.onRequestStarted();
        }
    }

    /**
     * Order matters here: host is set before inflateLayout, which calls host.onRationaleRequested,
     * and the presenter gets the holder so the two are linked both ways before any click.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        workoutView = new WorkoutControlsFragment();
        if(getActivity() instanceof PermissionRationaleListener) ((WorkoutControlsFragment) workoutView).host = (PermissionRationaleListener) getActivity();
        workoutActions = new WorkoutControlsPresenter(this, workoutView);

        ((WorkoutControlsFragment) workoutView).actions = workoutActions;

        // inflate the layout
        rootView = ((WorkoutControlsFragment) workoutView).inflateLayout(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {

        if(permissionRequest == null) return;

        initPendingPermissions();

        if(requestCode == ((BasePermissionRequest) permissionRequest).requestCode) {

            // Background location is removed from the denied list, which changes the caller's
            // list, so it cannot spoil the match below.
            permissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            // Only a denial matching the pending set in size and content counts. For example, with
            // fine and coarse location pending, denying both plus background matches, while
            // denying only fine does not.
            if (pendingPermissions.containsAll(permissions) && permissions.size() == pendingPermissions.size()) {
                // On API 28 or lower any full match opens the settings dialog; on newer levels at
                // least one permission must also be permanently denied.
                if (Build.VERSION.SDK_INT <= 28 || EasyPermissions.somePermissionPermanentlyDenied(getActivity(), permissions)) {
                    new AppSettingsDialog.Builder(this).build().show();
                }
            }

        }
    }



}
