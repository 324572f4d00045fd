/*
 * Hosts the sign-in screen and drives Google and Facebook login. onCreateView builds a
 * SignInViewImpl as the view, links it to a SignInPresenterImpl held as signInView, and prepares
 * the Google sign-in options and a Facebook CallbackManager. onDone runs Google sign-in, first
 * signing out a remembered account through SignInIntentListener. onBack starts a Facebook login
 * whose result comes back through onActivityResult and FacebookLoginCallback. Both flows report to
 * signInView, and the lifecycle methods pass resume, pause and destroy on to it.
 */
package app.signin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.galmetix.app.gearconfig.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import app.account.ui.NavigationListener;
import app.permissions.PermissionRationaleListener;

import java.util.Arrays;

public class SignInFragment extends Fragment implements NavigationListener {
    /**
     * A SignInViewImpl once onCreateView has run; the code casts it back to reach that class's
     * fields and methods.
     */
    public ProfileHost profileHost = null;
    /**
     * Created in onCreateView. The Facebook callbacks and onActivityResult report to it when it is
     * set.
     */
    public SignInView signInView = null;
    public View rootView = null;
    /**
     * Built on the first onCreateView only and kept when the view is recreated.
     */
    public GoogleSignInOptions signInOptions = null;
    /**
     * Recreated on each onCreateView. onBack registers the Facebook callback on it, and
     * onActivityResult passes the login result to it.
     */
    public CallbackManager callbackManager = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.profileHost = new SignInViewImpl();
        // The view's host is set only when the activity implements PermissionRationaleListener;
        // otherwise it is left unset here.
        if (getActivity() instanceof PermissionRationaleListener) {
            ((SignInViewImpl) this.profileHost).host = (PermissionRationaleListener) getActivity();
        }
        this.rootView = ((SignInViewImpl) this.profileHost).onCreateView(inflater, container, savedInstanceState);

        // The presenter receives this fragment and the view. The view gets the presenter back
        // through its presenter field, and attachStarter hands the presenter this fragment as a
        // NavigationListener.
        this.signInView = new SignInPresenterImpl(this, this.profileHost);
        SignInViewImpl profileView = (SignInViewImpl) this.profileHost;
        SignInView signInView = this.signInView;
        profileView.presenter = signInView;
        this.signInView.attachStarter(this);
        if (this.signInOptions == null) {
            GoogleSignInOptions.Builder b = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            b.requestEmail();
            // Asks for a server auth code for the client id held in resources, along with email
            // and profile.
            b.requestServerAuthCode(getString(R.string.google_client_id));
            b.requestProfile();
            this.signInOptions = b.build();
        }
        this.callbackManager = CallbackManager.Factory.create();
        return this.rootView;
    }

    @Override
    public void onDone() {
        GoogleSignInAccount existingAccount = GoogleSignIn.getLastSignedInAccount(getActivity());
        FragmentActivity activity = getActivity();
        GoogleSignInOptions googleSignInOptions = this.signInOptions;
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, googleSignInOptions);
        // With no remembered account, the sign-in intent starts at once. Otherwise the client
        // signs out first, and SignInIntentListener starts the intent once that completes, so the
        // account chooser is shown again.
        if (existingAccount == null) {
            Intent signInIntent = googleSignInClient.getSignInIntent();
            // Request code 1 is the code onActivityResult treats as the Google result.
            getActivity().startActivityForResult(signInIntent, 1);
            return;
        }
        googleSignInClient.signOut().addOnCompleteListener(getActivity(), new SignInIntentListener(this, googleSignInClient));
    }

    @Override
    public void onBack() {
        // Logs out before starting a new login that asks for the email permission.
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList(new String[]{"email"}));
        // Registered after login starts; the result arrives later through onActivityResult, so the
        // callback is in place by then.
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookLoginCallback(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        GoogleSignInAccount acct = null;
        // Stays true only for request codes inside the Facebook SDK's range.
        boolean b = true;
        if (requestCode == 1) {
            // A missing result, a failed status, or success without an account all fail with a
            // status; only success with an account yields one.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                acct = (GoogleSignInAccount) task.getResult(ApiException.class);
                if (this.signInView != null) {
                    this.signInView.onGoogleSignIn(acct);
                }
            } catch (ApiException exception) {
                StringBuilder c = new StringBuilder("signInResult:failed code=");
                c.append(exception.getStatusCode());
                Log.w("google", c.toString());
                if (this.signInView != null) {
                    this.signInView.onGoogleSignInFailed();
                }
            }
        } else {
            // request codes from the SDK offset up to 100 past it go to the callback manager
            if (requestCode < FacebookSdk.getCallbackRequestCodeOffset() || requestCode >= FacebookSdk.getCallbackRequestCodeOffset() + 100) {
                b = false;
            }
            if (b) {
                // Only the login request code goes to the manager. Any other code in the range, or
                // a missing manager, reports a failed login.
                if (this.callbackManager != null && requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
                    // The callback registered on this manager gets the result; without one it is
                    // dropped.
                    this.callbackManager.onActivityResult(requestCode, resultCode, data);
                } else if (this.signInView != null) {
                    this.signInView.onLoginFailed();
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view side is cleared here. signInView stays until onDestroy, which tells it the
        // view is gone.
        this.rootView = null;
        ProfileHost profileHost2 = this.profileHost;
        if (profileHost2 != null) {
            ((SignInViewImpl) profileHost2).clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SignInView signInView2 = this.signInView;
        if (signInView2 != null) {
            signInView2.onViewDestroyed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SignInView signInView2 = this.signInView;
        if (signInView2 != null) {
            signInView2.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SignInView signInView2 = this.signInView;
        if (signInView2 != null) {
            signInView2.onPause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
