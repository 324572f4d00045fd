package app.workout.controls;

import java.util.Timer;
import java.util.TimerTask;

public class TimerController implements TimerTarget {

    public Timer timer = null;
    public TimerTask task = null;
    public TickListener listener = null;

    public TimerController(TickListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * Static, so all TimerController instances and ElapsedTimeTask share these values.
     */
    public static long startMillis;
    public static long elapsedSeconds;

    public static long sessionEndSeconds;
    public static long sessionStartSeconds;
    public static long pausedAtSeconds;

    /**
     * Counts on from the time reached at the last stop, updating elapsedSeconds every second.
     * Does nothing while already running.
     */
    public void start() {
        if(timer == null && task == null) {
            startMillis = System.currentTimeMillis() - pausedAtSeconds * 1000;
            timer = new Timer();
            task = new ElapsedTimeTask(this);
            timer.schedule(task, 0, 1000);
        }
    }

    /**
     * Stops and sets every time back to zero.
     */
    public void clear() {
        stop();
        startMillis = 0;
        elapsedSeconds = 0;
        sessionEndSeconds = 0;
        sessionStartSeconds = 0;
        pausedAtSeconds = 0;
    }

    /**
     * Acts only when both timer and task are set, so a second stop does nothing.
     */
    public void stop() {
        if(timer != null && task != null) {
            timer.cancel();
            task.cancel();
            timer = null;
            task = null;

            pausedAtSeconds = elapsedSeconds;
        }
    }
}
