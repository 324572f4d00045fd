/*
 * Holds one runtime permission request for a fragment: the permission array, the request code, and
 * a listener to call once all permissions are granted. When the fragment is a PermissionFragment,
 * the constructor links it back to this request so the fragment's result callbacks can find it.
 * hasPermissions() checks each permission against the fragment's activity, and
 * requestPermissions() asks the system for them. release() breaks the links in both directions.
 */
package app.permissions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.Arrays;

public abstract class BasePermissionRequest implements PermissionRequester {

    public Fragment fragment = null;
    public PermissionGrantedListener listener = null;
    public final String[] permissions;
    public final int requestCode;

    /**
     * The array is kept as passed, not copied, so later changes to the caller's array show
     * through. A PermissionFragment gets this request as its permissionRequest, replacing any
     * earlier one.
     */
    public BasePermissionRequest(@NonNull Fragment fragment, @NonNull PermissionGrantedListener listener,
                          @NonNull String[] permissions, @NonNull int requestCode){

        this.fragment = fragment;
        this.listener = listener;
        this.requestCode = requestCode;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if (Arrays.asList(permissions).contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                this.permissions = permissions ;
            }else{
                this.permissions = permissions ;
            }
        }else{

            this.permissions = permissions ;
        }

        if (fragment instanceof PermissionFragment) {
            ((PermissionFragment) fragment).permissionRequest = this;
        }

    }

    /**
     * Unlinks the fragment before dropping it, so its later result callbacks find no request and
     * do nothing.
     */
    public void release() {
        if (fragment instanceof PermissionFragment) {
            ((PermissionFragment) fragment).permissionRequest = null;
        }
        fragment = null;
        listener = null;
    }



    /**
     * Returns false with no fragment or activity, and as soon as one permission is not granted; an
     * empty array gives true. Below API 23, permissions are granted at install time, so it returns
     * true.
     */
    public boolean hasPermissions() {

        if (fragment == null || fragment.getActivity() == null) {
            return false;
        } else {
            try {
                FragmentActivity context = fragment.getActivity();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(context != null){
                        for(String perm : permissions){
                            if(ContextCompat.checkSelfPermission(context,perm) != PackageManager.PERMISSION_GRANTED){
                                return  false;
                            }
                        }
                        return  true;
                    }else {
                        throw  new IllegalArgumentException("Can't check permissions for null context");
                    }
                }
                Log.w("EasyPermissions", "hasPermissions: API version < M, returning true by default");
                return true;
            } catch (NullPointerException npe) {
                //activity destroyed.
                return false;
            }
        }
    }

   // Demande de permission
    public void requestPermissions() {
        // Request permission
        if (fragment != null) {
            // Throws when the fragment is not attached. A null fragment, e.g. after release(),
            // makes the call do nothing.
            Object host = fragment.getHost();
            if (host == null) {
                throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
            }
            FragmentActivity activity = fragment.getActivity();
            // A code of -1 goes through the activity instead of the fragment, so the result is
            // delivered to the activity.
            if (requestCode == -1) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            } else {
                // The fragment's request index goes in the upper 16 bits and the request code in the
                // lower 16, so the result comes back to this fragment.
                fragment.requestPermissions(permissions, requestCode);
            }
        }
    }
}
