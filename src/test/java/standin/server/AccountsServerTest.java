package standin.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.galmetix.app.gearconfig.main.MainActivity;
import com.galmetix.app.gearconfig.start.Shell;
import com.galmetix.app.gearconfig.start.Start;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import app.auth.AuthManager;
import app.auth.RestClient;

/** The account client (AuthManager, RestClient) driven through the sign-in and profile screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountsServerTest {
    StandInServer server;
    Activity activity;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = Start.pointClientsAt(StandInServer.start());
        Start.hostServices(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        Start.stopServer(server);
        GoogleSignIn.setAccountForSignIn(null);
        LoginManager.setAccountForLogin(null);
        AccessToken.setCurrentAccessToken(null);
    }

    /** Runs typed commands on the app and gives what it showed. */
    String type(String... commands) throws Exception {
        new Shell(activity, new PrintStream(out, true)).run(new BufferedReader(new StringReader(String.join("\n", commands))));
        return out.toString();
    }

    /** The sign-in screen that the app started answers: the Google or Facebook activity returns. */
    void answer() {
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void signInLoadsTheProfileThatTheProfileScreenSaves() throws Exception {
        String key = Call.send("POST", server.baseUrl() + "/rest-auth//newaccount/", null,
                "email", "ann@a.example", "password1", "Gravel-road-42", "password2", "Gravel-road-42").get("key");
        Call.send("PUT", server.baseUrl() + "/rest-auth/user/", key, "first_name", "Ann", "last_name", "Lee",
                "birth_date", "1990-03-04T00:00:00+02:00", "gender", "F", "weight", "130");
        String session = type("tap OK", "type signin_email_input ann@a.example", "type signin_password_input Gravel-road-43",
                "tap signin_signin", "show", "type signin_password_input Gravel-road-42", "tap signin_signin", "show",
                "tap More", "tap Profile", "show", "type profile_input_first Anna", "tap profile_submit_button", "show",
                "tap Devices", "tap More", "tap Profile", "show");
        int refused = session.indexOf("[toast] The password is incorrect");
        int signedIn = session.indexOf("largeLabel: Devices", refused);
        // The server gave the birth date in UTC: 22:00 on the day before.
        int loaded = session.indexOf("profile_dob_textview: 3/3/1990", signedIn);
        int saved = session.indexOf("Profile saved", loaded);
        int reloaded = session.indexOf("profile_input_first: Anna", saved);
        assertTrue(session, refused >= 0 && signedIn > refused && loaded > signedIn && saved > loaded && reloaded > saved);
    }

    @Test
    public void aPasswordResetIsAskedForAValidAddressOnly() throws Exception {
        String session = type("tap OK", "tap signin_forgotpassword", "type forget_password_email_input ann.example",
                "tap forget_password_button", "show", "type forget_password_email_input ann@a.example", "tap forget_password_button", "show");
        int refused = session.indexOf("textinput_error: Please enter a valid email");
        int sent = session.indexOf("[toast] A password reset email has been sent", refused);
        assertTrue(session, refused >= 0 && session.indexOf("[toast]") == sent);
    }

    @Test
    public void googleAndFacebookSignInsTradeTheirStandInsTokensForAnAccount() throws Exception {
        GoogleSignIn.setAccountForSignIn(new GoogleSignInAccount("4/code-1"));
        type("tap OK", "tap signin_google_signup");
        answer();
        String session = type("show", "tap More", "tap more_sign_out_button", "tap Sign out", "show", "tap OK");
        LoginManager.setAccountForLogin(new AccessToken("EAAB-1001", "1001"));
        type("tap signin_fb_signup");
        answer();
        session = type("show");
        int google = session.indexOf("largeLabel: Devices");
        int signedOut = session.indexOf("signin_signin: Sign In", google);
        int facebook = session.indexOf("largeLabel: Devices", signedOut);
        assertTrue(session, google >= 0 && signedOut > google && facebook > signedOut);
    }
}
