package auth.signup;

import android.os.Bundle;

import com.facebook.FacebookException;

import e.b.e0.x;
import e.b.j_2;
import e.b.r;

/**
 * Callback registered in SignUpFragment.onBack. The no-argument and exception overloads do
 * nothing.
 */
public class FacebookLoginCallback implements e.b.g_2 {

    public final SignUpFragment fragment;

    public FacebookLoginCallback(SignUpFragment f) {
        this.fragment = f;
    }

    @Override
    public void a() {
    }

    @Override
    public void a(FacebookException facebookException) {
    }

    @Override
    public void a(Object o) {
        x facebookStatus = (x) o;
        e.b.a_2 accessToken = e.b.a_2.c();
        r.b();
        if(accessToken != null) {
            SignUpPresenter presenter = this.fragment.presenter;
        }
        // Request the user's profile fields
        j_2 request = j_2.a(e.b.a_2.c(), new FacebookProfileCallback(this));
        // Asks for id, name, email and birthday. FacebookProfileCallback reads only name and email
        // from the reply.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,birthday");
        request.f = parameters;
        request.c();
    }
}
