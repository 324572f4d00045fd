/*
 * Contract through which SignInFragment passes lifecycle events, Google sign-in outcomes and
 * activity results, and through which the Facebook callbacks report a cancel, a failure or the
 * fetched profile.
 */
package app.signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.account.ui.NavigationListener;
import app.account.ui.PageListener;

public interface SignInView extends PageListener {
    void attachStarter(NavigationListener navigationListener);

    void onCredentialsEntered(String login, String password);

    void onGoogleSignIn(GoogleSignInAccount googleSignInAccount);

    void onGoogleSignInFailed();

    void onLoginCancelled();

    void onLoginFailed();

    void onLoginStarted();

    void onProfileFetched(String id, String name, String email);

    void onSignInFinished();

    void onSignInStarted();

    void onSignOut();

    void setLoading(boolean loading);
}
