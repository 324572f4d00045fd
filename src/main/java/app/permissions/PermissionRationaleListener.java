/*
 * Callbacks for showing a permission rationale and for reporting one denied permission.
 */
package app.permissions;

public interface PermissionRationaleListener {

    void onRationaleRequested();

    void onPermissionDenied(String perm);

}
