/*
 * Robolectric tests of the account screens, each run on the app that AppRun starts against
 * StandInServer. They cover email sign-in, the sign-up form checks, Google and Facebook sign-in,
 * the first-start notice, the terms links and password reset. Accounts are created directly on the
 * server with accountOnServer, screens are driven with Shell commands through run, and the
 * external sign-in screens are closed with answer, which hands a result to the activity. Outcomes
 * are judged from the printed session, the token UserProfileStore holds, and the field errors read
 * back through error.
 */
package jobs.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.galmetix.app.gearconfig.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.user.profile.UserProfileStore;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends AppRun {

    @Test
    public void emailSignInKeepsTheTokenLoadsTheProfileAndShowsTheTabs() throws Exception {
        accountOnServer("ann@mail.example", "Gravel-road-42");
        String session = run("tap OK", "type signin_email_input ann@mail.example",
                "type signin_password_input Gravel-road-42", "tap signin_signin", "wait 2000", "show");
        assertTrue(session, session.contains("largeLabel: Devices"));
        // A signed-in user's token must be 40 lowercase hex characters, the same alphabet
        // accountOnServer pulls out of the server's reply.
        assertTrue(UserProfileStore.getUserToken(activity).matches("[0-9a-f]{40}"));
        assertEquals("ann@mail.example", UserProfileStore.getProfileString("email"));
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldKeepsTheSignInScreenWithItsMessage() throws Exception {
        accountOnServer("ann@mail.example", "Gravel-road-42");
        // Only the email is filled and the password is left empty, which the sign-in form rejects
        // with its combined message.
        String empty = run("tap OK", "type signin_email_input ann@mail.example", "tap signin_signin", "show");
        assertTrue(empty, empty.contains("Please enter a valid email address and a password of at least 8 characters"));
        // run keeps the same activity, so the email typed before is still in its field and only
        // the password changes, one character off the account's.
        String wrong = run("type signin_password_input Gravel-road-43", "tap signin_signin", "wait 2000", "show");
        assertTrue(wrong, wrong.contains("[toast] The password is incorrect"));
        // Neither the empty nor the wrong attempt left a token behind.
        assertNull(UserProfileStore.getUserToken(activity));
    }

    @Test
    public void googleSignInExchangesTheCodeAndSignsIn() throws Exception {
        // The account set here is the one the Google sign-in result carries, and its string is the
        // code the app exchanges with the server.
        GoogleSignIn.setAccountForSignIn(new GoogleSignInAccount("4/code-of-ann"));
        run("tap OK", "tap signin_google_signup");
        // answer closes the Google screen with RESULT_OK, and the request code the app used to
        // start it must be 1.
        assertEquals(1, answer(Activity.RESULT_OK).requestCode);
        String session = run("wait 2000", "show");
        assertTrue(session, session.contains("largeLabel: Devices"));
        assertTrue(UserProfileStore.getUserToken(activity).matches("[0-9a-f]{40}"));
    }

    @Test
    public void aGoogleExchangeThatCannotReachTheServerEndsItsProgressAndSaysSo() throws Exception {
        GoogleSignIn.setAccountForSignIn(new GoogleSignInAccount("4/code-of-ann"));
        run("tap OK", "tap signin_google_signup");
        // The server is stopped after the Google screen opened but before its result is handed
        // back, so the exchange that follows can't reach it. The test then expects the failure
        // toast and no dialog left showing.
        server.stop();
        answer(Activity.RESULT_OK);
        String session = run("wait 2000", "show");
        assertTrue(session, session.contains("[toast] Google sign-in failed"));
        assertFalse(session, session.contains("[dialog]"));
    }

    @Test
    public void aCancelledGoogleSignInSaysSo() throws Exception {
        // Google's sign-in screen is on top until back, which hands the app "cancelled"
        String session = run("tap OK", "tap signin_google_signup", "show", "tap signin_signin", "back", "show");
        // Shell prints the other app's screen, refuses the tap on signin_signin because the app's
        // own view is covered, and after back shows the failure toast; the pattern requires these
        // in that order.
        assertTrue(session, session.matches("(?s)\\[other app\\] com.google.android.gms.auth.GOOGLE_SIGN_IN.*"
                + "no view to tap: signin_signin.*\\[toast\\] Google sign-in failed.*"));
        // Both provider buttons are listed again, so the app is back on its sign-in screen.
        assertTrue(session, session.contains("\n  Google\n  Facebook\n"));
        assertNull(UserProfileStore.getUserToken(activity));
    }

    @Test
    public void facebookSignInFetchesTheProfileAndSignsIn() throws Exception {
        // The Facebook login result carries this token and user id, from which the app fetches the
        // profile and signs in.
        LoginManager.setAccountForLogin(new AccessToken("fb-token", "10001"));
        run("tap OK", "tap signin_fb_signup");
        answer(Activity.RESULT_OK);
        String session = run("wait 2000", "show");
        assertTrue(session, session.contains("largeLabel: Devices"));
        assertTrue(UserProfileStore.getUserToken(activity).matches("[0-9a-f]{40}"));
    }

    @Test
    public void aCancelledFacebookLoginSaysSo() throws Exception {
        // Back on the Facebook screen reaches the app as a cancel, so no answer call is needed
        // here.
        String session = run("tap OK", "tap signin_fb_signup", "back", "show");
        assertTrue(session, session.contains("[toast] Facebook login was cancelled"));
        assertNull(UserProfileStore.getUserToken(activity));
    }

    @Test
    public void theImportantNoticeComesBackUntilItsBoxIsTicked() throws Exception {
        // On a fresh start the notice dialog is already showing before any command.
        String first = run("show");
        assertTrue(first, first.contains("[dialog]") && first.contains("Important Notice"));
        run("tap OK");
        // Pausing and resuming brings the notice back while its box is still unticked.
        controller.pause().resume();
        String again = run("show");
        assertTrue(again, again.contains("[ ] Don't show this again"));
        // skip ticks the box before OK, and after that a resume shows no dialog.
        run("tap skip", "tap OK");
        controller.pause().resume();
        String skipped = run("show");
        assertFalse(skipped, skipped.contains("[dialog]"));
    }

    @Test
    public void createAccountChecksTheFormThenTheServer() throws Exception {
        accountOnServer("ann@mail.example", "Gravel-road-42");
        // Each step corrects one field and taps sign up again, so the errors come in order: email
        // format, password length, matching passwords, the terms box, then the server's answer for
        // an email already in use.
        run("tap OK", "tap signin_signup", "type signup_email_input ann.mail.example", "tap signup_signup");
        assertEquals("Please enter a valid email", error(R.id.signup_layout_email));
        run("type signup_email_input ann@mail.example", "type signup_password_input short", "tap signup_signup");
        assertEquals("Password must be at least 8 characters", error(R.id.signup_layout_password));
        run("type signup_password_input Gravel-road-42", "type signup_password_input_verify Gravel-road-24",
                "tap signup_signup");
        assertEquals("Both passwords must be same", error(R.id.signup_layout_password_verify));
        String unticked = run("type signup_password_input_verify Gravel-road-42", "tap signup_signup", "show");
        assertTrue(unticked, unticked.contains("Please accept the Terms of Service and the Legal Policies"));
        // Only with the box ticked does the form reach the server, which refuses the email
        // accountOnServer already registered.
        String used = run("tap signup_terms_checkbox", "tap signup_signup", "wait 2000", "show");
        assertTrue(used, used.contains("An account with this email address already exists"));
        assertNull(UserProfileStore.getUserToken(activity));
    }

    @Test
    public void theTermsLinkShowsTheTermsAndThePoliciesLinkOpensTheBrowser() throws Exception {
        run("tap OK", "tap signin_signup");
        // The terms text carries two clickable spans; below, the first is treated as the terms of
        // service and the second as the policies link.
        ClickableSpan[] links = ((Spanned) ((TextView) activity.findViewById(R.id.signup_terms_textview)).getText())
                .getSpans(0, Integer.MAX_VALUE, ClickableSpan.class);
        links[1].onClick(activity.findViewById(R.id.signup_terms_textview));
        // The policies link starts a VIEW intent, which Robolectric records in place of opening a
        // browser.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://vendor.example/legal-policies/", browser.getDataString());
        links[0].onClick(activity.findViewById(R.id.signup_terms_textview));
        String terms = run("show");
        assertTrue(terms, terms.contains("generic_text_view: " + activity.getString(R.string.signup_terms_of_service)));
        // turned, the app is made again (its tab shown afresh) instead of failing on the terms screen
        activity = controller.recreate().get();
        // A fragment in content_frame after recreate shows the activity was built again with a
        // screen in place.
        assertNotNull(((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void forgotPasswordSendsTheResetOrSaysWhatIsWrong() throws Exception {
        accountOnServer("ann@mail.example", "Gravel-road-42");
        // With no email typed, the reset form shows the same message as the sign-in form.
        String blank = run("tap OK", "tap signin_forgotpassword", "tap forget_password_button", "show");
        assertTrue(blank, blank.contains("Please enter a valid email address and a password of at least 8 characters"));
        String sent = run("type forget_password_email_input ann@mail.example", "tap forget_password_button",
                "wait 2000", "show");
        assertTrue(sent, sent.contains("[toast] A password reset email has been sent"));
        server.stop();
        // The same email is typed again after the server stops, so the only change from the sent
        // case is that the request can't reach it.
        String unreachable = run("type forget_password_email_input ann@mail.example", "tap forget_password_button",
                "wait 2000", "show");
        assertTrue(unreachable, unreachable.contains("Something went wrong. Please try again"));
    }

    String error(int layoutId) {
        // Returns the layout's error as a String so assertEquals can compare it with literal text,
        // or null when the layout shows no error.
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        return error == null ? null : error.toString();
    }
}
