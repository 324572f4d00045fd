package app.account.ui.forgot;

import app.account.ui.PageListener;

/**
 *  Interface for the model that handles password reset requests
 *
 */

public interface ForgotPasswordListener extends PageListener{

    /**
     *  Post request to ForgetPassword URL via AuthManager, given email provided by user
     * @param email - email used to associate registered account with a password reset
     */
    void sendResetEmail(String email);
}
