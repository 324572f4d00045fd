package app.account.ui.profile;

/**
 *  Interface for updating User based upon Model processing of interaction/requests
 *
 */
public interface EditProfilePresenter {

}
