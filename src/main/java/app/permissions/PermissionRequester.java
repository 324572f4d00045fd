package app.permissions;

/**
 * Marker type for the permission request held by a PermissionFragment.
 */
public interface PermissionRequester {

}
