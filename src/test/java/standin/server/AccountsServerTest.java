package standin.server;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsServerTest {
    StandInServer server;
    String base;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        base = server.baseUrl() + "/rest-auth/";
    }

    @After
    public void stop() {
        server.stop();
        AccessToken.setCurrentAccessToken(null);
    }

    Call signUp(String email, String password1, String password2) throws Exception {
        return Call.send("POST", base + "/newaccount/", null, "email", email, "password1", password1, "password2", password2);
    }

    @Test
    public void signUpChecksTheFieldsThenSignsInAndKeepsTheProfile() throws Exception {
        assertEquals("Enter a valid email address.", signUp("ann.example", "Gravel-road-42", "Gravel-road-42").error("email"));
        assertEquals("This password is too short. It must contain at least 8 characters.", signUp("ann@a.example", "Gr4", "Gr4").error("password1"));
        assertEquals("This password is too common.", signUp("ann@a.example", "iloveyou", "iloveyou").error("password1"));
        assertEquals("The two password fields didn't match.", signUp("ann@a.example", "Gravel-road-42", "Gravel-road-43").error("non_field_errors"));
        String key = signUp("ann@a.example", "Gravel-road-42", "Gravel-road-42").get("key");
        assertEquals("A user is already registered with this e-mail address.", signUp("Ann@a.example", "Gravel-road-42", "Gravel-road-42").error("email"));

        assertEquals("Unable to log in with provided credentials.",
                Call.send("POST", base + "/login/", null, "email", "ann@a.example", "password", "Gravel-road-43").error("non_field_errors"));
        assertEquals(key, Call.send("POST", base + "/login/", null, "email", "ann@a.example", "password", "Gravel-road-42").get("key"));
        assertEquals("Password reset e-mail has been sent.", Call.send("POST", base + "/password/reset/", null, "email", "ann@a.example").get("detail"));

        assertEquals("A valid number is required.", Call.send("PUT", base + "user/", key, "weight", "heavy").error("weight"));
        assertEquals(200, Call.send("PUT", base + "user/", key, "first_name", "Ann", "last_name", "Lee",
                "birth_date", "1990-03-04T00:00:00+02:00", "gender", "F", "weight", "130").status);
        Call profile = Call.send("GET", base + "user/", null, "Token", key);
        assertEquals("1990-03-03T22:00:00Z", profile.get("birth_date"));
        assertEquals("Ann", profile.get("first_name"));
        assertEquals("130", profile.get("weight"));
        assertEquals("Invalid token.", Call.send("GET", base + "user/", "0000", "Token", "0000").get("detail"));
    }

    @Test
    public void googleCodeIsExchangedOnceForATokenThatSignsIn() throws Exception {
        GoogleSignIn.setAccountForSignIn(new GoogleSignInAccount("4/code-1"));
        GoogleSignIn.getSignedInAccountFromIntent(new Intent());
        String url = server.baseUrl() + "/oauth2/v4/token";
        String[] form = {"code", "4/code-1", "client_id", "", "client_secret", "", "grant_type", "authorization_code"};
        String accessToken = Call.send("POST", url, null, form).get("access_token");
        assertEquals("invalid_grant", Call.send("POST", url, null, form).get("error"));

        String key = Call.send("POST", base + "google/", null, "access_token", accessToken).get("key");
        assertEquals(key, Call.send("POST", base + "google/", null, "access_token", accessToken).get("key"));
        assertEquals("Incorrect value", Call.send("POST", base + "google/", null, "access_token", "4/code-1").error("non_field_errors"));
    }

    @Test
    public void facebookSignInTakesOnlyTheSignedInUser() throws Exception {
        assertEquals("Incorrect value", Call.send("POST", base + "facebook/", null, "access_token", "1001").error("non_field_errors"));
        AccessToken.setCurrentAccessToken(new AccessToken("EAAB-1001", "1001"));
        String key = Call.send("POST", base + "facebook/", null, "access_token", "1001").get("key");
        assertEquals(200, Call.send("GET", base + "user/", key).status);
    }
}
