/*
 * Handles the Graph API reply that FacebookLoginCallback requests. An error goes to onLoginFailed.
 * Otherwise, the email and name from the JSON and the user id from the current access token go to
 * onProfileFetched. The fragment's signInView is read when the reply arrives.
 */
package app.signin;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

public class ProfileRequestCallback implements GraphRequest.GraphJSONObjectCallback {
    public final FacebookLoginCallback loginCallback;

    public ProfileRequestCallback(FacebookLoginCallback cb) {
        this.loginCallback = cb;
    }

    @Override
    public void onCompleted(JSONObject object, GraphResponse response) {
        SignInView signInView = this.loginCallback.signInFragment.signInView;
        if (signInView != null && response.getError() != null) {
            signInView.onLoginFailed();
        } else {
            String emailStr = object.optString("email");
            String name = object.optString("name");
            String facebookId = AccessToken.getCurrentAccessToken().getUserId();
            // optString gives an empty string, not null, for a missing key, so a reply without an
            // email still reaches onProfileFetched with an empty email.
            if (facebookId != null && name != null && emailStr != null) {
                SignInView currentView = this.loginCallback.signInFragment.signInView;
                if (currentView != null) {
                    currentView.onProfileFetched(facebookId, name, emailStr);
                }
            }
        }
    }
}
