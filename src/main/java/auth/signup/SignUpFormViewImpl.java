/*
 * Builds and drives the sign-up form: createView inflates the layout, finds the email, password,
 * confirm and terms widgets, and wires click and text listeners that validate input and call into
 * the presenter. SignUpFragment sets fragment and listener before createView and the presenter
 * after it. The presenter then calls applyTitle, setControlsEnabled and showError, and
 * releaseViews drops the view and presenter when the fragment's view is destroyed. The progress
 * dialog is shared state: the submit click opens it, and showError, releaseViews and the
 * presenter's success callbacks dismiss and clear it.
 */
package auth.signup;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.util.MapBuilder;

import app.account.ui.InputValidator;
import app.permissions.PermissionRationaleListener;

public class SignUpFormViewImpl implements SignUpFormView {

    /**
     * The layouts show inline errors and the inputs hold the typed text; all six are looked up in
     * createView and stay null until then.
     */
    public TextInputLayout emailLayout;
    public TextInputLayout passwordLayout;
    public TextInputLayout verifyLayout;

    public TextInputEditText emailInput;
    public TextInputEditText passwordInput;
    public TextInputEditText verifyInput;

    public CheckBox termsCheckbox;
    public TextView termsTextView;
    public Button signUpButton;

    /**
     * Null before createView and again after releaseViews; applyTitle and setControlsEnabled do
     * nothing while it is null.
     */
    public View rootView = null;
    /**
     * Set by SignUpFragment after createView returns; all three click handlers check it, so clicks
     * before then or after releaseViews do nothing.
     */
    public SignUpPresenter presenter = null;
    /**
     * Set only when the hosting activity implements PermissionRationaleListener, and it receives
     * the screen title from applyTitle.
     */
    public PermissionRationaleListener listener = null;
    public Fragment fragment = null;
    /**
     * Holds at most one dialog, because each place that replaces or clears it dismisses the
     * previous one first.
     */
    public ProgressDialog progressDialog = null;

    /**
     * Sends the localized account-creation title to the listener through onPermissionDenied and
     * then calls onRationaleRequested. Both calls are skipped until a listener and an inflated
     * view exist.
     */
    public void applyTitle() {
        if ((this.listener != null)
                && (this.rootView != null)) {
            Context context = this.rootView.getContext();
            PermissionRationaleListener permissionRationaleListener = this.listener;
            String t = context.getString(R.string.accountcreate_title);
            permissionRationaleListener.onPermissionDenied(t);
            this.listener.onRationaleRequested();
        }
    }

