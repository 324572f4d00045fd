/*
 * Drives the sign-in screen. It takes clicks from SignInViewImpl, sends email, Google auth-code
 * and access-token logins through the AuthManager's RestClient, and turns AuthManager callbacks
 * into progress dialogs, toasts, stored profile data and fragment changes. The constructor only
 * creates the AuthManager; onResume attaches this object as its sign-in, token-login, OAuth and
 * profile listener and may show the important-notice dialog. onData saves a token and asks
 * AuthManager to load the user, and onDeviceInfo stores the profile and refreshes MainActivity.
 * onViewDestroyed drops the fragment and view, after which view-guarded callbacks do no UI work.
 */
package app.signin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import app.account.ui.NavigationListener;
import app.account.ui.forgot.ForgotPasswordFragment;
import auth.signup.SignUpFragment;
import app.auth.AccountListener;
import app.auth.AuthManager;
import app.auth.EventListener;
import app.auth.ResultListener;
import app.auth.RestClient;
import app.auth.SessionListener;
import app.user.profile.UserProfileStore;

import app.util.MapBuilder;

import java.util.HashMap;

/**
 * Presenter implementation of {@link SignInView}.
 */
public class SignInPresenterImpl  implements SignInView, SessionListener, ResultListener,
        AccountListener, EventListener {
    /**
     * Created in the constructor; the request methods check it for null and reuse its RestClient.
     */
    public AuthManager authService;
    /**
     * Cast to SignInViewImpl wherever the UI is touched; nulled by onViewDestroyed, which is why
     * most callbacks test it first.
     */
    public ProfileHost view = null;
    /**
     * Set by attachStarter, which must run before onSignInStarted or onLoginStarted, since both
     * call it directly.
     */
    public NavigationListener navigation;
    /**
     * Source of the Activity, strings, SharedPreferences and FragmentManager; nulled by
     * onViewDestroyed.
     */
    public Fragment fragment = null;
    /**
     * Create an instance of {@link SignInPresenterImpl}.
     *
     * @param fragment : parent {@link Fragment}
     * @param view     : instance of {@link ProfileHost}
     */
    public SignInPresenterImpl(Fragment fragment, ProfileHost view) {
        this.fragment = fragment;
        this.view = view;
        authService = AuthManager.create();
    }

    @Override
    public void attachStarter(NavigationListener navigation) {
        this.navigation = navigation;
    }

    @Override
    public void onResume() {
        if (this.view != null){
            ((SignInViewImpl) this.view).setTitle2();
            // Passing true to updateActionBar turns off both the home-as-up arrow and the home
            // icon on this screen.
            ActionBar actionBarHandle = ((AppCompatActivity) fragment.getActivity()).getSupportActionBar();
            if (this.fragment != null && actionBarHandle != null && this.view != null){
                ((SignInViewImpl) this.view).updateActionBar(true,actionBarHandle);
            }
        }

        // Re-registers this presenter for all four AuthManager listener slots on every resume, so
        // AuthManager callbacks reach this instance.
        if (this.authService != null) {
            this.authService.signInListener = this;
            this.authService.tokenLoginListener = this;
            this.authService.oauthListener = this;
            this.authService.profileListener = this;
        }
        // If no Activity is available to read preferences, the notice is shown. Otherwise it is
        // shown unless setLoading earlier stored skipINMsg as true.
        boolean showImportantNotice = true;
        if (fragment != null && fragment.getActivity() != null) {
            SharedPreferences sharedPref = fragment.getActivity().getSharedPreferences("dNSImpNotice", Context.MODE_PRIVATE);
            showImportantNotice = !sharedPref.getBoolean("skipINMsg", false);
        }
        if (view != null && showImportantNotice) {
            SignInViewImpl signInView = (SignInViewImpl) view;
            View rootView = signInView.rootView;
            if (rootView != null && rootView.getContext() != null) {
                // The checkbox view goes to the click listener, so its state is saved when the
                // single button is pressed. Cancelling with back or an outside touch does not call
                // that listener, so nothing is saved.
                View checkboxView = LayoutInflater.from(signInView.rootView.getContext()).inflate(R.layout.checkbox, null);
                AppCompatCheckBox skipCheckBox = (AppCompatCheckBox) checkboxView.findViewById(R.id.skip);
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(signInView.rootView.getContext(),
                        R.style.AlertDialogStyle));
                builder.setTitle(R.string.accountsignon_importantnotice_title).setView(checkboxView)
                        .setMessage(R.string.accountsignon_importantnotice_msg)
                        .setNegativeButton(R.string.accountsignon_importantnotice_okay_button,
                                new ImportantNoticeClickListener(signInView, skipCheckBox))
                        .setCancelable(true);
                builder.show();
            }
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onViewDestroyed() {
        // After this, callbacks that test view for null skip all UI work.
        fragment = null;
        view = null;
    }

    @Override
    public void onGoogleSignInFailed() {
        // Shows the Google account error toast only while the view and an attached Activity exist.
        if (view != null && fragment != null && fragment.getActivity() != null) {
            String message =  fragment.getActivity().getString(R.string.signin_google_account_error);
            ((SignInViewImpl) view).showToast(message);
        }
    }

    @Override
    public void onLoginFailed() {
        if (view != null && fragment != null && fragment.getActivity() != null) {
            String message =  fragment.getActivity().getString(R.string.signin_facebook_account_error);
            ((SignInViewImpl) view).showToast(message);
        }
    }

    /**
     * Reached through onData. It stores the token under SportsUserPreference / UserToken, then
     * asks AuthManager to load that user.
     */
    public void onLoginSuccess(String userToken) {
        // save user token to shared preferences
        UserProfileStore.getInstance().savePreference(fragment.getActivity(),
                "SportsUserPreference", "UserToken", userToken);
        if (authService != null) {
            authService.loadUser(userToken);
        }
    }

    @Override
    public void onSignInStarted() {
        // Called from the view's signin_google_signup button; hands control to the navigation
        // listener's onDone.
        navigation.onDone();
    }

    @Override
    public void onLoginStarted() {
        // Called from the view's signin_fb_signup button; hands control to the navigation
        // listener's onBack.
        navigation.onBack();
    }

    @Override
    public void onLoginCancelled() {
        // Shows the cancelled message only while the view and an Activity are present.
        if (view != null && fragment != null && fragment.getActivity() != null) {
            String message =  fragment.getActivity().getString(R.string.signin_facebook_account_cancelled);
            ((SignInViewImpl) view).showToast(message);
        }
    }

    @Override
    public void onSignInFinished() {
        // Opened by the sign-up button. It replaces content_frame with SignUpFragment and adds the
        // change to the back stack as FTACCTCREATE, so Back returns to this screen.
        SignUpFragment signUpFragment = new SignUpFragment();
        FragmentManager fragmentManager = fragment.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, signUpFragment, "FTACCTCREATE");
        fragmentTransaction.addToBackStack("FTACCTCREATE");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }

    @Override
    public void onSignOut() {
        // Opened by the forgot-password text. It runs the same transaction as onSignInFinished
        // with ForgotPasswordFragment, reusing the FTACCTCREATE tag and back-stack name.
        ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
        FragmentManager fragmentManager = fragment.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, forgotPasswordFragment, "FTACCTCREATE");
        fragmentTransaction.addToBackStack("FTACCTCREATE");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }

    /**
     * Requests tokens for the server auth code of the signed-in Google account.
     * @param googleSignInAccount : {@link GoogleSignInAccount}
     */
    @Override
    public void onGoogleSignIn(GoogleSignInAccount googleSignInAccount) {
        // Progress is shown before the account and service checks, so a null account leaves the
        // dialog open until a later hideProgress, showError or clear.
        if (view != null) {
            ((SignInViewImpl) view).showProgress();
        }
        if (googleSignInAccount != null) {
            if (authService != null && fragment != null) {
                String authCode = googleSignInAccount.getServerAuthCode();
                // Client id and secret are read from the fragment's string resources.
                String clientId = fragment.getString(R.string.google_client_id);
                String clientSecret = fragment.getString(R.string.google_client_secret);
                // Sets requestType on the AuthManager to 15 before this POST; the email and
                // access-token paths use 2 and 14.
                authService.requestType = 15;
                // Standard OAuth 2.0 authorization-code exchange: code, client_id, client_secret
                // and grant_type=authorization_code, posted to tokenUrl.
                HashMap map = MapBuilder.mapOf("code", authCode, "client_id", clientId);
                map.put("client_secret", clientSecret);
                map.put("grant_type", "authorization_code");
                RestClient restClient = authService.client;
                // Each send in this class sets the client's token to null before calling
                // sendRequest.
                restClient.token = null;
                restClient.sendRequest("POST", restClient.tokenUrl, map, null);
            }
        }
    }

    @Override
    public void onDataPair(String error, String description) {
        // Ignores both arguments. After hiding progress it always shows the Google account error,
        // provided the view is attached.
        if (view != null) {
            ((SignInViewImpl) view).hideProgress();
        }
        if (view != null) {
            String message = fragment.getActivity().getString(R.string.signin_google_account_error);
            ((SignInViewImpl) view).showToast(message);
        }
    }

    @Override
    public void onProgress(int progress) {
        // Hides progress and calls refreshMainActivity; the progress value itself is not read.
        if (view != null) {
            ((SignInViewImpl) view).hideProgress();
        }
        refreshMainActivity();
    }

    @Override
    public void onCompleteWithCode(int code) {

    }

    /**
     * Notifies the hosting {@link MainActivity}, if any.
     */
    public final void refreshMainActivity() {
        // Acts only when the host Activity is a MainActivity; any other host gets no call.
        if (fragment != null && fragment.getActivity() != null && fragment.getActivity() instanceof MainActivity) {
            ((MainActivity) fragment.getActivity()).initNavigation();
        }
    }

    @Override
    public void onProfileFetched(String accessToken, String name, String email) {
        // Shows progress, then posts the access token as access_token to facebookLoginUrl with
        // requestType 14.
        if (view != null) {
            ((SignInViewImpl) view).showProgress();
        }
        if (authService != null) {
            authService.requestType = 14;
            HashMap<String, String> map = new HashMap<>();
            map.put("access_token", accessToken);
            RestClient restClient = authService.client;
            restClient.token = null;
            restClient.sendRequest("POST", restClient.facebookLoginUrl, map, null);
        }
    }

    @Override
    public void onData(String data) {
        // The received string is treated as the user token and saved.
        onLoginSuccess(data);
    }

    @Override
    public void onDeviceInfo(int userId, String userName, String userEmail, String deviceSerialNumber, String devicePassKey, String profileType, int macId) {
        if(view != null) {
            ((SignInViewImpl) view).hideProgress();
        }
        // The singleton store first gets the fields, then saves them through the Activity;
        // refreshMainActivity then calls initNavigation on MainActivity.
        UserProfileStore userProfileStore = UserProfileStore.getInstance();
        userProfileStore.setProfile(userId, userName, userEmail, deviceSerialNumber, devicePassKey, profileType, macId);
        userProfileStore.saveProfile(fragment.getActivity());
        refreshMainActivity();
    }

    public void onLoginError(int errorCode) {
        if(view != null) {
            ((SignInViewImpl) view).hideProgress();
        }
        if(view != null) {
            // Default 3 maps to the connection error in showError. For example, errorCode 9
            // becomes 1 (account error), 10 becomes 2 (password error), and 7 stays 3.
            int messageType = 3;
            switch (errorCode) {
                case 3:
                case 9:
                    messageType = 1;
                    break;
                case 10:
                    messageType = 2;
                    break;
            }
            ((SignInViewImpl) view).showError(messageType);
        }
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onErrorCode(int code) {
        if (view != null) {
            ((SignInViewImpl) view).hideProgress();
        }
        if (view != null) {
            // Only 13 passes through, giving the incorrect-token message; any other code becomes
            // 3, the connection error.
            int messageType = 3;
            switch (code) {
                case 13:
                    messageType = 13;
                    break;
            }
            ((SignInViewImpl) view).showError(messageType);
        }
    }

    /**
     * Token-login failure: hides progress, then shows messages exactly as onErrorCode does.
     */
    public void onTokenLoginError(int code) {
        if (view != null) {
            ((SignInViewImpl) view).hideProgress();
        }
        if (view != null) {
            // Same mapping as onErrorCode.
            int messageType = 3;
            switch (code) {
                case 13:
                    messageType = 13;
                    break;
            }
            ((SignInViewImpl) view).showError(messageType);
        }
    }

    @Override
    public void onMessage(String msg) {
        // Forwards the message string to AuthManager as a social token login.
        if (authService != null) {
            authService.loginWithSocialToken(msg);
        }
    }

    @Override
    public void setLoading(boolean isChecked) {
        // Writes the dialog checkbox state to skipINMsg. True hides the notice on later resumes
        // and false brings it back. apply() writes in the background.
        if (fragment != null && fragment.getActivity() != null) {
            SharedPreferences sharedPref = fragment.getActivity().getSharedPreferences("dNSImpNotice", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("skipINMsg",isChecked);
            editor.apply();
        }
    }

    @Override
    public void onCredentialsEntered(String email, String password) {
        // Both fields must be non-null to POST to loginUrl with requestType 2; otherwise
        // showError(1) shows the account error.
        if (authService != null && email != null && password != null) {
            authService.requestType = 2;
            HashMap map = MapBuilder.mapOf("email", email, "password", password);
            RestClient restClient = authService.client;
            restClient.token = null;
            restClient.sendRequest("POST", restClient.loginUrl, map, null);
        } else {
            ((SignInViewImpl) view).showError(1);
        }
    }
}
