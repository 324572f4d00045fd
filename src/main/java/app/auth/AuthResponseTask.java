/*
 * Decodes a server reply to an authentication or profile request and hands the outcome to the
 * listener that started it. run parses the reply text as a JSON object, reads the pending request
 * type from the AuthManager held as the RestClient's callback, clears it to 0 and switches on it.
 * Each case looks for its success field (key, access_token or pk). Without it, the case builds an
 * error message from field errors, non_field_errors, detail or error, and maps it through one of
 * AuthManager's static code tables, with 255 as the fallback. Every branch accepts a null parse
 * result, and types without a case are ignored.
 */
package app.auth;

import android.app.ProgressDialog;

import app.account.ui.forgot.ForgotPasswordForm;
import app.account.ui.forgot.ForgotPasswordModel;
import app.signin.SignInPresenterImpl;
import app.user.profile.UserProfileStore;

import app.util.MapBuilder;

import auth.signup.SignUpPresenterImpl;

import com.galmetix.app.gearconfig.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthResponseTask implements Runnable {
    public final RestClient owner;
    /**
     * Raw reply body, which may be text that is not JSON at all.
     */
    public final String response;
    public AuthResponseTask (RestClient owner, String response) {
        this.owner=owner;
        this.response=response;
    }
    public void run() {
        if (owner.callback!=null) {
            AuthManager manager = (AuthManager) owner.callback;
            JSONObject object;
            // A reply that cannot be parsed leaves object null instead of aborting; every case
            // below checks for null and then takes its error path.
            try {
                object = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
                object = null;
            } catch (NullPointerException e) {
                e.printStackTrace();
                object = null;
            }
            int requestType = manager.requestType;
            // The type is read first so this reply reaches its own case, then cleared so it is not
            // left pending for a later reply.
            manager.requestType = 0;
            switch (requestType) {
                case 1: {
                    // sign-up
                    String[] fields = {"email", "password1", "password2"};
                    manager.requestType = 0;
                    // Success is signalled only by a key field; its absence, or an unparsed reply,
                    // takes the error path below.
                    if (object != null && object.has("key")) {
                        try {
                            String key = object.getString("key");
                            if (manager.signUpListener != null) {
                                // An empty key is thrown as a JSONException so that it ends in the
                                // same catch as an unreadable key and reports 255.
                                if (key == null || key.length() <= 0) {
                                    throw new JSONException("Auto login failed");
                                }
                                SignUpPresenterImpl presenter = (SignUpPresenterImpl) manager.signUpListener;
                                UserProfileStore.getInstance();
                                // Stores the key under UserToken in the preference file named
                                // here, using the sign-up fragment's context. The presenter's
                                // AuthManager is then asked to load the user with the same key;
                                // with no AuthManager on the presenter, only the store happens.
                                UserProfileStore.savePreference(presenter.fragment.getContext(), "SportsUserPreference", "UserToken", key);
                                AuthManager authManager = presenter.accountService;
                                if (authManager != null) {
                                    authManager.loadUser(key);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (manager.signUpListener != null) {
                                ((SignUpPresenterImpl) manager.signUpListener).onSignUpError(255);
                            }
                        }
                    } else {
                        // Messages for email and the two password fields take precedence;
                        // non_field_errors is read only when none of those gives a message, and
                        // then only its first entry. For example, {"non_field_errors":["X"]}
                        // yields the message X.
                        String error = manager.firstFieldError(fields, object);
                        if (error == null && object != null && object.has("non_field_errors")) {
                            try {
                                JSONArray errors = object.getJSONArray("non_field_errors");
                                if (errors != null && errors.length() > 0) {
                                    error = errors.getString(0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                error = null;
                            }
                        }
                        if (manager.signUpListener != null) {
                            // A message missing from registrationErrorCodes, or no message at all, gives the
                            // generic code 255.
                            int code = error != null && AuthManager.registrationErrorCodes.containsKey(error)
                                    ? AuthManager.registrationErrorCodes.get(error).intValue() : 255;
                            ((SignUpPresenterImpl) manager.signUpListener).onSignUpError(code);
                        }
                    }
                    break;
                }
                case 2: {
                    // sign-in
                    String[] fields = {"email", "password"};
                    manager.requestType = 0;
                    if (object != null && object.has("key")) {
                        String key;
                        try {
                            key = object.getString("key");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            key = null;
                        }
                        if (manager.signInListener != null) {
                            // A key that cannot be read as a string reports 255; otherwise
                            // onLoginSuccess receives the raw key.
                            if (key != null) {
                                ((SignInPresenterImpl) manager.signInListener).onLoginSuccess(key);
                            } else {
                                ((SignInPresenterImpl) manager.signInListener).onLoginError(255);
                            }
                        }
                    } else {
                        // Same precedence as sign-up, with email or password messages first and
                        // then the first non_field_errors entry. The result is mapped through
                        // loginErrorCodes, so a message absent from that table gives 255.
                        String error = manager.firstFieldError(fields, object);
                        if (error == null && object != null && object.has("non_field_errors")) {
                            try {
                                JSONArray errors = object.getJSONArray("non_field_errors");
                                if (errors != null && errors.length() > 0) {
                                    error = errors.getString(0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                error = null;
                            }
                        }
                        if (manager.signInListener != null) {
                            int code = error != null && AuthManager.loginErrorCodes.containsKey(error)
                                    ? AuthManager.loginErrorCodes.get(error).intValue() : 255;
                            ((SignInPresenterImpl) manager.signInListener).onLoginError(code);
                        }
                    }
                    break;
                }
                case 7: {
                    // password reset
                    String message = manager.firstFieldError(new String[]{"email"}, object);
                    if (message != null) {
                        ForgotPasswordModel model = manager.forgotPasswordModel;
                        if (model != null) {
                            model.onResetError(255);
                        }
                    } else {
                        if (object != null && object.has("detail")) {
                            try {
                                message = object.getString("detail");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                message = null;
                            }
                        }
                        if (manager.forgotPasswordModel != null) {
                            // Success is recognised only by this exact detail text; any other
                            // wording, a missing detail or an unparsed reply ends in
                            // onResetError(255).
                            if ("Password reset e-mail has been sent.".equals(message)) {
                                // The model's view is cast to ForgotPasswordForm. Its progress
                                // dialog is dismissed and the field cleared, so the null check
                                // skips it on a later success.
                                ForgotPasswordForm form = (ForgotPasswordForm) manager.forgotPasswordModel.view;
                                ProgressDialog dialog = form.progDialog;
                                if (dialog != null) {
                                    dialog.dismiss();
                                    form.progDialog = null;
                                }
                                // The confirmation toast takes its context from the form's root
                                // view.
                                MapBuilder.showToast(form.rootView.getContext(), R.string.accountsignon_forgot_ok, 0);
                            } else {
                                manager.forgotPasswordModel.onResetError(255);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // access token exchanged for a key
                    String[] fields = {"access_token"};
                    manager.requestType = 0;
                    // Same handling as sign-in, but reported to oauthListener with codes from
                    // valueErrorCodes.
                    if (object != null && object.has("key")) {
                        String key;
                        try {
                            key = object.getString("key");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            key = null;
                        }
                        if (manager.oauthListener != null) {
                            if (key != null) {
                                // The key goes to onData; a key that cannot be read as a string
                                // reports 255 through onErrorCode.
                                manager.oauthListener.onData(key);
                            } else {
                                manager.oauthListener.onErrorCode(255);
                            }
                        }
                    } else {
                        // Only the access_token field is consulted before falling back to the
                        // first non_field_errors entry.
                        String error = manager.firstFieldError(fields, object);
                        if (error == null && object != null && object.has("non_field_errors")) {
                            try {
                                JSONArray errors = object.getJSONArray("non_field_errors");
                                if (errors != null && errors.length() > 0) {
                                    error = errors.getString(0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                error = null;
                            }
                        }
                        if (manager.oauthListener != null) {
                            int code = error != null && AuthManager.valueErrorCodes.containsKey(error)
                                    ? AuthManager.valueErrorCodes.get(error).intValue() : 255;
                            manager.oauthListener.onErrorCode(code);
                        }
                    }
                    break;
                }
                case 14: {
                    // sign-in with an access token
                    String[] fields = {"access_token"};
                    manager.requestType = 0;
                    // Same handling as sign-in, but reported to tokenLoginListener with codes from
                    // valueErrorCodes.
                    if (object != null && object.has("key")) {
                        String key;
                        try {
                            key = object.getString("key");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            key = null;
                        }
                        if (manager.tokenLoginListener != null) {
                            // Success uses the same onLoginSuccess as plain sign-in, while every
                            // failure here goes to onTokenLoginError.
                            if (key != null) {
                                ((SignInPresenterImpl) manager.tokenLoginListener).onLoginSuccess(key);
                            } else {
                                ((SignInPresenterImpl) manager.tokenLoginListener).onTokenLoginError(255);
                            }
                        }
                    } else {
                        String error = manager.firstFieldError(fields, object);
                        if (error == null && object != null && object.has("non_field_errors")) {
                            try {
                                JSONArray errors = object.getJSONArray("non_field_errors");
                                if (errors != null && errors.length() > 0) {
                                    error = errors.getString(0);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                error = null;
                            }
                        }
                        if (manager.tokenLoginListener != null) {
                            int code = error != null && AuthManager.valueErrorCodes.containsKey(error)
                                    ? AuthManager.valueErrorCodes.get(error).intValue() : 255;
                            ((SignInPresenterImpl) manager.tokenLoginListener).onTokenLoginError(code);
                        }
                    }
                    break;
                }
                case 15: {
                    // access token request
                    manager.requestType = 0;
                    // Here success is an access_token field rather than key, and errors come back
                    // as an error/description pair instead of a mapped code.
                    if (object != null && object.has("access_token")) {
                        String accessToken;
                        try {
                            accessToken = object.getString("access_token");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            accessToken = null;
                        }
                        if (manager.oauthListener != null) {
                            if (accessToken != null) {
                                // The token is delivered through onMessage; a token that cannot be
                                // read as a string becomes a fixed parsing-error pair.
                                manager.oauthListener.onMessage(accessToken);
                            } else {
                                manager.oauthListener.onDataPair("Parsing Error", "Could not parse access token");
                            }
                        }
                    } else {
                        String error;
                        if (object != null && object.has("error")) {
                            try {
                                error = object.getString("error");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                error = null;
                            }
                        } else {
                            error = null;
                        }
                        String description;
                        if (object != null && object.has("error_description")) {
                            try {
                                description = object.getString("error_description");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                description = null;
                            }
                        } else {
                            description = null;
                        }
                        if (manager.oauthListener != null) {
                            // Either half of the pair is null when the reply lacks it or it cannot
                            // be read, so an unparsed reply reaches the listener as (null, null).
                            manager.oauthListener.onDataPair(error, description);
                        }
                    }
                    break;
                }
                case 16: {
                    // user profile
                    manager.requestType = 0;
                    // A pk field marks a profile reply. Each remaining field is read in its own
                    // try, so one bad field does not discard the others.
                    if (object != null && object.has("pk")) {
                        int pk;
                        try {
                            pk = object.getInt("pk");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // An unreadable pk becomes 0, which fails the completeness check
                            // below.
                            pk = 0;
                        }
                        String email;
                        try {
                            email = object.getString("email");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            email = null;
                        }
                        String firstName;
                        try {
                            firstName = object.getString("first_name");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            firstName = null;
                        }
                        String lastName;
                        try {
                            lastName = object.getString("last_name");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            lastName = null;
                        }
                        String birthDate;
                        try {
                            // getString reads a JSON null as the text "null", and that text is
                            // turned into a Java null here, which then fails the completeness
                            // check. For example,
                            // {"pk":5,"email":"a","first_name":"b","last_name":"c","birth_date":null}
                            // reports onProgress(255).
                            if (!object.getString("birth_date").equals("null")) {
                                birthDate = object.getString("birth_date");
                            } else {
                                birthDate = null;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            birthDate = null;
                        }
                        String gender;
                        try {
                            // An empty or missing gender defaults to "M".
                            if (object.getString("gender").length() != 0) {
                                gender = object.getString("gender");
                            } else {
                                gender = "M";
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            gender = "M";
                        }
                        int weight;
                        try {
                            // A missing or non-numeric weight defaults to 150.
                            weight = object.getInt("weight");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            weight = 150;
                        }
                        if (manager.profileListener != null) {
                            // Gender and weight always hold a value by this point, so only pk,
                            // email, the two names and the birth date decide between onDeviceInfo
                            // and onProgress(255).
                            if (pk != 0 && email != null && firstName != null && lastName != null
                                    && birthDate != null) {
                                manager.profileListener.onDeviceInfo(pk, email, firstName, lastName, birthDate, gender, weight);
                            } else {
                                manager.profileListener.onProgress(255);
                            }
                        }
                    } else {
                        // The detail text is mapped through tokenErrorCodes, else to 255.
                        String detail;
                        // No field errors are consulted here; an unparsed reply, or one without
                        // detail, reaches the listener as onProgress(255).
                        if (object != null && object.has("detail")) {
                            try {
                                detail = object.getString("detail");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                detail = null;
                            }
                        } else {
                            detail = null;
                        }
                        if (manager.profileListener != null) {
                            int code = detail != null && AuthManager.tokenErrorCodes.containsKey(detail)
                                    ? AuthManager.tokenErrorCodes.get(detail).intValue() : 255;
                            manager.profileListener.onProgress(code);
                        }
                    }
                    break;
                }
                case 17: {
                    // user profile update
                    String[] fields = {"first_name", "last_name", "birth_date", "gender", "weight"};
                    manager.requestType = 0;
                    // Any reply with a nonzero pk counts as a saved profile; the other returned
                    // fields are not read.
                    if (object != null && object.has("pk")) {
                        int pk = 0;
                        try {
                            pk = object.getInt("pk");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (manager.profileListener != null) {
                            // A zero or unreadable pk reports 255 through the update error callback.
                            if (pk != 0) {
                                manager.profileListener.onComplete();
                            } else {
                                manager.profileListener.onCompleteWithCode(255);
                            }
                        }
                    } else {
                        // Messages for the five editable fields come first, then detail, and both
                        // kinds go through tokenErrorCodes. For example, a first_name message
                        // missing from that table gives 255.
                        String error = manager.firstFieldError(fields, object);
                        if (error == null && object != null && object.has("detail")) {
                            try {
                                error = object.getString("detail");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                error = null;
                            }
                        }
                        if (manager.profileListener != null) {
                            int code = error != null && AuthManager.tokenErrorCodes.containsKey(error)
                                    ? AuthManager.tokenErrorCodes.get(error).intValue() : 255;
                            manager.profileListener.onCompleteWithCode(code);
                        }
                    }
                    break;
                }
                case 18: {
                    // option list; any parse failure reports an empty list
                    manager.requestType = 0;
                    // An unparsed reply leaves the case early with an empty list.
                    if (object == null) {
                        if (manager.optionsListener != null) {
                            ArrayList<String> list = new ArrayList<>();
                            manager.optionsListener.onOptionsLoaded(list);
                        }
                        break;
                    }
                    try {
                        // A missing status throws here and lands in the catch, which also gives an
                        // empty list.
                        String status = object.getString("status");
                        ArrayList<String> list = new ArrayList<>();
                        // Options are copied only when status is exactly "ok". For example,
                        // {"status":"ok","options":["a","b"]} yields [a, b], while
                        // {"status":"busy","options":["a"]} yields [].
                        if (status.equals("ok") && object.has("options")) {
                            JSONArray options = object.getJSONArray("options");
                            for (int index = 0; index < options.length(); index++) {
                                list.add(options.getString(index));
                            }
                        }
                        if (manager.optionsListener != null) {
                            manager.optionsListener.onOptionsLoaded(list);
                        }
                    } catch (JSONException e) {
                        if (manager.optionsListener != null) {
                            ArrayList<String> list = new ArrayList<>();
                            manager.optionsListener.onOptionsLoaded(list);
                        }
                    }
                    break;
                }
                // Unknown types, including 3 and 12, get no reply handling here; the type has
                // still been cleared above.
                default:
                    break;
            }
        }
    }
}
