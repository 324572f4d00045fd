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

public class WorkoutFragment extends PermissionFragment {

    public WorkoutViewContract workoutView = null;
    public WorkoutActions workoutActions = null;
    public View rootView = null;

    @Override
    public void A() {
        // Clears the view references but keeps workoutView and workoutActions.
        super.A();
        rootView = null;
        if(workoutView != null) {
            ((WorkoutView) workoutView).clearViews();
        }
    }

    @Override
    public void B() {
        super.B();
    }

    @Override
    public void C() {
        super.C();
    }

    @Override
    public void D() {
        super.D();
        // This and the other forwarding callbacks do nothing until a() has created the presenter.
        if(workoutActions != null) {
            workoutActions.onRequestCancelled();
        }
    }

    @Override
    public void E() {
        super.E();
    }

    @Override
    public void F() {
        super.F();
        if(workoutActions != null) {
            workoutActions.onRequestFinished();
        }
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }

    @Override
    public void z() {
        super.z();
        if(workoutActions != null) {
            workoutActions.onRequestStarted();
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each call builds a new view and presenter. host must be assigned before inflateLayout,
        // which calls host.onRationaleRequested.
        workoutView = new WorkoutView();
        if(j() instanceof PermissionRationaleListener) ((WorkoutView) workoutView).host = (PermissionRationaleListener) j();
        workoutActions = new WorkoutControlsPresenter(this, workoutView);

        ((WorkoutView) workoutView).actions = workoutActions;

        // inflate the layout
        rootView = ((WorkoutView) workoutView).inflateLayout(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void onPermissionsResult(int requestCode, List<String> permissions) {

        if(permissionRequest == null) return;

        initPendingPermissions();

        if(requestCode == ((BasePermissionRequest) permissionRequest).requestCode) {

            // This removes background location from the caller's list, so its grant does not
            // affect the match below.
            permissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            // Every granted permission must be pending and the counts must be equal. Order is
            // ignored.
            if (pendingPermissions.containsAll(permissions) && permissions.size() == pendingPermissions.size()) {
                // On API level 28 and lower the second check is skipped.
                if (Build.VERSION.SDK_INT <= 28 || k.a.e.d.a_2.a(j(), permissions)) {
                    new l.a.a.b_2.b_3(this).a().a();
                }
            }

        }
    }



}
