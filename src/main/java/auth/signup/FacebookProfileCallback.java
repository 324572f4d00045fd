/*
 * Receives the Graph "me" reply requested by FacebookLoginCallback. Only when the response carries
 * no error does it read the email and name from the JSON and check them together with the current
 * token's user id, reaching the sign-up presenter through the login callback's fragment.
 */
package auth.signup;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

public class FacebookProfileCallback implements GraphRequest.GraphJSONObjectCallback {

    public final FacebookLoginCallback loginListener;

    public FacebookProfileCallback(FacebookLoginCallback callback) {
        this.loginListener = callback;

    }

    @Override
    public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
        // The fields are read only when graphResponse has no error.
        if(graphResponse.getError() == null) {
            // optString gives a default value instead of throwing when the reply lacks a field.
            String userEmail = jsonObject.optString("email");
            String userName = jsonObject.optString("name");
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken.getUserId() != null && userName != null && userEmail != null) {
                SignUpPresenter presenter = this.loginListener.fragment.presenter;
            }
        }
    }
}
