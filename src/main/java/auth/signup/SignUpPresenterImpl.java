package auth.signup;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;

import d.l.d.r;
import d.l.d.z;

import e.a.b.a.MapBuilder;

import app.account.ui.GenericTextFragment;
import app.account.ui.NavigationListener;
import app.auth.AuthManager;
import app.auth.EventListener;
import app.auth.LoginListener;
import app.auth.ResultListener;
import app.auth.RestClient;
import app.user.profile.UserProfileStore;

import java.util.HashMap;

/**
 * Connects the form to AuthManager. It registers itself as login and token listener in onResume,
 * and its references are nulled in onViewDestroyed.
 */
public class SignUpPresenterImpl
    implements SignUpPresenter, LoginListener, ResultListener, EventListener {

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
        if (this.fragment != null) {
            GenericTextFragment textFragment =
                    new GenericTextFragment(this.fragment.a(R.string.signup_terms_of_service));
            r fragmentManager = this.fragment.q();
            if (fragmentManager == null) {
                // throw null raises a NullPointerException when q() returns no manager.
                throw null;
            } else {
                z transaction = new d.l.d.a_2(fragmentManager);
                // The same tag string is passed to both transaction calls.
                transaction.a(R.id.content_frame, textFragment, "FTACCTOS");
                transaction.a("FTACCTOS");
                transaction.f = 4097;
                transaction.a();
            }

        }
    }

    @Override
    public void openLegalPolicies() {
        if ((this.fragment != null) && (this.fragment.j() != null)) {
            // The googlechrome scheme wraps the same https address used as the fallback below.
            Uri uri = Uri.parse("googlechrome://navigate?url=https://vendor.example/legal-policies/");
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // Fall back to the plain web link when Chrome cannot handle the intent
            if (intent.resolveActivity(this.fragment.j().getPackageManager()) == null) {
                intent.setData(Uri.parse("https://vendor.example/legal-policies/"));
            }
            fragment.j().startActivity(intent);
        }
    }

    @Override
    public void setView(NavigationListener navigationListener) {

    }


    /**
     * A null argument or a missing accountService sends nothing and shows error 4, the "missing"
     * message in showError.
     */
    @Override
    public void signUp(String email, String password, String passwordConfirm) {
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
     * fragment.j() is read before the fragment null check, so fragment must still be set whenever
     * formView is.
     */
    @Override
    public void onResume() {
        if (this.formView != null) {
            SignUpFormViewImpl signUpFormViewImpl = (SignUpFormViewImpl) this.formView;
            signUpFormViewImpl.applyTitle();
            d.b.k.a_2 actionBar =
                    ((d.b.k.h_2) fragment.j()).j();
            if ((this.fragment != null)
                    && (actionBar != null)) {
                // Passing false makes setControlsEnabled call c(true) and e(true) on the bar.
                signUpFormViewImpl.setControlsEnabled(false, actionBar);
            }
        }
        // Registration repeats on every resume, so results reach this presenter only after its
        // first onResume.
        if (this.accountService != null) {
            accountService.loginListener = this;
            accountService.tokenListener = this;
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onViewDestroyed() {
        this.fragment = null;
        this.formView = null;
    }

    /**
     * Only a MainActivity host gets initNavigation; any other host gets no call.
     */
    public final void showMainActivity() {
        if(this.fragment.j() instanceof MainActivity) {
            MainActivity activity = (MainActivity) this.fragment.j();
            activity.initNavigation();
        }
    }

    @Override
    public void onMessage(String token) {
        if(this.accountService != null) {
            this.accountService.loginWithSocialToken(token);
        }
    }


    /**
     * The progress value is not used. The method closes the dialog, loads the profile only when a
     * user token is stored, then switches navigation.
     */
    @Override
    public void onProgress(int progress) {
        SignUpFormViewImpl signUpFormViewImpl = (SignUpFormViewImpl) this.formView;
        if (signUpFormViewImpl.progressDialog != null) {
            signUpFormViewImpl.progressDialog.dismiss();
            signUpFormViewImpl.progressDialog = null;
        }
        if(UserProfileStore.getUserToken(this.fragment.j()) != null) {
            UserProfileStore.loadProfile(this.fragment.j());
        }
        showMainActivity();
    }

    @Override
    public void onCompleteWithCode(int errorCode) {
    }

    /**
     * Code 13 is passed through and every other code becomes 5. Both fall to showError's default,
     * generic message.
     */
    @Override
    public void onError(int code) {
        if (this.formView != null) {
            int errorCode = code == 13 ? 13 : 5;
            SignUpFormViewImpl view = (SignUpFormViewImpl) this.formView;
            view.showError(errorCode);
        }
    }

    @Override
    public void onData(String string) {

    }

    /**
     * Stores the received profile fields and saves them with the host context before switching
     * navigation.
     */
    @Override
    public void onDeviceInfo(int gender, String height, String weight, String hrMax, String dBirth, String bodyFat, int weightUnit) {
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
        UserProfileStore.saveProfile(fragment.j());
        showMainActivity();
    }

    @Override
    public void onComplete() {

    }

    /**
     * Maps incoming codes to showError codes: 2→4 missing, 3→3 invalid email, 4→1 exists, 5→10
     * mismatch, 6–8→11 weak. Anything else becomes 5, the generic message.
     */
    public void mapErrorCode(int code) {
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
     * Uses type as the title and data as the message of a cancelable alert. fragment must still be
     * set.
     */
    @Override
    public void onDataPair(String type, String data) {
        new AlertDialog.Builder(this.fragment.j())
                .setTitle(type)
                .setMessage(data)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setCancelable(true)
                .show();
    }

}
