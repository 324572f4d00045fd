package app.account.ui.forgot;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.auth.AuthManager;
import app.auth.RestClient;

import java.util.HashMap;

/**
 *  Model class that manages ForgotPasswordFragment's network communication
 *
 */

public class ForgotPasswordModel implements ForgotPasswordListener {

    public AuthManager apiClient;
    public Fragment fragment = null;
    public ForgotPasswordPresenter view = null;

    public ForgotPasswordModel(Fragment fragment, ForgotPasswordPresenter view){
        this.fragment = fragment;
        this.view = view;
        apiClient = AuthManager.create();
    }

    /**
     * Send reset password request to the API
     * @param email - user entered email string to use as username
     */
    @Override
    public void sendResetEmail(String email) {
        // Without a client the form gets result 4 at once, which it shows as the generic error.
        if(apiClient != null){
            apiClient.requestType = 7;

            HashMap<String, String> fields = new HashMap<>();
            fields.put("email", email);

            //null token for initial request
            RestClient client = apiClient.client;
            client.token = null;
            client.sendRequest("POST", client.passwordResetUrl, fields, null);

        }
        else{
            //no API client available
            ((ForgotPasswordForm)view).showResult(4);
        }

    }

    @Override
    public void onViewDestroyed() {
        fragment = null;
        view = null;
    }

    @Override
    public void onResume() {
        //set up title
        if( view != null){
            ((ForgotPasswordForm)view).updateTitle();
            ActionBar actionBar = ((AppCompatActivity)(this.fragment.getActivity())).getSupportActionBar();
            if (fragment != null && actionBar != null) {
                ((ForgotPasswordForm)view).setActionsEnabled(false, actionBar);
            }

        }

        //add listener to operate API callback
        if(apiClient != null){
            // Registered on every resume so the client reports to this model.
            apiClient.forgotPasswordModel = this;
        }
    }

    @Override
    public void onPause() { }

    /**
     * Method to report error code reported during HTTP client's attempt to perform a request
     * @param e - error code corresponding to specific instance of request
     */
    public void onResetError(int e) {
        // Skipped after onViewDestroyed, so errors arriving after teardown are dropped.
        if(view != null) {
            int code = 3;
            // Errors 3 and 9 become result 1, 10 becomes 2, and anything else becomes 3. Only 1
            // gets its own message in the form.
            if (e == 3 || e == 9) {
                code = 1;
            } else if (e == 10) {
                code = 2;
            }
            //process the error messaged received
            ((ForgotPasswordForm) view).showResult(code);
        }
    }
}
