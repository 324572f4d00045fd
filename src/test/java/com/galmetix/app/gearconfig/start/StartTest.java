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

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    StandInServer server;

    @After
    public void stopServer() {
        Start.stopServer(server);
    }

    @Test
    public void signedOutStartsOnSignInThenAnAccountShowsTheThreeTabs() throws Exception {
        server = Start.pointClientsAt(StandInServer.start());
        Start.hostServices(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Shell(activity, new PrintStream(out, true)).run(new BufferedReader(new StringReader(String.join("\n",
                "tap OK", "show", "tap signin_signup",
                "type signup_email_input rider@mail.example",
                "type signup_password_input Str0ng-Pedal-42",
                "type signup_password_input_verify Str0ng-Pedal-42",
                "tap signup_terms_checkbox", "tap signup_signup", "wait 3000", "show",
                "tap Workout", "show", "tap More", "show", "quit"))));
        String session = out.toString();
        int signIn = session.indexOf("signin_signin: Sign In");
        int devices = session.indexOf("largeLabel: Devices", signIn);
        int workout = session.indexOf("largeLabel: Workout", devices);
        int more = session.indexOf("more_sign_out_button: Sign out", workout);
        assertTrue(session, signIn >= 0 && devices > signIn && workout > devices && more > workout);
    }
}
