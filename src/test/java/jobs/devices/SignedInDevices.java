/*
 * Sets up each device job test from one known state and gives it a clock. signedIn() stores a user
 * token, clears the non-final static String and boolean fields of DeviceManager's nested classes,
 * drops the scheduler and hosts the monitor service. start() then builds MainActivity, and idle()
 * lets looper time and real time pass together. stopTimers() cancels the four TimedDispatcher
 * timers after each test so none fires into the next.
 */
package jobs.devices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.galmetix.app.gearconfig.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import app.device.ui.SchedulerHolder;
import app.devices.DeviceManager;
import app.devices.TimedDispatcher;
import jobs.sensors.StandInLinks;

/** The start the device job classes share: signed in, the process-wide device state empty as in a new process. */
abstract class SignedInDevices {
    Context context;
    Activity activity;

    @Before
    public void signedIn() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the token is stored before any activity is built.
        context.getSharedPreferences("SportsUserPreference", Context.MODE_PRIVATE).edit().putString("UserToken", "tok").commit();
        // Statics outlive a test in the same JVM, so every non-final static String goes back to
        // null and every non-final static boolean to false; final fields and fields of other types
        // keep their values.
        for (Class<?> info : DeviceManager.class.getDeclaredClasses()) {
            for (Field f : info.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class && !Modifier.isFinal(f.getModifiers())) {
                    f.set(null, null);
                } else if (Modifier.isStatic(f.getModifiers()) && f.getType() == boolean.class && !Modifier.isFinal(f.getModifiers())) {
                    f.set(null, false);
                }
            }
        }
        SchedulerHolder.scheduler = null;
        StandInLinks.hostMonitor(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopTimers() {
        TimedDispatcher.cancelPrimary();
        TimedDispatcher.cancelSecondary();
        TimedDispatcher.cancelTertiary();
        TimedDispatcher.cancelQuaternary();
    }

    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
    }

    /** Runs the main looper for this long, in step with real time (the reconnect timers are java.util.Timers). */
    static void idle(long millis) {
        // Each pass sleeps and advances the looper by the same step: idle(250) runs steps of 100,
        // 100 and 50 ms, while idle(0) skips the loop and only drains what is already due.
        for (long left = millis; left > 0; left -= 100) {
            try {
                Thread.sleep(Math.min(100, left));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
