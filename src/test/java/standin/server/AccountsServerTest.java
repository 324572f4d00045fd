package standin.server;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galmetix.app.gearconfig.main.MainActivity;
import com.galmetix.app.gearconfig.start.Shell;
import com.galmetix.app.gearconfig.start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

/** The forgot-password screen's address check, before the reset request goes to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountsServerTest {
    StandInServer server;
    Activity activity;
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void start() throws Exception {
        // AsyncTasks run on the calling thread, so each request finishes before the next typed
        // command is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = Start.pointClientsAt(StandInServer.start());
        Start.hostServices(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Each test starts its own server, so each one is stopped here.
        Start.stopServer(server);
    }

    /** Runs typed commands on the app and gives what it showed. */
    String type(String... commands) throws Exception {
        // Commands are joined into lines for the Shell to read; all output gathers in out across
        // calls.
        new Shell(activity, new PrintStream(out, true)).run(new BufferedReader(new StringReader(String.join("\n", commands))));
        return out.toString();
    }

    @Test
    public void aPasswordResetIsAskedForAValidAddressOnly() throws Exception {
        String session = type("tap OK", "tap signin_forgotpassword", "type forget_password_email_input ann.example",
                "tap forget_password_button", "show", "type forget_password_email_input ann@a.example", "tap forget_password_button", "show");
        // The refusal message must appear in the output.
        int refused = session.indexOf("textinput_error: Please enter a valid email");
        int sent = session.indexOf("[toast] A password reset email has been sent", refused);
        // The first toast of the whole session must be the reset message after the refusal, so the
        // invalid address raised no toast.
        assertTrue(session, refused >= 0 && session.indexOf("[toast]") == sent);
    }
}
