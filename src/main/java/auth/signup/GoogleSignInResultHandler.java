/*
 * Runs when the Google sign-out task that SignUpFragment.onDone starts for an already signed-in
 * account completes. It then launches the Google sign-in Intent from the fragment's activity with
 * request code 1, the same code onDone uses when no account is signed in.
 */
package auth.signup;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GoogleSignInResultHandler implements OnCompleteListener<Void> {

    public final SignUpFragment fragment;
    public final GoogleSignInClient signInHelper;

    public GoogleSignInResultHandler(SignUpFragment signUpFragment, GoogleSignInClient helper) {
        this.fragment = signUpFragment;
        this.signInHelper = helper;
    }

    @Override
    public void onComplete(Task<Void> task) {
        Intent signInIntent = this.signInHelper.getSignInIntent();
        this.fragment.getActivity().startActivityForResult(signInIntent, 1);
    }
}
