/*
 * Turns a failed request into the error callback of whichever listener started it. run reads the
 * pending request type from the AuthManager held as the RestClient's callback, clears it to 0, and
 * switches on it to call that type's listener, mostly with code 255. Type 12 reports 16 instead,
 * and type 15 passes the failure text itself. Type 3 and any type without a case notify nobody.
 */
package app.auth;

import app.account.ui.forgot.ForgotPasswordModel;
import app.signin.SignInPresenterImpl;

import auth.signup.SignUpPresenterImpl;

import java.util.ArrayList;

/**
 * Runnable to notify listener that an AsyncTask failed
 */
public class AuthFailureTask implements Runnable{
    public final RestClient owner;
    /**
     * Failure text; only request type 15 forwards it, as the second value of onDataPair.
     */
    public final String result;
    public AuthFailureTask(RestClient client,String result) {
        this.owner=client;
        this.result=result;
    }
    public void run() {
        // With no callback registered, the failure is dropped without notice.
        if (owner.callback!=null) {
            AuthManager manager = (AuthManager) owner.callback;
            int requestType = manager.requestType;
            // Cleared before any listener runs, so a listener that starts a new request during its
            // callback keeps the type it sets.
            manager.requestType = 0;
            switch (requestType) {
                case 1:
                    if (manager.signUpListener != null) {
                        ((SignUpPresenterImpl) manager.signUpListener).onSignUpError(255);
                    }
                    break;
                case 2:
                    if (manager.signInListener != null) {
                        ((SignInPresenterImpl) manager.signInListener).onLoginError(255);
                    }
                    break;
                case 3:
                    if (manager.signInListener != null) {
                        // no failure callback for this request type
                        SignInPresenterImpl presenter = (SignInPresenterImpl) manager.signInListener;
                    }
                    break;
                case 7: {
                    ForgotPasswordModel model = manager.forgotPasswordModel;
                    if (model != null) {
                        model.onResetError(255);
                    }
                    break;
                }
                case 12:
                    if (manager.signInListener != null) {
                        ((SignInPresenterImpl) manager.signInListener).onLoginError(16);
                    }
                    break;
                case 13:
                    if (manager.oauthListener != null) {
                        manager.oauthListener.onErrorCode(255);
                    }
                    break;
                case 14:
                    if (manager.tokenLoginListener != null) {
                        ((SignInPresenterImpl) manager.tokenLoginListener).onTokenLoginError(255);
                    }
                    break;
                case 15:
                    if (manager.oauthListener != null) {
                        // The label and the failure text go out as a pair, in the same
                        // error/description shape that a parsed type 15 reply gives in
                        // AuthResponseTask.
                        manager.oauthListener.onDataPair("Connection Error", result);
                    }
                    break;
                case 16:
                    if (manager.profileListener != null) {
                        manager.profileListener.onProgress(255);
                    }
                    break;
                case 17:
                    if (manager.profileListener != null) {
                        manager.profileListener.onCompleteWithCode(255);
                    }
                    break;
                case 18:
                    if (manager.optionsListener != null) {
                        ArrayList<String> list = new ArrayList<>();
                        // A failed options request looks the same to the listener as one that
                        // returned no options: an empty list.
                        manager.optionsListener.onOptionsLoaded(list);
                    }
                    break;
                // Types without a case here get no failure callback.
                default:
                    break;
            }
        }
    }
}
