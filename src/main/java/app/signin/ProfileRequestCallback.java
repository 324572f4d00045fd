package app.signin;

import e.b.j_2;
import e.b.n;

import org.json.JSONObject;

/**
 * Receives the profile fields that FacebookLoginCallback requests and hands them to the attached
 * sign-in view.
 */
public class ProfileRequestCallback implements j_2.f_2 {
    public final FacebookLoginCallback loginCallback;

    public ProfileRequestCallback(FacebookLoginCallback cb) {
        this.loginCallback = cb;
    }

    /**
     * An error in the response is reported only while a view is attached. Without a view, the
     * fields are read anyway and delivered only if a view is attached by then.
     */
    @Override
    public void a(JSONObject object, n response) {
        SignInView signInView = this.loginCallback.signInFragment.signInView;
        if (signInView != null && response.c != null) {
            signInView.onLoginFailed();
        } else {
            String emailStr = object.optString("email");
            String name = object.optString("name");
            String facebookId = e.b.a_2.c().y;
            // optString returns an empty string rather than null for a missing key, so only
            // facebookId can fail this check.
            if (facebookId != null && name != null && emailStr != null) {
                SignInView currentView = this.loginCallback.signInFragment.signInView;
                if (currentView != null) {
                    currentView.onProfileFetched(facebookId, name, emailStr);
                }
            }
        }
    }
}
