// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignIn), which needs
// Google Play services on a device. No one is signed in: the sign-in screen answers "cancelled"
// unless a test has called setAccountForSignIn first.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    /** CommonStatusCodes.INTERNAL_ERROR */
    private static final int INTERNAL_ERROR = 8;
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;

    private static GoogleSignInAccount accountForSignIn = null;
    static GoogleSignInAccount lastSignedInAccount = null;

    private GoogleSignIn() {
    }

    /**
     * For tests: the account the sign-in screen answers with; null answers "cancelled".
     */
    public static void setAccountForSignIn(GoogleSignInAccount account) {
        accountForSignIn = account;
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        if (options == null) {
            throw new NullPointerException("null reference");
        }
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return new Task<>(null, new ApiException(new Status(INTERNAL_ERROR)));
        }
        if (accountForSignIn == null) {
            return new Task<>(null, new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        lastSignedInAccount = accountForSignIn;
        return new Task<>(accountForSignIn, null);
    }
}
