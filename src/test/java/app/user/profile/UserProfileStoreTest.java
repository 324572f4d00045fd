/*
 * Round-trips the static UserProfileStore through saved preferences and checks that loading fills
 * the profile only once a user token is stored.
 */
package app.user.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserProfileStoreTest {

    @Test
    public void profileIsSavedAndLoadedOnlyWithAToken() {
        Context context = RuntimeEnvironment.getApplication();
        UserProfileStore.setProfile(7, "a@b.example", "Ann", "Lee", "1985-03-07T00:00:00Z", null, 150);
        // The ISO timestamp comes back as month/day/year without leading zeros.
        assertEquals("3/7/1985", UserProfileStore.getProfileString("birth_date"));
        UserProfileStore.saveProfile(context);

        // Without a token the loaded profile is empty.
        UserProfileStore.loadProfile(context);
        assertNull(UserProfileStore.getProfileString("email"));

        // The token is kept in the SportsUserPreference file under UserToken, and getUserToken
        // reads it back from there.
        UserProfileStore.savePreference(context, "SportsUserPreference", "UserToken", "abc");
        assertEquals("abc", UserProfileStore.getUserToken(context));
        UserProfileStore.setProfile(7, "a@b.example", "Ann", "Lee", null, null, 150);
        UserProfileStore.saveProfile(context);
        // resetProfile clears the store in memory first, so any value seen next can only have come
        // from loadProfile.
        UserProfileStore.resetProfile();
        UserProfileStore.loadProfile(context);
        assertEquals("a@b.example", UserProfileStore.getProfileString("email"));
        assertEquals(150, UserProfileStore.getProfileInt("weight"));
        // Weight is held as a number: the int getter gives 150 and the string getter formats it as
        // 150.0.
        assertEquals("150.0", UserProfileStore.getProfileString("weight"));
    }
}
