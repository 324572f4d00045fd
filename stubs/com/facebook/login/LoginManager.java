// Stand-in for Facebook login (com.facebook.login.LoginManager), a sign-in service that can't run
// here. Login starts the (absent) Facebook activity; its result is a cancel or an error unless a
// test has called setAccountForLogin first.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    private static LoginManager instance = null;
    private static AccessToken accountForLogin = null;

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * For tests: the account a login answers with; null answers with an error.
     */
    public static void setAccountForLogin(AccessToken account) {
        accountForLogin = account;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent()
                .setClassName(activity, "com.facebook.FacebookActivity")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, callback);
                    }
                });
    }

    /**
     * The returned intent is ignored: any result but a cancel gives the test's account, or an
     * error when none is set, unlike the SDK, which reads the login outcome from that intent.
     */
    boolean onActivityResult(int resultCode, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (accountForLogin == null) {
            callback.onError(new FacebookException("Log in attempt failed: not signed in"));
        } else {
            AccessToken.setCurrentAccessToken(accountForLogin);
            callback.onSuccess(new LoginResult(accountForLogin));
        }
        return true;
    }
}
