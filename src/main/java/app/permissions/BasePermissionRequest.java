package app.permissions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import d.l.d.o;

import java.util.Arrays;

/**
 * Holds one permission request for a fragment. When the fragment is a PermissionFragment,
 * construction registers this request on it and release() clears that link again.
 */
public abstract class BasePermissionRequest implements PermissionRequester {

    public Fragment fragment = null;
    public PermissionGrantedListener listener = null;
    public final String[] permissions;
    public final int requestCode;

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

        // The fragment's result callbacks cast permissionRequest back to BasePermissionRequest to
        // read the permissions and request code, so this link must be set before any result
        // arrives.
        if (fragment instanceof PermissionFragment) {
            ((PermissionFragment) fragment).permissionRequest = this;
        }

    }

    /**
     * After release, hasPermissions() returns false and requestPermissions() does nothing, since
     * both check fragment for null first.
     */
    public void release() {
        if (fragment instanceof PermissionFragment) {
            ((PermissionFragment) fragment).permissionRequest = null;
        }
        fragment = null;
        listener = null;
    }



    /**
     * Returns true only if every listed permission is granted, so an empty array gives true on API
     * M and above. Below M it always returns true. A NullPointerException during the check counts
     * as not granted.
     */
    public boolean hasPermissions() {

        if (fragment == null || fragment.j() == null) {
            return false;
        } else {
            try {
                d.l.d.e_2 context = fragment.j();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(context != null){
                        for(String perm : permissions){
                            if(d.i.e.a_2.a(context,perm) != PackageManager.PERMISSION_GRANTED){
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
            o host = fragment.d2;
            if (host == null) {
                throw new IllegalStateException("Fragment " + fragment + " not attached to Activity");
            }
            d.l.d.e_2 activity = ((d.l.d.e_2.a_2) host).this$0;
            // A request code of -1 is passed on as is, without the fragment index packed into it.
            if (requestCode == -1) {
                d.i.d.a_2.a(activity, permissions, requestCode);
            } else {
                d.l.d.e_2.b(requestCode);
                // With fragment index 0 and request code 5 the sent code is (0 + 1) << 16 plus 5 =
                // 65541. The shift applies after the + 1, because + binds tighter than <<.
                try {
                    activity.V1 = true;
                    // Fragment request index in the upper 16 bits, request code in the lower 16 bits
                    d.i.d.a_2.a(activity, permissions, (activity.a(fragment) + 1 << 16) + (requestCode & 0xffff));
                } finally {
                    // Cleared in finally so the flag never stays true if the request throws.
                    activity.V1 = false;
                }
            }
        }
    }
}
