package app.devices;

import android.os.Handler;

import app.device.DeviceController;
import app.device.calibration.DeviceSession;
import app.ble.profile.MonitorClient;
import app.trainer.ble.TrainerConnector;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Four independent slots, each a Timer with its TimerTask. The schedule methods set both fields of
 * a slot together, and the cancel methods clear both.
 */
public class TimedDispatcher {

    // ---------- Timers ----------
    // Primary (sensor)
    public static Timer dispatchTimer;
    public static TimerTask dispatchTask;

    // Secondary (flight connection)
    public static Timer otherTimer;
    public static TimerTask otherTask;

    // Tertiary (other connection)
    public static Timer sensorTimer;
    public static TimerTask sensorTask;

    // Quaternary (scanner)
    public static Timer discoverTimer;
    public static TimerTask discoverTask;

    // ========== Primary dispatcher ==========

    /**
     * Repeats the connect call on the sensor every 10 s, keeping only one timer,
     * and also runs it once after about 2 s.
     */
    public static void schedulePrimary(final MonitorClient profile, final String macAddress) {
        // Only the first call after a cancel creates a timer. Later calls keep the running task,
        // which still holds the profile and macAddress from that first call.
        if (dispatchTimer == null && dispatchTask == null) {
            dispatchTimer = new Timer();
            // Runs on the Timer's own background thread, not on the thread that called
            // schedulePrimary.
            dispatchTask = new TimerTask() {
                @Override
                public void run() {
                    // The sensor is looked up on every tick, so a replaced sensor instance is used
                    // on the next run.
                    final TrainerConnector dev = DeviceManager.getInstance().getSensor();
                    if (DeviceManager.getInstance().getSensor().connection != null) {
                        DeviceManager.getInstance().getSensor().connection.hashCode(); // result unused
                    }
                    // With a null address the timer keeps ticking every 10 s but never connects.
                    if (macAddress != null) {
                        dev.connect(profile, macAddress);
                    }
                }
            };

            // First run after 10 s plus jitter, then every 10 s
            dispatchTimer.schedule(dispatchTask, 10000 + randomDelay(), 10000);
        }

        // One-off run after about 2 s plus jitter
        new Handler().postDelayed(new Runnable() {
            // This one-off run is posted on every call, even when the timer already exists, and no
            // cancel method removes it. The no-argument Handler binds to the calling thread's
            // Looper, so the caller needs one.
            @Override
            public void run() {
                final TrainerConnector dev = DeviceManager.getInstance().getSensor();
                if (DeviceManager.getInstance().getSensor().connection != null) {
                    DeviceManager.getInstance().getSensor().connection.hashCode();
                }
                if (macAddress != null) {
                    dev.connect(profile, macAddress);
                }
            }
        }, 2000 + randomDelay());
    }

    /**
     * Same as {@link #schedulePrimary} for the flight connection.
     */
    public static void scheduleSecondary(final MonitorClient profile, final String macAddress) {
        if (otherTimer == null && otherTask == null) {
            otherTimer = new Timer();
            otherTask = new TimerTask() {
                @Override
                public void run() {
                    // Looked up per tick, like the sensor in the primary task.
                    final DeviceSession dev = DeviceManager.getInstance().getFlightConnection();
                    if (macAddress != null) {
                        dev.connect(profile, macAddress);
                    }
                }
            };

            otherTimer.schedule(otherTask, 10000 + randomDelay(), 10000);
        }

        // One-off run after about 2 s plus jitter
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final DeviceSession dev = DeviceManager.getInstance().getFlightConnection();
                if (macAddress != null) {
                    dev.connect(profile, macAddress);
                }
            }
        }, 2000 + randomDelay());
    }

    /**
     * Same as {@link #schedulePrimary} for the other connection.
     */
    public static void scheduleTertiary(final MonitorClient profile, final String macAddress) {
        if (sensorTimer == null && sensorTask == null) {
            sensorTimer = new Timer();
            sensorTask = new TimerTask() {
                @Override
                public void run() {
                    final DeviceSession dev = DeviceManager.getInstance().getOtherConnection();
                    if (macAddress != null) {
                        dev.connect(profile, macAddress);
                    }
                }
            };

            sensorTimer.schedule(sensorTask, 10000 + randomDelay(), 10000);
        }

        // One-off run after about 2 s plus jitter
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final DeviceSession dev = DeviceManager.getInstance().getOtherConnection();
                if (macAddress != null) {
                    dev.connect(profile, macAddress);
                }
            }
        }, 2000 + randomDelay());
    }

    /**
     * Same as {@link #schedulePrimary} for the scanner.
     */
    public static void scheduleQuaternary(final MonitorClient profile, final String macAddress) {
        if (discoverTimer == null && discoverTask == null) {
            discoverTimer = new Timer();
            discoverTask = new TimerTask() {
                @Override
                public void run() {
                    final DeviceController dev = DeviceManager.getInstance().getScanner();
                    if (macAddress != null) {
                        dev.connect(profile, macAddress);
                    }
                }
            };

            discoverTimer.schedule(discoverTask, 10000 + randomDelay(), 10000);
        }

        // One-off run after about 2 s plus jitter
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final DeviceController dev = DeviceManager.getInstance().getScanner();
                if (macAddress != null) {
                    dev.connect(profile, macAddress);
                }
            }
        }, 2000 + randomDelay());
    }

    /**
     * Random jitter in milliseconds, from 25 to 199.
     */
    public static int randomDelay() {
        // nextInt(175) yields 0 to 174, so the result spans 25 to 199. A periodic first run then
        // starts between 10025 and 10199 ms.
        return new Random().nextInt(175) + 25;
    }

    // ---------- Cancellations ----------

    /**
     * Cancels the primary dispatch timer and task (null-safe).
     */
    public static void cancelPrimary() {
        if (dispatchTimer != null && dispatchTask != null) {
            // A cancelled Timer cannot be scheduled again. The fields are nulled below so the next
            // schedule call builds a new one.
            dispatchTask.cancel();
            dispatchTimer.cancel();
        }
        // Cleared even when only one field was set, so the schedule guard, which needs both null,
        // can pass again.
        dispatchTimer = null;
        dispatchTask = null;
    }

    /**
     * Cancels the secondary dispatch timer and task (null-safe).
     */
    public static void cancelSecondary() {
        if (otherTask != null && otherTimer != null) {
            otherTask.cancel();
            otherTimer.cancel();
        }
        otherTimer = null;
        otherTask = null;
    }

    /**
     * Cancels the tertiary dispatch timer and task (null-safe).
     */
    public static void cancelTertiary() {
        if (sensorTask != null && sensorTimer != null) {
            sensorTask.cancel();
            sensorTimer.cancel();
        }
        sensorTimer = null;
        sensorTask = null;
    }

    /**
     * Cancels the quaternary dispatch timer and task (null-safe).
     */
    public static void cancelQuaternary() {
        if (discoverTimer != null && discoverTask != null) {
            discoverTask.cancel();
            discoverTimer.cancel();
        }
        discoverTimer = null;
        discoverTask = null;
    }
}
