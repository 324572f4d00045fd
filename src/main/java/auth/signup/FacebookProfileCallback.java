package auth.signup;

import e.b.j_2;
import e.b.n;

import org.json.JSONObject;

/**
 * Handles the profile request started in FacebookLoginCallback. It reaches the presenter through
 * that callback's fragment.
 */
public class FacebookProfileCallback implements j_2.f_2 {

    public final FacebookLoginCallback loginListener;

    public FacebookProfileCallback(FacebookLoginCallback callback) {
        this.loginListener = callback;

    }

    @Override
    public void a(JSONObject jsonObject, n graphResponse) {
        // The fields are read only when graphResponse.c is null.
        if(graphResponse.c == null) {
            String userEmail = jsonObject.optString("email");
            String userName = jsonObject.optString("name");
            e.b.a_2 accessToken = e.b.a_2.c();
            if (accessToken.y != null && userName != null && userEmail != null) {
                SignUpPresenter presenter = this.loginListener.fragment.presenter;
            }
        }
    }
}
