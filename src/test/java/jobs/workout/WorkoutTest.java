package jobs.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;
import com.galmetix.app.gearconfig.main.workout.WorkoutRetainModel;
import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.util.PacketCodec;
import app.workout.controls.TimerController;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {
    Application app;
    FragmentActivity activity;

    @Before
    public void signedInWithProfile() {
        app = RuntimeEnvironment.getApplication();
        WorkoutRetainModel.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FitnessDeviceMonitorService monitor = Robolectric.setupService(FitnessDeviceMonitorService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FitnessDeviceMonitorService.class),
                monitor.onBind(new Intent(app, FitnessDeviceMonitorService.class)));
        app.getSharedPreferences("SportsUserPreference", 0).edit().putString("UserToken", "t0ken").commit();
        app.getSharedPreferences("workoutdisclose", 0).edit().putBoolean("locationfirstshow", false).commit();
        PacketCodec.getEditor(app).putString("AGE", "40").putString("WEIGHT", "70").putString("GENDER", "M").commit();
    }

    void openWorkout() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_workout).performClick();
        idle(0);
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays the system: the foreground service the app asked for is created and started. */
    void hostStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        Robolectric.buildService(WorkoutRetainModel.class, intent).create().startCommand(0, 1);
    }

    /** Lets the workout clock's timer thread see the advanced time, then the main looper run its tick. */
    void seconds(int s) throws InterruptedException {
        idle(s * 1000L);
        Thread.sleep(1200);
        idle(0);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        try {
            WorkoutRetainModel.getInstance().createLocationPendingIntent()
                    .send(app, 0, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, l));
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idle(0);
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /** Start, two fixes 111 m apart, two seconds of clock. */
    void rideTwoFixes() throws InterruptedException {
        openWorkout();
        tap(R.id.workout_start_button);
        hostStartedService();
        seconds(1);
        fix(48.0, 11.0);
        seconds(1);
        fix(48.001, 11.0);
        seconds(0);
    }

    @Test
    public void startPauseResumeCountsTimeDistanceAndSpeed() throws Exception {
        rideTwoFixes();
        WorkoutRetainModel model = WorkoutRetainModel.getInstance();
        assertEquals(WorkoutRetainModel.WorkoutState.ACTIVE, model.state);
        assertEquals("Pause", text(R.id.workout_start_button));
        assertEquals(111.19, model.distance, 0.01);
        assertEquals("0.11", text(R.id.workout_distance_text));
        assertTrue(Integer.parseInt(text(R.id.workout_speed_text)) > 0);
        assertEquals("GPS: updating", text(R.id.workout_gps_text));
        long elapsed = TimerController.elapsedSeconds;
        assertTrue(elapsed >= 2);
        assertEquals(String.format("00:%02d", elapsed), text(R.id.workout_total_time_text));

        tap(R.id.workout_start_button);
        assertEquals(WorkoutRetainModel.WorkoutState.PAUSED, model.state);
        assertEquals("Resume", text(R.id.workout_start_button));
        seconds(1);
        assertEquals(elapsed, TimerController.elapsedSeconds);

        tap(R.id.workout_start_button);
        hostStartedService();
        seconds(1);
        assertEquals(WorkoutRetainModel.WorkoutState.ACTIVE, model.state);
        assertTrue(TimerController.elapsedSeconds > elapsed && TimerController.elapsedSeconds <= elapsed + 2);
    }
}
