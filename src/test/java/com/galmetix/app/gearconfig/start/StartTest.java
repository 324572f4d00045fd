/*
 * End-to-end runs of the app as Start sets it up, against a freshly started StandInServer, driven
 * by a script of typed commands fed to Shell. Each test first points the clients at the server,
 * then hosts the services on the Robolectric application, and only then builds MainActivity, in
 * that order. Shell writes everything it reports into an in-memory stream, and the assertions
 * search that text for what each screen printed. The After method stops whichever server the
 * running test stored in the shared field.
 */
package com.galmetix.app.gearconfig.start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galmetix.app.gearconfig.main.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import app.user.profile.UserProfileStore;
import app.util.PacketCodec;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Holds the running test's server so the After method can stop it whether the test passed or
     * failed.
     */
    StandInServer server;

    @After
    public void stopServer() {
        Start.stopServer(server);
    }

    @Test
    public void signedOutStartsOnSignInThenAnAccountShowsTheThreeTabs() throws Exception {
        // pointClientsAt hands back the server it was given, which is kept in the field for
        // stopServer.
        server = Start.pointClientsAt(StandInServer.start());
        Start.hostServices(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The script answers the first dialog with OK, then signs up through the form: email, the
        // password twice, the terms box, then sign up, and waits 3000 ms so the reply can arrive
        // before the next show.
        new Shell(activity, new PrintStream(out, true)).run(new BufferedReader(new StringReader(String.join("\n",
                "tap OK", "show", "tap signin_signup",
                "type signup_email_input rider@mail.example",
                "type signup_password_input Str0ng-Pedal-42",
                "type signup_password_input_verify Str0ng-Pedal-42",
                "tap signup_terms_checkbox", "tap signup_signup", "wait 3000", "show",
                "tap Workout", "show", "back", "tap OK", "tap OK", "tap More", "show", "quit"))));
        String session = out.toString();
        // Each indexOf starts from the previous hit, so the check fixes the order of the screens
        // and not just their presence: sign-in first, then the Devices tab, then Workout, then the
        // sign-out button under More. A missing text gives -1 and breaks the chain, and the whole
        // session is the failure message.
        int signIn = session.indexOf("signin_signin: Sign In");
        int devices = session.indexOf("largeLabel: Devices", signIn);
        int workout = session.indexOf("largeLabel: Workout", devices);
        int more = session.indexOf("more_sign_out_button: Sign out", workout);
        assertTrue(session, signIn >= 0 && devices > signIn && workout > devices && more > workout);
    }

    @Test
    public void aWorkoutRunsItsServiceTakesFixesAndIsSavedToDownloads() throws Exception {
        server = Start.pointClientsAt(StandInServer.start());
        Start.hostServices(RuntimeEnvironment.getApplication());
        // A token under SportsUserPreference and the age, weight and gender in the PacketCodec
        // preferences are stored before the activity is built, so the session starts past sign-in.
        UserProfileStore.savePreference(RuntimeEnvironment.getApplication(), "SportsUserPreference", "UserToken", "token-7");
        PacketCodec.getEditor(RuntimeEnvironment.getApplication()).putString("AGE", "40").putString("WEIGHT", "70")
                .putString("GENDER", "M").commit();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Shell(activity, new PrintStream(out, true)).run(new BufferedReader(new StringReader(String.join("\n",
                "tap Workout", "tap Devices", "tap OK", "tap workout_start_button", "wait 1000",
                "fix 48.0 11.0", "wait 5000", "fix 48.001 11.0", "show", "wait 2000", "tap workout_start_button",
                "tap workout_finish_button", "tap button1", "tap More", "tap Saved Workouts", "show",
                "tap fitmgr_filelist_filename", "pick fit_datatype Map", "show", "tap fit_emailbutton", "show", "back",
                "quit"))));
        String session = out.toString();
        // Devices is tapped right after Workout, and Shell prints that no view of that name is
        // there instead of failing the run.
        assertTrue(session, session.contains("no view to tap: Devices"));
        // The two fixes are 0.001 degree of latitude apart, about 111 m, which the distance text
        // shows as 0.11. The total time may read 00:05 to 00:09, covering the 1 s and 5 s waits
        // before the show.
        assertTrue(session, session.matches("(?s).*workout_total_time_text: 00:0[5-9].*workout_distance_text: 0.11.*"));
        assertTrue(session, session.matches("(?s).*fitmgr_filelist_filename: .*\\.fit .*"));
        // Choosing Map for the saved file prints a line from the first fix to the second. The
        // second latitude is matched as the exact digits printed back for 48.001, not as 48.001
        // itself.
        assertTrue(session, session.matches("(?s).*text1: Map\n  line 48.0,11.0 .* 48.000999450683594,11.0\n.*"));
        assertTrue(session, session.matches("(?s).*\\[other app\\] android.intent.action.CHOOSER\n"
                + "  android.intent.extra.INTENT: android.intent.action.SEND .*STREAM: content://media/.*"));
    }
}
