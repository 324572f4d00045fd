/*
 * Carries out sign-up for the form. signUp posts the email and both passwords to the registration
 * URL through AuthManager's RestClient, and results arrive through the listener methods here.
 * Success callbacks dismiss the form's dialog, load or save the user profile, and ask MainActivity
 * to rebuild its navigation. Error callbacks turn codes into the form's codes for showError.
 * onResume registers this object with the manager and refreshes the title, while onViewDestroyed
 * clears fragment and formView so later callbacks return early or skip the UI.
 */
package auth.signup;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;

import app.util.MapBuilder;

import app.account.ui.GenericTextFragment;
import app.account.ui.NavigationListener;
import app.auth.AuthManager;
import app.auth.EventListener;
import app.auth.LoginListener;
import app.auth.ResultListener;
import app.auth.RestClient;
import app.user.profile.UserProfileStore;

import java.util.HashMap;

public class SignUpPresenterImpl
    implements SignUpPresenter, LoginListener, ResultListener, EventListener {

    /**
     * Created once in the constructor. Unlike fragment and formView it is not cleared by
     * onViewDestroyed, so signUp and onMessage can still reach it afterwards.
     */
    public AuthManager accountService;

    public Fragment fragment = null;
    public SignUpFormView formView = null;

    public SignUpPresenterImpl(Fragment fragment, SignUpFormView formView) {
        this.fragment = fragment;
        this.formView = formView;
        this.accountService = AuthManager.create();
    }

    @Override
    public void showTermsOfService() {
        // Replaces the contents of the activity's content frame with a text screen built from the
        // terms string and adds that step to the back stack under the same tag, so Back returns to
        // the sign-up form.
        if (this.fragment != null) {
            GenericTextFragment textFragment =
                    new GenericTextFragment(this.fragment.getString(R.string.signup_terms_of_service));
            FragmentManager fragmentManager = this.fragment.getFragmentManager();
            if (fragmentManager == null) {
                // throw null raises a NullPointerException when getFragmentManager() returns no manager.
                throw null;
            } else {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.content_frame, textFragment, "FTACCTOS");
                transaction.addToBackStack("FTACCTOS");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }

        }
    }

    @Override
    public void openLegalPolicies() {
        // Both the fragment and its activity are needed, because resolving the Intent uses the
        // activity's package manager.
        if ((this.fragment != null) && (this.fragment.getActivity() != null)) {
            // The first attempt uses a browser-specific URI scheme that wraps the policy page
            // address.
            Uri uri = Uri.parse("googlechrome://navigate?url=https://vendor.example/legal-policies/");
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // Fall back to the plain web link when Chrome cannot handle the intent
            if (intent.resolveActivity(this.fragment.getActivity().getPackageManager()) == null) {
                intent.setData(Uri.parse("https://vendor.example/legal-policies/"));
            }
            fragment.getActivity().startActivity(intent);
        }
    }

    @Override
    public void setView(NavigationListener navigationListener) {

    }


    @Override
    public void signUp(String email, String password, String passwordConfirm) {
        // A missing manager or any null argument sends form code 4, which showError displays as
        // the missing-fields message.
        if ((this.accountService != null)
                && (email != null)
                && (password != null)
                && (passwordConfirm != null)
                ) {

            accountService.requestType = 1;
            HashMap bodyParams =
                    MapBuilder.mapOf("email", email, "password1", password);
            bodyParams.put("password2", passwordConfirm);
            RestClient client = this.accountService.client;
            client.token = null;
            client.sendRequest("POST", client.registerUrl, bodyParams, null);
        } else {
            SignUpFormViewImpl signUpFormViewImpl = (SignUpFormViewImpl) this.formView;
            signUpFormViewImpl.showError(4);
        }
    }



    /**
     * fragment.getActivity() is read before the fragment null check, so fragment must still be set whenever
     * formView is.
     */
    @Override
    public void onResume() {
        if (this.formView != null) {
            SignUpFormViewImpl signUpFormViewImpl = (SignUpFormViewImpl) this.formView;
            signUpFormViewImpl.applyTitle();
            ActionBar actionBar =
                    ((AppCompatActivity) fragment.getActivity()).getSupportActionBar();
            if ((this.fragment != null)
                    && (actionBar != null)) {
                // Passing false makes setControlsEnabled enable both home buttons on the bar.
                signUpFormViewImpl.setControlsEnabled(false, actionBar);
            }
        }
        if (this.accountService != null) {
            // Both listener fields are overwritten rather than added to, so repeated resumes leave
            // this single object registered.
            accountService.signUpListener = this;
            accountService.profileListener = this;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onViewDestroyed() {
        // Called from the fragment's onDestroy. onProgress and onDeviceInfo then return early, and
        // the error and alert callbacks skip the UI.
        this.fragment = null;
        this.formView = null;
    }

    /**
     * Acts only when the host activity is a MainActivity. It reads fragment without a check, and
     * both of its callers check fragment before calling it.
     */
    public final void showMainActivity() {
        if(this.fragment.getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) this.fragment.getActivity();
            activity.initNavigation();
        }
    }

    @Override
    public void onMessage(String token) {
        // Passes the token to AuthManager.loginWithSocialToken. This needs no view, so it still
        // runs after onViewDestroyed.
        if(this.accountService != null) {
            this.accountService.loginWithSocialToken(token);
        }
    }


    @Override
    public void onProgress(int progress) {
        // Whatever progress value arrives, the method closes the dialog, loads the stored profile
        // when a user token is saved, and then rebuilds MainActivity's navigation.
        if ((this.formView == null) || (this.fragment == null)) {
            return;
        }
        SignUpFormViewImpl signUpFormViewImpl = (SignUpFormViewImpl) this.formView;
        if (signUpFormViewImpl.progressDialog != null) {
            signUpFormViewImpl.progressDialog.dismiss();
            signUpFormViewImpl.progressDialog = null;
        }
        if(UserProfileStore.getUserToken(this.fragment.getActivity()) != null) {
            UserProfileStore.loadProfile(this.fragment.getActivity());
        }
        showMainActivity();
    }

    @Override
    public void onCompleteWithCode(int errorCode) {
    }

    @Override
    public void onErrorCode(int code) {
        if (this.formView != null) {
            // Code 13 passes through unchanged and every other code becomes 5. showError has no
            // case for either, so both show the generic error.
            int errorCode = code == 13 ? 13 : 5;
            SignUpFormViewImpl view = (SignUpFormViewImpl) this.formView;
            view.showError(errorCode);
        }
    }

    @Override
    public void onData(String string) {

    }

    @Override
    public void onDeviceInfo(int gender, String height, String weight, String hrMax, String dBirth, String bodyFat, int weightUnit) {
        // Stores the received values in UserProfileStore, saves them through the activity, and
        // then opens the main navigation.
        if ((this.formView == null) || (this.fragment == null)) {
            return;
        }
        SignUpFormViewImpl signUpFormViewImpl = (SignUpFormViewImpl) this.formView;
        if (signUpFormViewImpl.progressDialog != null) {
            signUpFormViewImpl.progressDialog.dismiss();
            signUpFormViewImpl.progressDialog = null;
        }
        UserProfileStore.getInstance();
        UserProfileStore.setProfile(
                gender,
                height,
                weight,
                hrMax,
                dBirth,
                bodyFat,
                weightUnit
        );
        UserProfileStore.saveProfile(fragment.getActivity());
        showMainActivity();
    }

    @Override
    public void onComplete() {

    }

    /**
     * Turns a sign-up error code into a form code: 2 becomes 4 (missing fields), 3 stays 3
     * (invalid email), 4 becomes 1 (account exists), 5 becomes 10 (passwords differ), 6 to 8
     * become 11 (weak password), and any other code becomes 5 (generic). For example, code 7 gives
     * 11, which shows the weak-password message.
     */
    public void onSignUpError(int code) {
        int errorCode = 5;
        switch (code) {
            case 2:
                errorCode = 4;
                break;
            case 3:
                errorCode = 3;
                break;
            case 4:
                errorCode = 1;
                break;
            case 5:
                errorCode = 10;
                break;
            case 6:
            case 7:
            case 8:
                errorCode = 11;
                break;
        }
        if(this.formView != null) {
            SignUpFormViewImpl view = (SignUpFormViewImpl) this.formView;
            view.showError(errorCode);
        }
    }

    /**
     * Uses type as the title and data as the message of a cancelable alert. Nothing is shown once
     * fragment is cleared.
     */
    @Override
    public void onDataPair(String type, String data) {
        if (this.fragment == null) {
            return;
        }
        new AlertDialog.Builder(this.fragment.getActivity())
                .setTitle(type)
                .setMessage(data)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .show();
    }

}
