/*
 * Hosts the sign-up screen and does its wiring. onCreateView creates the form view and its layout,
 * builds SignUpPresenterImpl, links the presenter into the form, and prepares the Google sign-in
 * options and a Facebook callback manager. The navigation callbacks start social sign-in: onBack
 * begins Facebook login with the email permission, and onDone launches Google sign-in, signing out
 * any earlier Google account first. Resume, pause and destroy are forwarded to the presenter, and
 * onDestroyView releases the form's views.
 */
package auth.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.account.ui.NavigationListener;
import app.permissions.PermissionRationaleListener;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.galmetix.app.gearconfig.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

/**
  * Sign up fragment
 */
public class SignUpFragment extends Fragment implements NavigationListener {

    /**
     * Declared as the marker interface but assigned only a SignUpFormViewImpl, which every use
     * here casts to.
     */
    public SignUpFormView formView = null;
    public SignUpPresenter presenter = null;
    public View rootView = null;
    public GoogleSignInOptions signInOptions = null;

    /**
     * Recreated on each onCreateView; onBack registers FacebookLoginCallback with it.
     */
    public CallbackManager callbackManager = null;

    @Override
    public void onResume() {
        super.onResume();
        // On every resume the presenter re-registers itself as the auth listener and refreshes the
        // title and the home buttons.
        if (this.presenter != null) {
            this.presenter.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.presenter != null) {
            this.presenter.onPause();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SignUpFormView signUpFormView = new SignUpFormViewImpl();
        this.formView = signUpFormView;
        SignUpFragment signUpFragment = this;
        SignUpFormViewImpl signUpFormViewImpl = (SignUpFormViewImpl) signUpFormView;
        signUpFormViewImpl.fragment = signUpFragment;
        // If the activity does not implement PermissionRationaleListener, listener stays null and
        // applyTitle does nothing.
        if (this.getActivity() instanceof PermissionRationaleListener) {
            SignUpFormViewImpl formViewImpl = (SignUpFormViewImpl) this.formView;
            PermissionRationaleListener permissionRationaleListener = (PermissionRationaleListener) this.getActivity();
            formViewImpl.listener = permissionRationaleListener;
        }
        View contentView = ((SignUpFormViewImpl) this.formView).createView(inflater, container, savedInstanceState);
        this.rootView = contentView;
        SignUpPresenter p = new SignUpPresenterImpl(this, this.formView);
        this.presenter = p;
        SignUpFormViewImpl formViewImpl = (SignUpFormViewImpl) this.formView;
        if (formViewImpl == null) {
            throw null;
        } else {
            formViewImpl.presenter = p;
            p.setView(this);

            // The options are built once per fragment instance and kept when the view is
            // recreated. They request email, profile and a server auth code for the client id from
            // resources.
            if(this.signInOptions == null) {
                GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
                builder.requestEmail();
                builder.requestServerAuthCode(getString(R.string.google_client_id));
                builder.requestProfile();
                this.signInOptions = builder.build();
            }

            this.callbackManager = CallbackManager.Factory.create();

            return this.rootView;
        }

    }

    @Override
    public void onBack() {
        // Asks only for the email read permission, and the outcome is delivered to
        // FacebookLoginCallback through callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this.getActivity(), Arrays.asList("email"));
        LoginManager.getInstance().registerCallback(this.callbackManager, new FacebookLoginCallback(this));
    }

    @Override
    public void onDone() {
        // With no last signed-in account, the sign-in Intent starts at once. Otherwise signOut()
        // runs first and GoogleSignInResultHandler starts the same Intent when it finishes.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
        FragmentActivity activity = this.getActivity();
        GoogleSignInOptions googleSignInOptions = this.signInOptions;
        // The client is built from the options prepared in onCreateView.
        GoogleSignInClient signInHelper = GoogleSignIn.getClient(activity, googleSignInOptions);
        //Check Account
        if(account == null) {
            Intent signInIntent = signInHelper.getSignInIntent();
            // Because the activity starts the Intent, the result with request code 1 returns to
            // the activity rather than to this fragment.
            this.getActivity().startActivityForResult(signInIntent, 1);
        } else {
            Task<Void> signOutTask = signInHelper.signOut();
            signOutTask.addOnCompleteListener(this.getActivity(), new GoogleSignInResultHandler(this, signInHelper));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the presenter's fragment and form references, so its later auth callbacks return
        // early or skip the UI.
        if (this.presenter != null) {
            this.presenter.onViewDestroyed();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The form dismisses its dialog and drops its view and presenter here, but the presenter's
        // own references are cleared only later, in onDestroy.
        this.rootView = null;
        if (this.formView != null) {
            SignUpFormViewImpl signUpFormViewImpl = (SignUpFormViewImpl) this.formView;
            signUpFormViewImpl.releaseViews();
        }
    }


}
