/*
 * Builds and runs the sign-in screen's widgets for SignInPresenterImpl. onCreateView inflates the
 * layout, hooks each button to a presenter method and adds live checks on the email and password
 * fields. The presenter then calls back into showProgress, hideProgress, showError, showToast,
 * setTitle2 and updateActionBar. progressDialog is the shared state: showProgress and showError
 * dismiss any existing dialog first, so at most one is open. onCreateView must run before
 * showProgress, which reads rootView; clear ends the cycle by hiding progress and dropping
 * rootView and presenter.
 */
package app.signin;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.galmetix.app.gearconfig.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.account.ui.InputValidator;
import app.permissions.PermissionRationaleListener;

import androidx.appcompat.app.ActionBar;

import app.util.MapBuilder;

/**
 * View class implementation for {@link ProfileHost}.
 */
public class SignInViewImpl implements ProfileHost {

    /**
     * Set by onCreateView and cleared by clear. Its Context backs every dialog and toast, and most
     * methods skip their work when it is null.
     */
    public View rootView = null;
    /**
     * The presenter, typed as SignInView; every click handler tests it for null, so clicks do
     * nothing after clear.
     */
    public SignInView presenter = null;
    /**
     * Receives the screen title in setTitle2; while null, neither the title nor the action bar is
     * updated.
     */
    public PermissionRationaleListener host = null;
    /**
     * Holds at most one live dialog; replaced in showProgress and nulled after every dismiss.
     */
    public ProgressDialog progressDialog = null;
    public TextInputLayout emailLayout,  passwordLayout;
    public TextInputEditText emailInput,  passwordInput;
    public Button signInButton;

    /**
     * Inflate fragment layout
     * @param inflater : <CODE>LayoutInflater</CODE>
     * @param container : instance of {@link ViewGroup}
     * @param bundle : instance of {@link Bundle}
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_signin, container, false);

        signInButton = (Button) rootView.findViewById(R.id.signin_signin);
        if (signInButton != null) {
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (presenter != null) {

                        // emailInput and passwordInput are assigned later in onCreateView, but
                        // this code runs only on a click, after they are set.
                        String mail = emailInput.getText().toString();
                        String pass = passwordInput.getText().toString();

                        boolean validEmail = InputValidator.isValidEmail(mail);
                        boolean isPasswordLongEnough = InputValidator.isPasswordLongEnough(pass);

                        // Both checks must pass. For example, a valid email with a password that
                        // fails isPasswordLongEnough shows the message and sends nothing.
                        if (validEmail && isPasswordLongEnough) {
                            presenter.onCredentialsEntered(mail, pass);
                            // Progress is shown after the presenter call returns; the presenter's
                            // result callbacks hide it.
                            showProgress();
                        }
                        else {
                            MapBuilder.showMessage(rootView, R.string.profile_signin_empty_pattern_errormsg, 0);
                        }
                    }
                }
            });
        }

        Button signUpButton = (Button) rootView.findViewById(R.id.signin_signup);
        if (signUpButton != null) {
            signUpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (presenter != null) {
                        // The sign-up button maps to onSignInFinished, which opens SignUpFragment.
                        presenter.onSignInFinished();
                    }
                }
            });
        }

        TextView forgotPasswordButton = (TextView) rootView.findViewById(R.id.signin_forgotpassword);
        if (forgotPasswordButton != null) {
            forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (presenter != null) {
                        // The forgot-password text maps to onSignOut, which opens
                        // ForgotPasswordFragment.
                        presenter.onSignOut();
                    }
                }
            });
        }

        ImageButton googleSignupButton = (ImageButton) rootView.findViewById(R.id.signin_google_signup);
        if (googleSignupButton != null) {
            googleSignupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (presenter != null) {
                        // Maps to onSignInStarted, which calls the navigation listener's onDone.
                        presenter.onSignInStarted();
                    }
                }
            });
        }

        ImageButton fbSignupButton = (ImageButton) rootView.findViewById(R.id.signin_fb_signup);
        if (fbSignupButton != null) {
            fbSignupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (presenter != null) {
                        // Maps to onLoginStarted, which calls the navigation listener's onBack.
                        presenter.onLoginStarted();
                    }
                }
            });
        }

        emailLayout = (TextInputLayout) rootView.findViewById(R.id.signin_layout_email);
        passwordLayout = (TextInputLayout) rootView.findViewById(R.id.signin_layout_password);

        emailInput = (TextInputEditText) rootView.findViewById(R.id.signin_email_input);
        passwordInput = (TextInputEditText)  rootView.findViewById(R.id.signin_password_input);

        //handle user input for email to check if email is valid
        emailInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String mail = editable.toString();
                // Re-checks the whole text after each edit: a valid address clears the field error
                // and anything else shows the message.
                if (InputValidator.isValidEmail(mail)) {
                    emailLayout.setError(null);
                }
                else {
                    emailLayout.setError("Please enter a valid email");
                }
            }
        });

        //handle user input for password to check if password is long enough
        passwordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                String pass = editable.toString();
                // Runs the same length check the sign-in button uses, so the field error matches
                // what a click would reject.
                boolean isPasswordLongEnough = InputValidator.isPasswordLongEnough(pass);
                if (isPasswordLongEnough) {
                    passwordLayout.setError(null);
                }
                else {
                    passwordLayout.setError("Password must be at least 8 characters");
                }
            }
        });

        return rootView;
    }

    /**
     * Clear rootView and presenter
     */
    public void clear() {
        // Closes any dialog while rootView still exists, then drops the references so later clicks
        // and presenter calls do nothing.
        hideProgress();
        rootView = null;
        presenter = null;
    }

