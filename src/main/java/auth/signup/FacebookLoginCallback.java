/*
 * Handles the result of the Facebook login started in SignUpFragment.onBack. On success it asks
 * the SDK to fetch the profile for the current token, then sends an asynchronous Graph "me"
 * request whose JSON reply goes to FacebookProfileCallback. That callback reaches the fragment's
 * presenter through this object's fragment field. Cancelled and failed logins have empty handlers,
 * so they leave the form unchanged.
 */
package auth.signup;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

public class FacebookLoginCallback implements FacebookCallback {

    public final SignUpFragment fragment;

    public FacebookLoginCallback(SignUpFragment f) {
        this.fragment = f;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException facebookException) {
    }

    @Override
    public void onSuccess(Object o) {
        LoginResult facebookStatus = (LoginResult) o;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Profile.fetchProfileForCurrentAccessToken();
        if(accessToken != null) {
            SignUpPresenter presenter = this.fragment.presenter;
        }
        // Request the user's profile fields
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new FacebookProfileCallback(this));
        Bundle parameters = new Bundle();
        // The Graph reply is limited to these four fields, and FacebookProfileCallback reads only
        // email and name from it.
        parameters.putString("fields", "id,name,email,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
