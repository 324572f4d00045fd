/*
 * Robolectric tests that drive the workout screen of MainActivity through its buttons and feed it
 * GPS fixes through the model's location PendingIntent, then check the model, the on-screen texts,
 * the lap records and the saved FIT file. Each test first clears the shared WorkoutRetainModel and
 * the clock's static counters, so one run cannot leak into the next. Time must pass in two ways at
 * once: the paused main looper is idled, and the real thread sleeps so the clock's timer thread
 * ticks. Finish splits a lap while the run is active, and after a pause it opens the save or
 * discard dialog.
 */
package jobs.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;
import com.galmetix.app.gearconfig.main.workout.WorkoutRetainModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.os.Environment;

import com.garmin.fit.ActivityMesg;
import com.garmin.fit.Decode;
import com.garmin.fit.Event;
import com.garmin.fit.File;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Mesg;
import com.garmin.fit.MesgNum;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;

import org.robolectric.shadows.ShadowAlertDialog;

import app.util.PacketCodec;
import com.galmetix.app.gearconfig.start.Start;
import app.workout.controls.TimerController;
import jobs.sensors.StandInLinks;

@RunWith(RobolectricTestRunner.class)
public class WorkoutTest {
    /**
     * The application the tests write preferences into and hand to the started services.
     */
    Application app;
    /**
     * Set by openWorkout; the tests find every view through it.
     */
    FragmentActivity activity;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        signedInWithProfile(app);
    }

    /**
     * No workout model or clock left from an earlier test, a fresh monitor service, and a signed-in
     * user with a profile who has seen the location notice.
     */
    static void signedInWithProfile(Application app) {
        // The model is a static singleton, so it is dropped here to keep an earlier test's
        // distance, laps or state out of this one.
        WorkoutRetainModel.instance = null;
        // The tests read the clock's counters statically (elapsedSeconds, sessionStartSeconds), so
        // they are reset through a controller built only for this call.
        new TimerController(null).clear();
        StandInLinks.hostMonitor(app);
        app.getSharedPreferences("SportsUserPreference", 0).edit().putString("UserToken", "t0ken").commit();
        app.getSharedPreferences("workoutdisclose", 0).edit().putBoolean("locationfirstshow", false).commit();
        // Age 40, weight 70 and male are the profile values behind the calorie formula in
        // WorkoutJobs2Test.
        PacketCodec.getEditor(app).putString("AGE", "40").putString("WEIGHT", "70").putString("GENDER", "M").commit();
    }

    void openWorkout() {
        // setup() takes the activity through create, start and resume before the workout tab is
        // tapped.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_workout).performClick();
        idle(0);
    }

    void idle(long millis) {
        // idleFor moves the paused looper's clock forward and runs every task due by then; with 0
        // it runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Plays the system: the foreground service the app asked for is created and started. */
    void hostStartedService() {
        assertTrue(Start.hostStartedServices(app));
    }

    /** Lets the workout clock's timer thread see the advanced time, then the main looper run its tick. */
    void seconds(int s) throws InterruptedException {
        // Looper time moves first, so main-thread work scheduled within these seconds is due.
        idle(s * 1000L);
        // The timer thread runs on the wall clock, not the looper, so a real 1.2 s sleep lets it
        // fire at least once and post its tick; seconds(0) therefore still waits for one real
        // tick.
        Thread.sleep(1200);
        // Runs the tick the timer thread posted, which updates the time texts.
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
            // Delivered the way the platform reports a location update, with the Location under
            // KEY_LOCATION_CHANGED.
            WorkoutRetainModel.getInstance().createLocationPendingIntent()
                    .send(app, 0, new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, l));
        } catch (android.app.PendingIntent.CanceledException e) {
            // A cancelled intent fails the test instead of being swallowed.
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
        // The start tap asks for the foreground service; it is started here before any time
        // passes.
        hostStartedService();
        seconds(1);
        fix(48.0, 11.0);
        seconds(1);
        // 0.001° of latitude is 6,371,000 m × 0.001 × π/180 ≈ 111.19 m, the distance every test
        // asserts.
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
        // 111.19 m shown in kilometres with two decimals.
        assertEquals("0.11", text(R.id.workout_distance_text));
        assertTrue(Integer.parseInt(text(R.id.workout_speed_text)) > 0);
        assertEquals("GPS: updating", text(R.id.workout_gps_text));
        long elapsed = TimerController.elapsedSeconds;
        assertTrue(elapsed >= 2);
        // The mm:ss form only holds while the run is under a minute, which two ticks keep it.
        assertEquals(String.format("00:%02d", elapsed), text(R.id.workout_total_time_text));

        tap(R.id.workout_start_button);
        assertEquals(WorkoutRetainModel.WorkoutState.PAUSED, model.state);
        assertEquals("Resume", text(R.id.workout_start_button));
        // A paused second must leave elapsedSeconds where it stood.
        seconds(1);
        assertEquals(elapsed, TimerController.elapsedSeconds);

        tap(R.id.workout_start_button);
        hostStartedService();
        seconds(1);
        assertEquals(WorkoutRetainModel.WorkoutState.ACTIVE, model.state);
        // The upper bound allows for the 1.2 s sleep, which can let the timer thread count one
        // extra second.
        assertTrue(TimerController.elapsedSeconds > elapsed && TimerController.elapsedSeconds <= elapsed + 2);
    }

    @Test
    public void lapSplitsTheLapTimeAndRecordsALapWithItsDistance() throws Exception {
        rideTwoFixes();
        WorkoutRetainModel model = WorkoutRetainModel.getInstance();
        // Finish while the run is active splits a lap instead of ending the run.
        tap(R.id.workout_finish_button);
        seconds(0);
        // sessionStartSeconds is the time shown in the lap text, and sessionEndSeconds the mark at
        // the split.
        long lap = TimerController.sessionStartSeconds;
        long mark = TimerController.sessionEndSeconds;
        assertTrue(lap >= 2);
        assertEquals(String.format("00:%02d", lap), text(R.id.workout_lap_time_text));
        assertEquals(1, model.lapRecords.size());
        LapMesg first = new LapMesg(model.lapRecords.get(0));
        assertEquals(Event.LAP, first.getEvent());
        assertEquals(111.19f, first.getTotalDistance(), 0.01f);

        seconds(1);
        tap(R.id.workout_finish_button);
        assertTrue(TimerController.sessionStartSeconds > 0);
        // The second lap is timed from the first split: with a mark of 3 and an end of 4, the lap
        // holds 1 second.
        assertEquals(TimerController.sessionEndSeconds - mark, TimerController.sessionStartSeconds);
        // No fix came between the two splits, so the second lap covered no distance.
        assertEquals(0f, new LapMesg(model.lapRecords.get(1)).getTotalDistance(), 0f);
        assertEquals(WorkoutRetainModel.WorkoutState.ACTIVE, model.state);

        // a slower stretch after the split keeps the run's top speed
        double top = model.maxSpeed;
        assertTrue(top > 0);
        seconds(1);
        // Another 0.0001°, about 11 m, over more time than the first 111 m, so the current speed
        // falls below the top one.
        fix(48.0011, 11.0);
        assertTrue(model.currentSpeed < top);
        assertEquals(top, model.maxSpeed, 0);
    }

    /**
     * The first tap pauses; Finish on a paused run ends it and raises the save or discard dialog.
     */
    void pauseAndFinish() {
        tap(R.id.workout_start_button);
        tap(R.id.workout_finish_button);
    }

    @Test
    public void finishAndSaveWritesAFitFileThatReadsBackWithTheRun() throws Exception {
        rideTwoFixes();
        // A lap is split before the end, so the file holds a LAP message to check the order
        // against.
        tap(R.id.workout_finish_button);
        pauseAndFinish();
        assertEquals("Start", text(R.id.workout_start_button));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button saves the run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);

        java.io.File[] saved = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "viiiiva").listFiles();
        // Exactly one file, so the save wrote a single activity file.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".fit"));
        List<Mesg> mesgs = new ArrayList<>();
        assertTrue(new Decode().read(new FileInputStream(saved[0]), mesgs::add));
        List<Integer> nums = new ArrayList<>();
        for (Mesg m : mesgs) nums.add(m.getNum());
        assertEquals(MesgNum.FILE_ID, (int) nums.get(0));
        assertEquals(File.ACTIVITY, new FileIdMesg(mesgs.get(0)).getType());
        assertTrue(nums.indexOf(MesgNum.RECORD) > 0);
        // Laps come after the last record, the session second from last, and the activity message
        // last.
        assertTrue(nums.indexOf(MesgNum.LAP) > nums.lastIndexOf(MesgNum.RECORD));
        assertEquals(nums.size() - 2, nums.indexOf(MesgNum.SESSION));
        assertEquals(MesgNum.ACTIVITY, (int) nums.get(nums.size() - 1));
        RecordMesg last = new RecordMesg(mesgs.get(nums.lastIndexOf(MesgNum.RECORD)));
        assertEquals(111.19f, last.getDistance(), 0.01f);
        // FIT stores positions in semicircles; degrees = semicircles × 180 / 2^31.
        assertEquals(48.001, last.getPositionLat() * 180.0 / Math.pow(2, 31), 0.0001);
        SessionMesg session = new SessionMesg(mesgs.get(nums.size() - 2));
        assertEquals(111.19f, session.getTotalDistance(), 0.01f);
        assertTrue(session.getTotalElapsedTime() >= 2);
        assertEquals(1, (int) new ActivityMesg(mesgs.get(nums.size() - 1)).getNumSessions());
        // Saving releases the model's file.
        assertNull(WorkoutRetainModel.getInstance().fitFile);
    }

    @Test
    public void discardDropsTheRunAndResetZeroesTheScreen() throws Exception {
        rideTwoFixes();
        pauseAndFinish();
        // The negative button discards the run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        WorkoutRetainModel model = WorkoutRetainModel.getInstance();
        assertNull(model.fitFile);
        assertNull(model.sessionRecords);
        assertEquals(0, model.distance, 0);
        // Nothing from the discarded run was inserted through the content resolver.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());

        // Values set by hand, with work not zero, so the next tap is seen to zero both distance
        // and calories.
        model.distance = 500;
        model.work = 3;
        // Finish on a stopped run resets the model and the screen.
        tap(R.id.workout_finish_button);
        assertEquals(0, model.distance, 0);
        assertEquals("0", text(R.id.workout_distance_text));
        assertEquals("0", text(R.id.workout_calories_text));
        assertEquals("Start", text(R.id.workout_start_button));
    }
}
