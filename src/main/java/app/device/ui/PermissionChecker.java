/*
 * Permission request bound to a fragment that passes a fixed 16640 to the base class along with
 * either the full REQUIRED_PERMISSIONS set or a list the caller chooses.
 */
package app.device.ui;

import androidx.fragment.app.Fragment;

import app.permissions.BasePermissionRequest;
import app.permissions.PermissionGrantedListener;

public final class PermissionChecker extends BasePermissionRequest {
    /**
     * The full set adds coarse location and external storage read and write to the three entries
     * listed in BLUETOOTH_PERMISSIONS.
     */
    public static final String[] REQUIRED_PERMISSIONS = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    public static final String[] BLUETOOTH_PERMISSIONS = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN"};

    public PermissionChecker(Fragment fragment, PermissionGrantedListener permissionGrantedListener) {
        super(fragment, permissionGrantedListener, REQUIRED_PERMISSIONS, 16640);
    }

    /**
     * Lets a caller ask for a narrower list, such as BLUETOOTH_PERMISSIONS, with the same 16640
     * value.
     */
    public PermissionChecker(Fragment fragment, PermissionGrantedListener permissionGrantedListener, String[] strArr) {
        super(fragment, permissionGrantedListener, strArr, 16640);
    }
}
