/*
 * Robolectric tests of the profile screen, reached by signing in to an account that
 * accountOnServer filled in and clicking the first row of More. The main test reads the loaded
 * values, checks that a cleared last name blocks the save, then changes each field through its
 * dialog and saves. It checks the result in three places: the screen, the server's user record
 * read back with the account's key, and the default shared preferences. The second test overwrites
 * the saved token so the server refuses the save.
 */
package jobs.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galmetix.app.gearconfig.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.user.profile.UserProfileStore;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppRun {
    /**
     * The account's key from accountOnServer, used to read the user back from the server.
     */
    String key;

    /** Signs in with an account whose profile is on the server, and opens Profile from More. */
    String openProfile() throws Exception {
        key = accountOnServer("ann@mail.example", "Gravel-road-42");
        run("tap OK", "type signin_email_input ann@mail.example", "type signin_password_input Gravel-road-42",
                "tap signin_signin", "wait 2000", "tap More");
        ListView more = activity.findViewById(R.id.more_list_view);
        // The first row of More's list is clicked through the ListView, which opens Profile.
        more.performItemClick(more.getChildAt(0), 0, 0);
        return run("wait 2000", "show");
    }

    @Test
    public void theProfileLoadsFromTheServerAndSavesToItAndToThePrefs() throws Exception {
        String shown = openProfile();
        // The server's birth date of 1990-04-02 shows month first as 4/2/1990, gender F as Female,
        // and weight 130 with lb.
        assertTrue(shown, shown.contains("profile_input_first: Ann") && shown.contains("profile_input_last: Lee")
                && shown.contains("profile_dob_textview: 4/2/1990") && shown.contains("profile_gender_textView: Female")
                && shown.contains("profile_weight_textView: 130 lb"));

        // a name cleared before submitting is asked for, not saved as it was
        ((TextView) activity.findViewById(R.id.profile_input_last)).setText("");
        String cleared = run("tap profile_submit_button", "wait 2000", "show");
        assertFalse(cleared, cleared.contains("Profile saved"));

        run("type profile_input_last Lee", "type profile_input_first Anna", "tap profile_dob_textview");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's latest selectable date is no later than now, so a birth date can't be in
        // the future.
        assertTrue(date.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        // Months in updateDate count from zero, so 2 is March: the date shows as 3/7/1985 and
        // reaches the server as 1985-03-07.
        date.updateDate(1985, 2, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run("tap profile_gender_textView");
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.profile_gender_picker)).setValue(2);
        run("tap gender_dialog_set", "tap profile_weight_textView");
        Dialog weight = ShadowDialog.getLatestDialog();
        ((NumberPicker) weight.findViewById(R.id.profile_weight_picker)).setValue(70);
        ((NumberPicker) weight.findViewById(R.id.profile_weight_unit_picker)).setValue(1);
        String saved = run("tap weight_dialog_set", "tap profile_submit_button", "wait 2000", "show");
        assertTrue(saved, saved.contains("profile_dob_textview: 3/7/1985") && saved.contains("profile_gender_textView: Other")
                && saved.contains("profile_weight_textView: 70 kg") && saved.contains("Profile saved"));

        String onServer = call("GET", "/rest-auth/user/", key, "");
        // The server gets 154 for 70 kg, the weight in whole pounds (70 × 2.2046 ≈ 154.3), while
        // the prefs keep 70.0 with the unit kg.
        assertTrue(onServer, onServer.contains("\"first_name\":\"Anna\"") && onServer.contains("\"birth_date\":\"1985-03-07T00:00:00Z\"")
                && onServer.contains("\"gender\":\"O\"") && onServer.contains("\"weight\":154"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("Anna", prefs.getString("NAME", null));
        assertEquals("O", prefs.getString("GENDER", null));
        // AGE is the current year minus 1985, with the birth month and day not counted.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1985), prefs.getString("AGE", null));
        assertEquals("70.0", prefs.getString("WEIGHT", null));
        assertEquals("kg", prefs.getString("WUNIT", null));
    }

    @Test
    public void aSaveTheServerRefusesIsShown() throws Exception {
        openProfile();
        // Overwriting the saved token makes the server reject the save as an invalid session.
        UserProfileStore.savePreference(activity, "SportsUserPreference", "UserToken", "no-longer-valid");
        String refused = run("tap profile_submit_button", "wait 2000", "show");
        assertTrue(refused, refused.contains("Your session is no longer valid. Please sign in again"));
    }
}
