package app.account.ui.profile;

/**
 *  Interface for updating User based upon Model processing of interaction/requests
 *
 */
public interface EditProfilePresenter {

    void detach();

    void showSaveError(int code);

    void populate(String first, String last, int weight, String dob, int gender, int weightUnit);
}
