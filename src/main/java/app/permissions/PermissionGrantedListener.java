/*
 * Called by PermissionFragment once every pending permission has been granted.
 */
package app.permissions;

public interface PermissionGrantedListener {

    void onPermissionsGranted();

}
