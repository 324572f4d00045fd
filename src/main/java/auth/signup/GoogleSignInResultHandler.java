package auth.signup;

import android.content.Intent;

/**
 * Attached in SignUpFragment.onDone when an account exists. On completion it starts the sign-in
 * Intent with request code 1, the same as the no-account path.
 */
public class GoogleSignInResultHandler implements e.e.a.c.m.c_2<Void> {

    public final SignUpFragment fragment;
    public final e.e.a.c.b.a.d.b_2 signInHelper;

    public GoogleSignInResultHandler(SignUpFragment signUpFragment, e.e.a.c.b.a.d.b_2 helper) {
        this.fragment = signUpFragment;
        this.signInHelper = helper;
    }

    @Override
    public void a(e.e.a.c.m.g_2<Void> task) {
        Intent signInIntent = this.signInHelper.b();
        this.fragment.j().startActivityForResult(signInIntent, 1);
    }
}
