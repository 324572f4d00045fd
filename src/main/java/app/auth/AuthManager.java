/*
 * Builds a RestClient for the auth API and sends load-user and social-login requests through it,
 * passing itself to the client as its RequestListener. Each request method records its kind in
 * requestType before sending, so this one shared field names the latest request started. Static
 * tables map exact server error messages to numeric codes by category, and firstFieldError pulls
 * the first message out of a JSON error body. An instance made with new has no client; create
 * assigns one and reads baseUrlOverride at that moment.
 */
package app.auth;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.ui.forgot.ForgotPasswordModel;

public class AuthManager implements RequestListener {

    /**
     * Keys must equal the server text exactly; codes 2 and 3 cover the same messages in
     * loginErrorCodes.
     */
    public static HashMap<String, Integer> registrationErrorCodes;
    public static HashMap<String, Integer> loginErrorCodes;
    public static HashMap<String, Integer> valueErrorCodes;
    public static HashMap<String, Integer> tokenErrorCodes;
    /**
     * Read only in create, so it must be set before an instance is created.
     */
    public static String baseUrlOverride = null;

    static {

        registrationErrorCodes = new HashMap<String, Integer>();
        registrationErrorCodes.put("This field is required.", 2);
        registrationErrorCodes.put("Enter a valid email address.", 3);
        registrationErrorCodes.put("A user is already registered with this e-mail address.", 4);
        registrationErrorCodes.put("The two password fields didn't match.", 5);
        registrationErrorCodes.put("This password is too short. It must contain at least 8 characters.", 6);
        registrationErrorCodes.put("This password is too common.", 7);
        registrationErrorCodes.put("This password is entirely numeric.", 8);

        //Login Errors
        loginErrorCodes = new HashMap<String, Integer>();
        loginErrorCodes.put("This field is required.", 2);
        loginErrorCodes.put("Enter a valid email address.", 3);
        loginErrorCodes.put("Unable to log in with provided credentials.", 10);
        loginErrorCodes.put("E-mail is not verified.", 9);

        // Code 13 also stands for "Invalid token." in tokenErrorCodes, so the code alone does not
        // show which table matched.
        valueErrorCodes = new HashMap<>();
        valueErrorCodes.put("Incorrect value", 13);

        tokenErrorCodes = new HashMap<String, Integer>();
        tokenErrorCodes.put("Invalid token.", 13);
        tokenErrorCodes.put("Authentication credentials were not provided.", 1);
        tokenErrorCodes.put("A valid number is required.", 14);
        tokenErrorCodes.put("Datetime has wrong format. Use one of these formats instead: YYYY-MM-DDThh:mm[:ss[.uuuuuu]][+HH:MM|-HH:MM|Z].", 14);
    }


    public SessionListener signInListener = null;
    public LoginListener signUpListener = null;
    public ForgotPasswordModel forgotPasswordModel = null;
    public ResultListener oauthListener = null;
    public AccountListener tokenLoginListener = null;
    public EventListener profileListener = null;

    public Observer optionsListener = null;

    public RestClient client = null;
    /**
     * 16 marks a load-user request and 13 a social login, per the comments below; it stays 0 until
     * a request is sent.
     */
    public int requestType = 0;

    public static AuthManager create() {
        AuthManager manager = new AuthManager();
        String baseUrl = baseUrlOverride;
        // RestClient appends its paths straight onto this base URL, so an override must end in "/"
        // just as the built-in default does.
        manager.client = new RestClient(baseUrl == null ? "https://mobileapi.example/niceapp/" : baseUrl, manager);
        return manager;
    }

    public void loadUser(String token) {
        // Request type: load user
        this.requestType = 16;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Token", token);

        client.token = null;
        // The token is sent both as a Token query parameter and, through client.token, as the
        // Authorization header when the task runs.
        client.token = token;

        client.sendRequest("GET", client.userUrl, params, null);
    }

    public void loginWithSocialToken(String token) {

        // Request type: Google login
        this.requestType = 13;

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("access_token", token);

        // With the token cleared, this POST carries no Authorization header; the access token
        // travels in the URL-encoded body instead.
        client.token = null;

        client.sendRequest("POST", client.googleLoginUrl, params, null);

    }

    /**
     * Scans keys in order and stops at the first key holding a JSON array, returning its first
     * string; returns null when json is null, no key matches, or that array is empty. A non-array
     * value throws inside the loop, is printed, and the scan goes on. Example: keys
     * {"email","password"} with {"password":["Too short."]} gives "Too short.".
     */
    public final String firstFieldError(String[] keys, JSONObject json) {

        if (json == null)
            return null;

        String result = null;

        JSONArray jarray = null;

        for (String string : keys) {
            if (jarray == null) {
                try {
                    if (json.has(string)) {
                        jarray = json.getJSONArray(string);
                        if (jarray != null && jarray.length() > 0) {
                            result = jarray.getString(0);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    jarray = null;
                }
            }
        }

        return result;
    }
}
