package app.signin;

import android.os.Bundle;

import com.facebook.FacebookException;

import e.b.e0.x;
import e.b.j_2;
import e.b.r;

/**
 * Facebook login outcomes. Cancel and error reach the sign-in view only while one is attached.
 */
public class FacebookLoginCallback implements e.b.g_2 {
    public final SignInFragment signInFragment;

    public FacebookLoginCallback(SignInFragment fragment) {
        this.signInFragment = fragment;
    }

    @Override
    public void a(Object result) {
        x loginResult = (x) result;
        e.b.a_2 accessToken = e.b.a_2.c();
        r.b();
        if (accessToken != null) {
            SignInView signInView = this.signInFragment.signInView;
        }
        // On success, requests id, name, email and birthday for the current session. The reply
        // goes to ProfileRequestCallback.
        j_2 request = j_2.a(e.b.a_2.c(), new ProfileRequestCallback(this));
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,birthday");
        request.f = parameters;
        request.c();
    }

    @Override
    public void a() {
        if (this.signInFragment.signInView != null) {
            this.signInFragment.signInView.onLoginCancelled();
        }
    }

    @Override
    public void a(FacebookException exception) {
        if (this.signInFragment.signInView != null) {
            this.signInFragment.signInView.onLoginFailed();
        }
    }
}
