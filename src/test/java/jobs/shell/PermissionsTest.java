/*
 * Robolectric tests of the storage-permission flow around Saved Workouts. Setup denies both
 * storage permissions, signs in with a token, opens the More tab, taps the Saved Workouts row,
 * keeps the resulting permission request and empties the queue of started activities. Each test
 * then answers that request through answer() and checks what the activity and the
 * FitManagerPresenter do next.
 */
package jobs.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;
import com.galmetix.app.gearconfig.start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.fit.files.FitManagerFragment;
import app.fit.files.FitManagerPresenter;
import app.ui.more.MoreListAdapter;
import app.user.profile.UserProfileStore;
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;
import standin.server.StandInServer;

/** Saved Workouts needs the storage permissions: it asks for them, goes on once granted, and sends a permanent denial to the app settings. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * The order matters: assertArrayEquals compares it with the request's permission array.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    StandInServer server;
    MainActivity activity;
    ShadowActivity.PermissionsRequest request;

    @Before
    public void openSavedWorkouts() throws Exception {
        server = Start.pointClientsAt(StandInServer.start());
        Start.hostServices(RuntimeEnvironment.getApplication());
        // Denied before the activity is built so the screen finds them missing and asks.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        UserProfileStore.savePreference(RuntimeEnvironment.getApplication(), "SportsUserPreference", "UserToken", "token-7");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.bottomNavigation.setSelectedItemId(R.id.nav_more);
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.more_list_view);
        // Taps each row whose title matches; the loop keeps going after a match.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Saved Workouts".equals(((MoreListAdapter.MoreItem) list.getAdapter().getItem(i)).title)) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        request = shadowOf(activity).getLastRequestedPermission();
        // Drains every already-started activity so later getNextStartedActivity calls see only
        // those started by the answer.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    @After
    public void stopServer() {
        Start.stopServer(server);
    }

    FitManagerFragment savedWorkouts() {
        return (FitManagerFragment) activity.getSupportFragmentManager().findFragmentByTag("FTMRWRHIST");
    }

    void answer(int result) {
        // One result per requested permission; both get the same value.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result, result});
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void grantedTheScreenGoesOn() {
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // Only the low 16 bits of the request code are compared.
        assertEquals(16640, request.requestCode & 0xFFFF);
        assertEquals(View.GONE, activity.findViewById(R.id.no_history_view).getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answer(PackageManager.PERMISSION_GRANTED);
        // Once granted, the presenter drops its pending permissions, and the empty-history view
        // shows.
        assertNull(((FitManagerPresenter) savedWorkouts().actions).permissions);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_history_view).getVisibility());
    }

    @Test
    public void permanentlyDeniedShowsTheAppSettingsDialog() {
        // With no rationale flagged, a denial counts as permanent and EasyPermissions starts its
        // settings-dialog holder activity.
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals(AppSettingsDialogHolderActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedOnceWithARationaleLeavesTheSettingsAlone() {
        // A rationale for each permission makes the denial a first refusal, so no activity starts
        // and the presenter keeps its pending permissions.
        for (String permission : STORAGE) {
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        answer(PackageManager.PERMISSION_DENIED);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(((FitManagerPresenter) savedWorkouts().actions).permissions != null);
    }
}
