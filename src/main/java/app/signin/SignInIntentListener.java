package app.signin;

import android.content.Intent;

/**
 * When the task started in onDone completes, this launches the Google sign-in intent with request
 * code 1.
 */
public class SignInIntentListener implements e.e.a.c.m.c_2<Void> {
    public final SignInFragment signInFragment;
    public final e.e.a.c.b.a.d.b_2 signInClient;

    public SignInIntentListener(SignInFragment sIF, e.e.a.c.b.a.d.b_2 sIC) {
        this.signInFragment = sIF;
        this.signInClient = sIC;
    }

    @Override
    public void a(e.e.a.c.m.g_2<Void> task) {
        Intent signInIntent = this.signInClient.b();
        this.signInFragment.j().startActivityForResult(signInIntent, 1);
    }
}
