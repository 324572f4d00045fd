/*
 * Robolectric tests of MainActivity's shell on a signed-in start, driven through Shell text
 * commands and direct calls. Setup starts a StandInServer, hosts services, clears the
 * WorkoutUnitPrefs singleton and saves a user token before building the activity, keeping the
 * controller so a test can pause and resume it. shell() joins commands with newlines, runs them on
 * the activity and returns what Shell printed; tests assert on that text and on fragments found by
 * tag.
 */
package jobs.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Timer;
import java.util.TimerTask;

import app.account.ui.profile.EditProfileFragment;
import app.bike.sensor.WorkoutUnitPrefs;
import app.device.ui.DeviceListFragment;
import app.devices.TimedDispatcher;
import app.find.ui.FindDeviceFragment;
import app.fit.files.FitManagerFragment;
import app.signin.SignInFragment;
import app.support.web.SupportWebFragment;
import app.ui.more.MoreFragment;
import app.user.profile.UserProfileStore;
import app.util.PacketCodec;
import app.workout.controls.WorkoutControlsFragment;
import app.workout.controls.WorkoutControlsPresenter;
import app.workout.controls.WorkoutFragment;
import standin.server.StandInServer;

/** The shell's jobs on a signed-in start: tabs, back and up, the More screen, the unit, sign out and FAQ. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    StandInServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Shared by every shell() call and reset at its start, so each returned string holds only that
     * call's output.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    @Before
    public void signedInStart() throws Exception {
        server = Start.pointClientsAt(StandInServer.start());
        Start.hostServices(RuntimeEnvironment.getApplication());
        // The cached unit instance is cleared before and after each test so a unit chosen in one
        // test cannot leak into the next.
        WorkoutUnitPrefs.instance = null;
        UserProfileStore.savePreference(RuntimeEnvironment.getApplication(), "SportsUserPreference", "UserToken", "token-7");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        Start.stopServer(server);
        WorkoutUnitPrefs.instance = null;
    }

    String shell(String... commands) throws Exception {
        out.reset();
        // With no commands the reader is empty; the tests call it like that after direct clicks
        // and before checking fragments.
        new Shell(activity, new PrintStream(out, true)).run(new BufferedReader(new StringReader(String.join("\n", commands))));
        return out.toString();
    }

    Fragment tagged(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The screen opened over More covers it: its root has an opaque background. */
    void assertCoversMore(String tag) {
        // An opaque root background is taken as proof that the opened screen hides More beneath
        // it.
        assertEquals(PixelFormat.OPAQUE, tagged(tag).getView().getBackground().getOpacity());
    }

    /** Taps the More list's row with the title. */
    void moreItem(String title) throws Exception {
        // More is opened first so its list exists; every row whose title matches is clicked.
        shell("tap More");
        ListView list = activity.findViewById(R.id.more_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((app.ui.more.MoreListAdapter.MoreItem) list.getAdapter().getItem(i)).title)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        shell();
    }

    @Test
    public void signedInStartShowsThreeTabsOnDevicesAndTabsSwitch() throws Exception {
        assertEquals(View.VISIBLE, activity.bottomNavigation.getVisibility());
        assertEquals(R.id.nav_device, activity.bottomNavigation.getSelectedItemId());
        // A signed-in start lands on the Devices tab with the device list fragment.
        assertTrue(tagged("DEV_FRAG") instanceof DeviceListFragment);
        // a known profile and a seen location notice: the workout tab opens with no dialog over it
        PacketCodec.getEditor(activity).putString("AGE", "40").putString("WEIGHT", "70").putString("GENDER", "M").commit();
        activity.getSharedPreferences("workoutdisclose", 0).edit().putBoolean("locationfirstshow", false).commit();
        String session = shell("show", "tap Workout", "show");
        // The session text is passed as the message so a failure shows what Shell printed.
        assertTrue(session, session.contains("largeLabel: Devices") && session.contains("More"));
        assertTrue(tagged("WORKOUT_FRAG") instanceof WorkoutFragment);
        assertEquals(R.id.nav_workout, activity.bottomNavigation.getSelectedItemId());
        // A switch empties the back stack of the tab left.
        moreItem("Profile");
        shell("tap Devices");
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(tagged("DEV_FRAG").isVisible());
    }

    @Test
    public void aSwitchAskedBeforeResumeWaitsForIt() throws Exception {
        controller.pause();
        // While paused, switchTab refuses and returns false; after resume() and a shell() pass the
        // More fragment appears.
        assertFalse(activity.switchTab(R.id.nav_more));
        shell();
        assertFalse(tagged("MORE_FRAG") instanceof MoreFragment);
        controller.resume();
        shell();
        assertTrue(tagged("MORE_FRAG") instanceof MoreFragment);
        // An id of no tab switches nothing.
        assertFalse(activity.switchTab(R.id.more_list_view));
        assertTrue(tagged("MORE_FRAG").isVisible());
    }

    @Test
    public void moreItemsOpenTheirScreensAndBackReturns() throws Exception {
        String session = shell("tap More", "show");
        assertTrue(session, session.contains("more_app_version_text: Version 1.0"));
        moreItem("Profile");
        assertTrue(tagged("FTMRPROFILE") instanceof EditProfileFragment);
        assertCoversMore("FTMRPROFILE");
        shell("back");
        assertNull(tagged("FTMRPROFILE"));
        moreItem("Saved Workouts");
        assertTrue(tagged("FTMRWRHIST") instanceof FitManagerFragment);
        assertCoversMore("FTMRWRHIST");
        shell("back");
        moreItem("Find");
        assertTrue(tagged("FTMRFIND") instanceof FindDeviceFragment);
        assertCoversMore("FTMRFIND");
        shell("back");
        // Three screens opened over More and three backs leave the back stack empty.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // Back on a tab's first screen stays there.
        shell("back");
        assertTrue(tagged("MORE_FRAG").isVisible());
        moreItem("Privacy policy");
        // The privacy-policy row opens a browser through an ACTION_VIEW intent instead of a
        // fragment.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://vendor.example/legal-policies/", browser.getDataString());
    }

    @Test
    public void theUnitPickerSavesImperialAndTheWorkoutShowsIt() throws Exception {
        moreItem("Workout Unit");
        Dialog picker = ShadowDialog.getLatestDialog();
        // Both buttons are shown in full, within the dialog
        int[] at = new int[2];
        for (int id : new int[] {R.id.unit_dialog_cancel, R.id.unit_dialog_set}) {
            TextView button = picker.findViewById(id);
            button.getLocationInWindow(at);
            assertTrue(button.getWidth() >= button.getPaint().measureText(button.getText().toString())
                    && at[0] + button.getWidth() <= picker.getWindow().getDecorView().getWidth());
        }
        shell("pick unit_picker Imperial (mi)", "tap unit_dialog_set");
        // "Imperial (mi)" is stored as unitVal 1; -1 only shows up if nothing was saved.
        assertEquals(1, activity.getSharedPreferences("WorkoutUnit", 0).getInt("unitVal", -1));
        assertEquals("Workout unit set to Imperial (mi)", ShadowToast.getTextOfLatestToast());
        String session = shell("tap Workout", "show");
        assertTrue(session, session.contains("Speed (mph)") && session.contains("Distance (mi)"));
        WorkoutFragment workout = (WorkoutFragment) tagged("WORKOUT_FRAG");
        ((WorkoutControlsPresenter) workout.workoutActions).showAverageSpeed(18);
        ((WorkoutControlsPresenter) workout.workoutActions).showSpeed(10);
        WorkoutControlsFragment screen = (WorkoutControlsFragment) workout.workoutView;
        // The asserted texts match a conversion to miles: 10 × 0.621 = 6.21 and 18 × 0.621 ≈
        // 11.18, shown as 11.
        assertEquals("11", screen.speedText.getText().toString());
        assertEquals("6.21", screen.distanceText.getText().toString());
    }

    @Test
    public void signOutAfterTheConfirmClearsTheAccountAndShowsSignIn() throws Exception {
        UserProfileStore.setProfile(7, "rider@mail.example", "Ada", "Rider", null, "F", 150);
        UserProfileStore.saveProfile(activity);
        // A timer with a task a minute out lets the test see whether sign-out cancels the dispatch
        // timer.
        Timer timer = new Timer();
        TimedDispatcher.dispatchTimer = timer;
        TimedDispatcher.dispatchTask = new TimerTask() {
            public void run() {
            }
        };
        timer.schedule(TimedDispatcher.dispatchTask, 60000);
        // Cancel keeps the account.
        shell("tap More", "tap more_sign_out_button", "tap Cancel");
        // Cancel leaves the token in place.
        assertEquals("token-7", UserProfileStore.getUserToken(activity));
        String session = shell("tap more_sign_out_button", "tap Sign out", "show");
        assertNull(UserProfileStore.getUserToken(activity));
        assertNull(UserProfileStore.getProfileString("email"));
        // Sign-out clears the static timer field and cancels the timer itself; java.util.Timer
        // throws IllegalStateException when scheduling on a cancelled timer.
        assertNull(TimedDispatcher.dispatchTimer);
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1));
        assertEquals(View.GONE, activity.bottomNavigation.getVisibility());
        // The More tag now holds the sign-in screen, and the bottom navigation is hidden.
        assertTrue(tagged("MORE_FRAG") instanceof SignInFragment);
        assertTrue(session, session.contains("signin_signin: Sign In"));
    }

    @Test
    public void faqLoadsTheHelpPageRetriesAfterAFailureAndGoesBackInItsHistory() throws Exception {
        moreItem("FAQ");
        SupportWebFragment faq = (SupportWebFragment) tagged("FTMRFAQ");
        assertCoversMore("FTMRFAQ");
        WebView web = faq.webView;
        // FAQ opens on the help home with its own action-bar title.
        assertEquals("https://support.example/hc/en-us", shadowOf(web).getLastLoadedUrl());
        assertEquals("FAQ", activity.getSupportActionBar().getTitle());
        String article = "https://support.example/hc/en-us/articles/42";
        web.loadUrl(article);
        // A simulated lookup failure for a help article shows the error layout with the error
        // text; Retry hides it and reloads that same article.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", article);
        assertEquals(View.VISIBLE, faq.errorLayout.getVisibility());
        String session = shell("show", "tap Retry");
        assertTrue(session, session.contains("support_error_text: net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(View.GONE, faq.errorLayout.getVisibility());
        assertEquals(article, shadowOf(web).getLastLoadedUrl());
        // A failed page outside the help pages is not retried in the page: the help home loads.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_FAILED", "https://shop.example/");
        shell("tap Retry");
        assertEquals("https://support.example/hc/en-us", shadowOf(web).getLastLoadedUrl());
        // Outside links go to another app.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example/"));
        assertEquals("https://shop.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        // Up goes back through the page's history, then leaves the page.
        shadowOf(web).pushEntryToHistory("https://support.example/hc/en-us");
        shadowOf(web).pushEntryToHistory(article);
        activity.onSupportNavigateUp();
        // The first Up steps back once in the page history and keeps the FAQ; the second, with
        // nothing left to go back to, leaves it for More.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(tagged("FTMRFAQ").isVisible());
        activity.onSupportNavigateUp();
        shell();
        assertNull(tagged("FTMRFAQ"));
        assertTrue(tagged("MORE_FRAG").isVisible());
    }
}
