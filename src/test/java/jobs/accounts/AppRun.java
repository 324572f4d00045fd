/*
 * Shared setup for the account tests: before each test the app starts as Start does it, against a
 * fresh StandInServer, with a Shell attached to MainActivity and its output captured in memory.
 * Tests drive the app with run, close external sign-in screens with answer, and prepare server
 * data over HTTP with accountOnServer and call. After each test the server stops and the profile,
 * the Google sign-in account, the Google client's session, the Facebook login and the current
 * access token are reset through their static calls, so one test's sign-in does not carry into the
 * next.
 */
package jobs.accounts;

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
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.user.profile.UserProfileStore;
import standin.server.StandInServer;

/** The app started as Start does it, against the stand-in server, driven by Shell's typed commands. */
abstract class AppRun {
    StandInServer server;
    /**
     * Kept so tests can pause, resume or recreate the activity.
     */
    ActivityController<MainActivity> controller;
    Activity activity;
    /**
     * Collects all that the shell prints; run clears it first, so each call returns only its own
     * output.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Shell shell;

    @Before
    public void startApp() throws Exception {
        server = Start.pointClientsAt(StandInServer.start());
        Start.hostServices(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shell = new Shell(activity, new PrintStream(out, true));
    }

    @After
    public void stopServer() {
        Start.stopServer(server);
        UserProfileStore.resetProfile();
        GoogleSignIn.setAccountForSignIn(null);
        // Signing the Google client out drops any account a sign-in during the test left signed
        // in.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        LoginManager.setAccountForLogin(null);
        AccessToken.setCurrentAccessToken(null);
    }

    /** Runs the typed commands on the app and returns what the session printed. */
    String run(String... commands) throws Exception {
        out.reset();
        shell.run(new BufferedReader(new StringReader(String.join("\n", commands))));
        return out.toString();
    }

    /** The other app's screen on top (a sign-in screen) closes with resultCode, as its user leaves it. */
    ShadowActivity.IntentForResult answer(int resultCode) {
        // The most recently started other app is taken off Shell's list, so a second answer closes
        // the one beneath it; with none started, remove at index -1 throws.
        ShadowActivity.IntentForResult started = shell.others.remove(shell.others.size() - 1);
        // The original intent goes back with an empty data Intent, so the activity matches the
        // result to the request it made.
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent());
        return started;
    }

    /** An account with a full profile, made on the server as another device of the user would; its key. */
    String accountOnServer(String email, String password) throws Exception {
        // Sign-up replies with JSON holding the key; the regex keeps only its hex digits, and if
        // nothing matches replaceAll returns the reply unchanged.
        String reply = call("POST", "/rest-auth/newaccount/", null,
                "email=" + email + "&password1=" + password + "&password2=" + password);
        String key = reply.replaceAll(".*\"key\":\"([0-9a-f]+)\".*", "$1");
        // The profile is then filled in with the key as token, so sign-in tests load names, birth
        // date, gender and weight from the server.
        call("PUT", "/rest-auth/user/", key, "first_name=Ann&last_name=Lee&birth_date=1990-04-02T00:00:00Z&gender=F&weight=130");
        return key;
    }

    String call(String method, String path, String token, String form) throws Exception {
        // GET sends the form as the query string, other methods write it as the body, so form must
        // not be null for them.
        boolean query = "GET".equals(method);
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path + (query ? "?" + form : ""))
                .openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token " + token);
        }
        if (!query) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status of 300 or above fails the test before the body is read.
        assertTrue(connection.getResponseCode() < 300);
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
