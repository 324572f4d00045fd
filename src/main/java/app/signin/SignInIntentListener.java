/*
 * Runs after the Google sign-out that SignInFragment.onDone starts when an account is remembered,
 * then launches the Google sign-in intent with request code 1, which the fragment's
 * onActivityResult treats as the Google result. It does nothing if the fragment has no activity by
 * then.
 */
package app.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class SignInIntentListener implements OnCompleteListener<Void> {
    public final SignInFragment signInFragment;
    public final GoogleSignInClient signInClient;

    public SignInIntentListener(SignInFragment signInFragment, GoogleSignInClient signInClient) {
        this.signInFragment = signInFragment;
        this.signInClient = signInClient;
    }

    @Override
    public void onComplete(Task<Void> task) {
        if (this.signInFragment.getActivity() == null) {
            return;
        }
        Intent signInIntent = this.signInClient.getSignInIntent();
        this.signInFragment.getActivity().startActivityForResult(signInIntent, 1);
    }
}
