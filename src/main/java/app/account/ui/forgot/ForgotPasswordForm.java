package app.account.ui.forgot;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galmetix.app.gearconfig.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.account.ui.InputValidator;
import app.permissions.PermissionRationaleListener;
import app.util.MapBuilder;

import androidx.appcompat.app.ActionBar;

/**
 *  Form that lets the user request a password reset email
 *
 */

public class ForgotPasswordForm implements ForgotPasswordPresenter {

    public TextInputLayout emailLayout;
    public TextInputEditText emailInput;
    public Button submitButton;

    public View rootView = null;
    public ForgotPasswordListener listener = null;

    /**
     * Set only when the hosting activity implements the interface.
     */
    public PermissionRationaleListener listenerToolbar = null;

    public ProgressDialog progDialog = null;



    /**
     * Set action bar buttons enabled state
     * @param b - disable buttons
     */
    public void setActionsEnabled(Boolean b, ActionBar actionBar){
        // Does nothing before createView or without a toolbar listener. Both calls receive the
        // inverse of b.
        if(listenerToolbar != null && rootView != null){
            actionBar.setDisplayHomeAsUpEnabled(!b);
            actionBar.setDisplayShowHomeEnabled(!b);
        }
    }

    /**
     *  Update title text when application comes back into foreground
     */
    public void updateTitle() {
        // Skipped before createView and after clear(), when rootView is null.
        if ((listenerToolbar != null) && (rootView != null)) {
            String title = rootView.getContext().getString(R.string.accountsignon_forget_password);
            listenerToolbar.onPermissionDenied(title);
            listenerToolbar.onRationaleRequested();
        }
    }

    /**
     * remove fragment/model instance from view
     */
    public void clear() {
        // After this, submit clicks are ignored because listener is null.
        rootView = null;
        listener = null;
    }


    /**
     * Method to report error code reported during HTTP client's attempt to perform a request
     * @param e - error code from the application or network
     */
    public void showResult(int e) {
        // Any result closes the progress dialog opened by submit before the message shows.
        if(progDialog != null){
            progDialog.dismiss();
            progDialog = null;
        }

        // Only result 1 has its own text. Every other code, including 4 from the model, shows the
        // generic error.
        int code = R.string.accountcreate_error;
        if (e == 1) {
            code = R.string.accountsignon_forgot_failed;
        }

        MapBuilder.showMessage(rootView, code, 0);
    }


    /**
     * Create the password reset form view
     * @param inflater the {@link LayoutInflater} used to inflate views
     * @param container the parent container we would like to attach it to
     * @param savedInstanceState a configuration to repopulate a {@link View}
     * @return the populated {@link View}
     */
    public View createView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        //display title at top of activity
        if (listenerToolbar != null) {
            listenerToolbar.onRationaleRequested();
        }

        //inflates the xml spec into the view
        rootView = inflater.inflate(R.layout.fragment_forget_password, container, false);

        submitButton = rootView.findViewById(R.id.forget_password_button);
        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Clicks before the model is attached, or after clear(), do nothing.
                    if (listener != null) {
                        String email = emailInput.getText().toString();
                        // Invalid input shows a message and sends nothing, so no progress dialog
                        // opens.
                        if (!InputValidator.isValidEmail(email)) {
                            MapBuilder.showMessage(rootView, R.string.profile_signin_empty_pattern_errormsg, 0);
                        } else {
                            //send the reset request for the entered email
                            listener.sendResetEmail(email);

                            // Display progress dialog
                            if (progDialog != null) {
                                // A dialog left from an earlier submit is closed first so only one
                                // stays open.
                                progDialog.dismiss();
                                progDialog = null;
                            }
                            progDialog = new ProgressDialog(rootView.getContext(), R.style.AlertDialogStyle);
                            progDialog.setTitle(null);
                            progDialog.setMessage(rootView.getContext().getString(R.string.profile_forget_msg));
                            progDialog.setIndeterminate(true);
                            // The dialog can't be cancelled. It stays until showResult or the next
                            // submit dismisses it.
                            progDialog.setCancelable(false);
                            progDialog.show();
                        }
                    }
                }
            });
        }

        //email field with live validation
        emailLayout = rootView.findViewById(R.id.forget_password_layout_email);
        emailInput = rootView.findViewById(R.id.forget_password_email_input);
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String email = s.toString();
                if (InputValidator.isValidEmail(email)) {
                    // The same regex as submit runs on every edit, and a null error clears the
                    // message.
                    emailLayout.setError(null);
                } else {
                    emailLayout.setError("Please enter a valid email");
                }
            }
        });

        return rootView;
    }

}