    /**
     * Dismisses an open dialog so it cannot outlive the view, then clears the view and presenter
     * so later clicks and presenter calls see null.
     */
    public void releaseViews() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        this.rootView = null;
        this.presenter = null;
    }

    /**
     * Passes the inverse of disabled to both home button settings. A null Boolean would throw on unboxing. Does
     * nothing without listener and rootView.
     */
    public void setControlsEnabled(Boolean disabled,
                            ActionBar actionBar) {
        if ((this.listener != null)
                && (this.rootView != null)) {
            actionBar.setDisplayHomeAsUpEnabled(disabled ? false : true);
            actionBar.setDisplayShowHomeEnabled(disabled ? false : true);
        }
    }

    public void showError(int errorCode) {
        // The dialog cannot be cancelled by the user, so an error has to close it or the form
        // would stay blocked.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        int errorString;
        // Only the listed codes have their own text. For example, onSignUpError(4) passes 1 here
        // and the account-exists string is shown, while the 5 and 13 sent by the presenter both
        // fall to the generic message.
        switch (errorCode){
            case 3:
                errorString = R.string.accountcreate_error_invalidemail;
                break;
            case 1:
                errorString = R.string.accountcreate_error_exists;
                break;
            case 4:
                errorString = R.string.accountcreate_error_missing;
                break;
            case 10:
                errorString = R.string.accountcreate_error_passwordnomatch;
                break;
            case 11:
                errorString = R.string.accountcreate_error_passwordweak;
                break;
            default:
                errorString = R.string.accountcreate_error;
                break;
        }
        // The message is shown against rootView, so the form must still be inflated when an error
        // arrives.
        MapBuilder.showMessage(this.rootView, errorString, 0);
    }

    /**
     * Inflates without attaching to container, because the fragment attaches the returned view
     * itself. The click listener is installed before termsCheckbox and the inputs are assigned,
     * which works because it reads them only when clicked.
     */
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_signup, container, false);
        this.signUpButton = ((Button) this.rootView.findViewById(R.id.signup_signup));
        if (this.signUpButton != null) {
            Button button = this.signUpButton;
            View.OnClickListener clickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    // Checks run in the order email, password, confirm, terms. Only the first
                    // failing check shows its inline error, and sign-up is requested only when all
                    // of them pass.
                    if ((SignUpFormViewImpl.this.presenter != null)) {
                        String email = SignUpFormViewImpl.this.emailInput.getText().toString();
                        String password = SignUpFormViewImpl.this.passwordInput.getText().toString();
                        String verifyPassword = SignUpFormViewImpl.this.verifyInput.getText().toString();
                        // An empty field fails before the validator is consulted, and the same
                        // rule applies to the password and confirm checks below.
                        if ((email.length() == 0) || (!InputValidator.isValidEmail(email))) {
                            SignUpFormViewImpl.this.emailLayout.setError("Please enter a valid email");
                        }
                        else if ((password.length() == 0) || (!InputValidator.isPasswordLongEnough(password))) {
                            SignUpFormViewImpl.this.passwordLayout.setError("Password must be at least 8 characters");
                        }
                        else if ((verifyPassword.length() == 0) || (!InputValidator.isEqual(password, verifyPassword))) {
                            SignUpFormViewImpl.this.verifyLayout.setError("Both passwords must be same");
                        }
                        else if (SignUpFormViewImpl.this.termsCheckbox.isChecked()) {
                            // The request is sent first and the dialog is opened after it,
                            // replacing any dialog already showing.
                            SignUpFormViewImpl.this.presenter.signUp(email, password, verifyPassword);
                            if (SignUpFormViewImpl.this.progressDialog != null) {
                                SignUpFormViewImpl.this.progressDialog.dismiss();
                                SignUpFormViewImpl.this.progressDialog = null;
                            }
                            // An indeterminate dialog that cannot be cancelled covers the form
                            // until showError, releaseViews or a presenter success callback
                            // dismisses it.
                            SignUpFormViewImpl.this.progressDialog =
                                    new ProgressDialog(
                                            SignUpFormViewImpl.this.rootView.getContext(),
                                            R.style.AlertDialogStyle
                                    );
                            SignUpFormViewImpl.this.progressDialog.setTitle(null);
                            SignUpFormViewImpl.this.progressDialog.setMessage(
                                    SignUpFormViewImpl.this.rootView.getContext().getString(R.string.profile_signup_msg)
                            );
                            SignUpFormViewImpl.this.progressDialog.setIndeterminate(true);
                            SignUpFormViewImpl.this.progressDialog.setCancelable(false);
                            SignUpFormViewImpl.this.progressDialog.show();
                        }
                        else if (!SignUpFormViewImpl.this.termsCheckbox.isChecked()) {
                            MapBuilder.showMessage(SignUpFormViewImpl.this.rootView,
                                    R.string.profile_signin_terms_not_accepted,
                                    0
                            );
                        }
                        else {
                            MapBuilder.showMessage(SignUpFormViewImpl.this.rootView,
                                    R.string.profile_signin_empty_pattern_errormsg,
                                    0
                            );
                        }
                    }
                }
            };
            button.setOnClickListener(clickListener);
        }
        this.termsCheckbox = ((CheckBox) this.rootView.findViewById(R.id.signup_terms_checkbox));
        this.termsTextView = ((TextView) this.rootView.findViewById(R.id.signup_terms_textview));
        // The link strings come from the fragment. Without a fragment, or without the text view,
        // no spans are attached and the text view stays as inflated.
        if ((this.termsTextView != null)
                && (this.fragment != null)) {
            String termText = this.fragment.getString(R.string.profile_signup_terms);
            String exlink1 = this.fragment.getString(R.string.profile_signup_TOS);
            String exlink2 = this.fragment.getString(R.string.profile_signup_privatepolicy);
            // The first span calls showTermsOfService and the second calls openLegalPolicies. Both
            // do nothing once the presenter has been released.
            InputValidator.setLinkSpans(this.termsTextView, termText, exlink1, exlink2,
                    new ClickableSpan() {
                        public void onClick(View view) {
                            if (SignUpFormViewImpl.this.presenter != null) {
                                SignUpPresenter signUpPresenter = SignUpFormViewImpl.this.presenter;
                                signUpPresenter.showTermsOfService();
                            }
                        }
                    },
                    new ClickableSpan() {
                        public void onClick(View view) {
                            if (SignUpFormViewImpl.this.presenter != null) {
                                SignUpPresenter signUpPresenter = SignUpFormViewImpl.this.presenter;
                                signUpPresenter.openLegalPolicies();
                            }
                        }
                    });
        }
        // These lookups have to succeed, because the watcher registration below dereferences the
        // inputs directly.
        this.emailLayout = ((TextInputLayout) this.rootView.findViewById(R.id.signup_layout_email));
        this.passwordLayout = ((TextInputLayout) this.rootView.findViewById(R.id.signup_layout_password));
        this.verifyLayout = ((TextInputLayout) this.rootView.findViewById(R.id.signup_layout_password_verify));
        this.emailInput = ((TextInputEditText) this.rootView.findViewById(R.id.signup_email_input));
        this.passwordInput = ((TextInputEditText) this.rootView.findViewById(R.id.signup_password_input));
        this.verifyInput = ((TextInputEditText) this.rootView.findViewById(R.id.signup_password_input_verify));

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, so the inline email error appears or clears as the user
                // types, separately from the submit checks.
                if(InputValidator.isValidEmail(s.toString())) {
                    emailLayout.setError(null);
                } else {
                    emailLayout.setError("Please enter a valid email");
                }
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A passing password also rechecks the confirm field, because editing the password
                // can make an existing confirmation match or stop matching. An empty confirm field
                // gets no error. For example, if the confirm field holds abcdefgh and the password
                // is edited to abcdefgh, the confirm error clears, and one more character sets it
                // again. A failing password leaves the confirm error as it was.
                if(InputValidator.isPasswordLongEnough(s.toString())) {
                    passwordLayout.setError(null);
                    if(verifyInput != null && verifyInput.getText() != null) {
                        String confirmPassword = verifyInput.getText().toString();
                        if (confirmPassword.length() > 0 && !InputValidator.isEqual(s.toString(), confirmPassword)) {
                            verifyLayout.setError("Both passwords must be same");
                        }
                        else {
                            verifyLayout.setError(null);
                        }

                    }
                } else {
                    passwordLayout.setError("Password must be at least 8 characters");
                }
            }
        });

        verifyInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Compares against the current password text on every edit of the confirm field,
                // including when the field is cleared.
                String password = passwordInput.getText().toString();
                if(InputValidator.isEqual(s.toString(), password)) {
                    verifyLayout.setError(null);
                } else {
                    verifyLayout.setError("Both passwords must be same");
                }
            }
        });



        return this.rootView;
    }

}
