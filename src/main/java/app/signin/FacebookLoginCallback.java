/*
 * Receives the Facebook login result for SignInFragment. On success it starts a profile fetch for
 * the current token and asks the Graph API for the user's id, name, email and birthday, and
 * ProfileRequestCallback handles the reply. Cancel and error are passed to the fragment's
 * signInView when one is set.
 */
package app.signin;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

public class FacebookLoginCallback implements FacebookCallback {
    public final SignInFragment signInFragment;

    public FacebookLoginCallback(SignInFragment fragment) {
        this.signInFragment = fragment;
    }

    @Override
    public void onSuccess(Object result) {
        LoginResult loginResult = (LoginResult) result;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Profile.fetchProfileForCurrentAccessToken();
        if (accessToken != null) {
            SignInView signInView = this.signInFragment.signInView;
        }
        // Uses the current access token rather than loginResult; ProfileRequestCallback also reads
        // the user id from the current token.
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new ProfileRequestCallback(this));
        Bundle parameters = new Bundle();
        // The fields parameter limits the response to these keys, and ProfileRequestCallback reads
        // only email and name from it.
        parameters.putString("fields", "id,name,email,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onCancel() {
        if (this.signInFragment.signInView != null) {
            this.signInFragment.signInView.onLoginCancelled();
        }
    }

    @Override
    public void onError(FacebookException exception) {
        if (this.signInFragment.signInView != null) {
            this.signInFragment.signInView.onLoginFailed();
        }
    }
}
