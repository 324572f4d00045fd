package app.account.ui.forgot;

/**
 *  Interface for updating User based upon Model processing of interaction/requests
 *
 */
public interface ForgotPasswordPresenter {

}
