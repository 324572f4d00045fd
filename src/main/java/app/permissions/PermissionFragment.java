/*
 * Base fragment that receives permission results through EasyPermissions. It tells the linked
 * request's listener only once every requested permission has been granted. pendingPermissions is
 * filled lazily from the request's array and shrinks as grants arrive, and background location is
 * left out of the tally. If a denial covers all pending permissions and one of them is permanently
 * denied, the app settings dialog opens. A result with code 16061 is rechecked in
 * onActivityResult().
 */
package app.permissions;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public abstract class PermissionFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    /**
     * Cast to BasePermissionRequest wherever it is used, so it must be one.
     */
    public PermissionRequester permissionRequest;

    /**
     * null means not yet started or fully granted. It is built from a copy of the request's array,
     * so removing entries never touches the request.
     */
    public ArrayList<String> pendingPermissions = null;

    public void initPendingPermissions() {
        if (pendingPermissions == null) {
            pendingPermissions = new ArrayList<String>( new ArrayList<>(Arrays.asList(
                    ((BasePermissionRequest) permissionRequest).permissions)));
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode,  List<String> perms) {
        // suppression de android.permission.ACCESS_BACKGROUND_LOCATION
        if (permissionRequest != null) {
            initPendingPermissions();
            if (requestCode == ((BasePermissionRequest) permissionRequest).requestCode) {
                perms.remove("android.permission.ACCESS_BACKGROUND_LOCATION");
                // The dialog opens only when the denial covers exactly the pending set. Example:
                // pending [fine, coarse] and denied [fine, coarse, background] give [fine, coarse]
                // after the removal, which matches. A denial of [fine] alone does not.
                if (pendingPermissions.containsAll(perms) && perms.size() == pendingPermissions.size()) {
                     if (EasyPermissions.somePermissionPermanentlyDenied(getActivity(), perms)) {
                        getClass().getSimpleName();

                        new AppSettingsDialog.Builder(this).build().show();
                    }
                }
            }
        }
    }

    /**
     * Grants for this request's code or 16061 shrink the pending list, and the listener fires when
     * it is empty. Pending is then reset to null, so a later request starts again from the full
     * array.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (permissionRequest != null) {
            initPendingPermissions();
            if (requestCode == ((BasePermissionRequest) permissionRequest).requestCode || requestCode == 16061) {
                // suppression de android.permission.ACCESS_BACKGROUND_LOCATION
                pendingPermissions.removeAll(perms);
                pendingPermissions.remove("android.permission.ACCESS_BACKGROUND_LOCATION");
            }
            if ((requestCode == ((BasePermissionRequest) permissionRequest).requestCode || requestCode == 16061) && pendingPermissions.size() == 0) {
                getClass().getSimpleName();
                pendingPermissions = null;
                BasePermissionRequest request = (BasePermissionRequest) this.permissionRequest;
                int grantedCode = request.requestCode;
                if (request.listener != null && (grantedCode == request.requestCode || grantedCode == 16061)) {
                    request.listener.onPermissionsGranted();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        getClass().getSimpleName();
        // EasyPermissions splits the raw results into granted and denied, then calls the matching
        // callbacks on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    /**
     * For 16061, passes the permissions now held to onPermissionsGranted(), which removes them from the pending
     * list and notifies the listener once it is empty.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 16061 && permissionRequest != null ) {
            ArrayList<String> granted = new ArrayList<String>();
            for (String perm : ((BasePermissionRequest) permissionRequest).permissions) {
                // Permissions still missing stay pending, so the listener is not called until they
                // are granted too.
                if (EasyPermissions.hasPermissions(getActivity(), perm)) {
                    granted.add(perm);
                }
            }
            onPermissionsGranted(requestCode, granted);
        }

    }
}