    /**
     * Set title
     */
    public void setTitle2(){
        if (host != null && rootView != null){
            // Hands the title string to host.onPermissionDenied; both host and rootView must be
            // set.
            host.onPermissionDenied(rootView.getContext().getString(R.string.accountsignon_title));
        }
    }


    /**
     * Show progress dialog
     */
    public void showProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Requires onCreateView to have set rootView. The dialog is not cancelable, so only
        // hideProgress, showError, clear or another showProgress closes it.
        progressDialog = new ProgressDialog(rootView.getContext(),R.style.AlertDialogStyle);
        progressDialog.setTitle(null);
        progressDialog.setMessage(rootView.getContext().getString(R.string.profile_signin_msg));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Update action bar
     * @param extra : <CODE>Boolean</CODE>
     * @param bar : instance of {@link ActionBar}
     */
    public void updateActionBar(Boolean extra,ActionBar bar){
        if (host != null && rootView != null){
            // extra true turns both off; the presenter passes true, so this screen shows no up
            // arrow.
            bar.setDisplayHomeAsUpEnabled(!extra.booleanValue());
            bar.setDisplayShowHomeEnabled(!extra.booleanValue());
        }
    }

    /**
     * Show error
     * @param errorCode : error code
     */
    public void showError(int errorCode) {
        // Closing progress here lets callers that only call showError end with no dialog open.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Unknown codes fall to the connection error: 1 gives the account error, 2 the password
        // error, 13 the incorrect-token error and 3 the connection error.
        int messageId = R.string.accountsignon_connection_error;
        switch (errorCode) {
            case 1:
                messageId = R.string.accountsignon_account_error;
                break;
            case 2:
                messageId = R.string.accountsignon_password_error;
                break;
            case 13:
                messageId = R.string.accountsignon_incorrect_token;
                break;
        }
        // The toast needs a Context; without rootView the dialog is still closed but no message
        // appears.
        if (rootView != null && rootView.getContext() != null) {
            String message =  rootView.getContext().getString(messageId);
            showToast(message);
        }
    }

    /**
     * Hide progress dialog
     */
    public void hideProgress() {
        // Later calls do nothing once the field is null.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Show toast message
     * @param message : message to display
     */
    public void showToast(String message) {
        if (rootView != null && rootView.getContext() != null) {
            // Short toast on the root view's Context; skipped once the view has been cleared.
            Toast.makeText(rootView.getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

}
