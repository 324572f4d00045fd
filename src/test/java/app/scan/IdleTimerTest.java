/*
 * Checks that IdleTimer runs its task once after the idle time has passed on the main looper, and
 * that cancel before the timeout keeps a scheduled task from running.
 */
package app.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IdleTimerTest {

    @Test
    public void runsOnceAfterTheIdleTimeUnlessCancelled() {
        int[] runs = {0};
        IdleTimer timer = new IdleTimer();
        timer.idleTimeoutMs = 0;
        timer.schedule(() -> runs[0]++);
        // Under Robolectric, SystemClock.sleep moves the clock on, so even a zero timeout has
        // elapsed before the looper runs.
        SystemClock.sleep(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, runs[0]);

        timer.idleTimeoutMs = 60_000;
        timer.schedule(() -> runs[0]++);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Only 20 s of the 60 s have passed when cancel comes; the 120 s after it would reach the
        // deadline, so a count still at 1 shows that the cancel held.
        timer.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals(1, runs[0]);
    }
}
