/*
 * Foreground Android service that gathers readings from a BikePowerDevice through its callbacks,
 * keeps current, maximum, peak and averaged heart rate, cadence, power and speed values, and
 * builds FIT messages for the workout. onStartCommand starts the timer target, asks for location
 * updates delivered by broadcast, opens a BufferEncoder with a file-id message and moves the
 * service to the foreground with a notification. onTick, the TickListener callback, adds to the
 * work total, refreshes the shown average speed and appends a RecordMesg to sessionRecords, while
 * sendSessionRecord and sendLapRecord write summary messages from the collected statistics. Sensor
 * callbacks rearm 3.5-second Handler watchdogs and a one-second resume delay that suspends and
 * restarts the periodic average-speed Timer. State is held in public fields of the shared instance
 * returned by getInstance, which other workout classes read and write.
 */
package com.galmetix.app.gearconfig.main.workout;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.galmetix.app.gearconfig.R;
import com.garmin.fit.ActivityMesg;
import com.garmin.fit.BufferEncoder;
import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.File;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.Mesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.garmin.fit.Sport;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import app.ble.profile.MonitorClient;
import app.bike.sensor.BikePowerDevice;
import app.workout.controls.HandlerCleanupTask;
import app.workout.controls.ClearAutoPauseTask;
import app.workout.controls.ClearSpeedTask;
import app.workout.controls.ClearTickTask;
import app.workout.controls.TickListener;
import app.workout.controls.TimerController;
import app.workout.controls.TimerTarget;
import app.workout.controls.WorkoutListener;
import app.workout.controls.WorkoutLocationCallback;
import app.devices.DeviceManager;
import app.util.PacketCodec;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground service that keeps the workout state, the sensor statistics and the FIT records.
 */
public class WorkoutRetainModel extends Service
        implements
        BikePowerDevice.BikePowerCallbacks,
        TickListener {
    public static final String TAG =
            WorkoutRetainModel.class.getSimpleName();
    /**
     * Shared model reached through getInstance; onStartCommand works on this object rather than on
     * the service object the system started.
     */
    public static WorkoutRetainModel instance = null;


    // Main activity / lifecycle
    public Activity activity;
    /**
     * Passed to the BikePowerDevice constructor the first time loadSettings creates the
     * calculator.
     */
    public MonitorClient connectionManager;

    // Sensor data interpreter.
    public BikePowerDevice calculator = null;

    // Workout Views
    public WorkoutListener view = null;  // Workout controls

    // User preferences
    public String deviceName = null;  // Name of HRM.
    /**
     * Names and MACs are loaded by loadSettings, where an empty stored string becomes null so a
     * null check is enough to test for "not configured".
     */
    public String deviceMac = null;  // MAC address of HRM.
    public String powerDeviceName = null;
    public String powerDeviceMac = null;
    public String powerOtherDeviceName = null;
    public String powerOtherDeviceMac = null;
    public String flightDeviceMac = null;
    public String flightDeviceName = null;
    /**
     * Profile values are kept as strings and parsed in loadSettings, which falls back to fixed
     * numbers when parsing fails.
     */
    public String age = "30";  // Age
    public String weight = "68";  // Weight
    public String gender = "F";  // Gender
    public String wheelSize = "2070";  // Specified wheel size

    // Workout timer
    public TimerTarget sensor = null;

    // Current workout state:
    public WorkoutRetainModel.WorkoutState state = WorkoutRetainModel.WorkoutState.NONE;
    /**
     * Set to NO_PERMISSION or LOCATION_PENDING in onStartCommand, to LOCATION_STOPPED in
     * stopLocationUpdates, and shown to the view on every tick.
     */
    public LocationState locationState = LocationState.LOCATION_STOPPED;
    /**
     * Gates every statistic update: callbacks still refresh the display when false, but samples,
     * maxima and peaks change only while true.
     */
    public boolean running = false;
    /**
     * Set whenever running-cadence or distance data arrives while running; cleared by resetFlags.
     */
    public boolean locationPaused = false;
    /**
     * True once crank cadence arrives; while true, indoor cadence no longer replaces the cadence
     * value or the shown cadence.
     */
    public boolean cadenceActive = false;

    /**
     * Set by indoor cadence updates; makes updateAverageSpeed show NaN instead of a number.
     */
    public boolean speedUnavailable = false;
    /**
     * Set by energy updates from the sensor; while true, onTick stops adding its own power-based
     * work estimate.
     */
    public boolean distanceActive = false;

    // Heart rate:
    public int heartRate = 0, maxHeartRate = 0, peakHeartRate = 0;
    /**
     * The plain averages span the whole workout, while the Run averages and peak values can be
     * cleared on their own by resetRunStats.
     */
    public RunningAverage heartRateStat = new RunningAverage(),
            heartRateRunStat = new RunningAverage();

    // Bike Cadence:
    public int cadence = 0, maxCadence = 0, peakCadence = 0;
    public RunningAverage cadenceStat = new RunningAverage(),
            cadenceRunStat = new RunningAverage();
    /**
     * Reset by resetStats; no other code in this class reads or writes it.
     */
    public double cadenceReading = 0;

    // Power tracking
    public double power = 0, maxPower = 0, peakPower = 0;
    public RunningAverage powerStat = new RunningAverage(),
            powerRunStat = new RunningAverage();

    // workout duration / paused / stopped
    public long startTime = 0;
    /**
     * Copied from TimerController.elapsedSeconds on each tick.
     */
    public long timestamp = 0;

    // Distance reported by the sensor
    public double rawSpeedA = 0;

    // Speed:
    public double currentSpeed = 0,
            speedSampleThree = 0,
            speedSampleTwo = 0,
            speedSampleOne = 0,
            maxSpeed = 0, peakSpeed = 0;
    public RunningAverage speedStat = new RunningAverage(),
            speedRunStat = new RunningAverage();

    // Location tracking
    public double distance = 0, latitude = 0, longitude = 0, altitude = 0, work = 0,
            energy = 0;
    public Location lastLocation = null;
    public Location previousLocation = null;

    // Location API
    public FusedLocationProviderClient locationClient = null;
    public LocationRequest locationRequest = null;
    public LocationCallback locationCallback = null;

    // Energy timeout
    public Handler distanceHandler = null;
    public Runnable distanceTimeoutTask = null;

    // Tick/update timers.. (to resume from a paused state)
    public Handler resumeHandler = null;
    /**
     * Managed only by scheduleResume, whose task nulls both fields when it runs so the next call
     * builds a fresh pair.
     */
    public Runnable resumeTask = null;

    // Power timeout
    public Handler powerHandler = null;
    public Runnable powerTimeoutTask = null;

    // Crank cadence timeout
    public Handler cadenceHandler = null;
    public Runnable cadenceTimeoutTask = null;

    // Indoor cadence timeout
    public Handler speedHandler = null;
    public Runnable speedTimeoutTask = null;

    // Periodic update timer.
    public Timer workoutTimer = null;
    public TimerTask workoutTimerTask = null;

    // Fit file encoder;
    public BufferEncoder fitFile = null;
    /**
     * RecordMesg entries gathered in memory by onTick; the encoder in this class receives only
     * file-id, session and activity messages.
     */
    public List<Mesg> sessionRecords = null;
    public List<Mesg> lapRecords = null;

    public enum WorkoutState {
        ACTIVE,
        PAUSED,
        NONE
    }

    public enum LocationState {
        NO_PERMISSION,
        LOCATION_UPDATED,
        LOCATION_PENDING,
        LOCATION_STOPPED,
        LOCATION_ERROR
    }

    /**
     * Overwritten by each sensor callback with CYCLING or RUNNING, so the most recent kind of
     * update decides the value.
     */
    Sport workoutType = Sport.GENERIC;  // DEFAULT: Generic activity type

    /**
     * Creates the shared instance on first use and returns the same object afterwards; the check
     * is not synchronized.
     */
    public static WorkoutRetainModel getInstance() {
        if (instance == null) {
            //If there is no instance available, create new one
            instance = new WorkoutRetainModel();
        }

        return instance;
    }

    /**
     * Clears only the peak values and the Run averages, leaving whole-workout maxima and averages
     * untouched.
     */
    public final void resetRunStats() {
        peakHeartRate = 0;
        heartRateRunStat.reset();
        peakSpeed = 0;
        speedRunStat.reset();
        peakCadence = 0;
        cadenceRunStat.reset();
        peakPower = 0.0;
        powerRunStat.reset();
    }

    /**
     * Returns every live reading, location value and statistic to its starting value; it ends by
     * calling resetRunStats so the peaks are cleared as well.
     */
    public final void resetStats() {

        rawSpeedA = 0;
        energy = 0;
        work = 0;
        speedSampleThree = 0;
        speedSampleTwo = 0;
        speedSampleOne = 0;
        currentSpeed = 0;
        startTime = 0;
        timestamp = 0;
        distance = 0;
        heartRate = 0;
        cadence = 0;
        lastLocation = null;
        previousLocation = null;
        latitude = 0;
        longitude = 0;
        altitude = 0;
        power = 0;
        cadenceReading = 0;

        maxHeartRate = 0;
        heartRateStat.reset();
        maxSpeed = 0;
        speedStat.reset();
        maxCadence = 0;
        cadenceStat.reset();
        maxPower = 0.0;
        powerStat.reset();

        resetRunStats();
    }

    /**
     * Does nothing unless both the encoder and the session list exist; then it drops them, empties
     * the lap list if present, and resets all statistics.
     */
    public final void clearSessionRecords() {

        if (fitFile == null || sessionRecords == null) {
            return;
        }

        fitFile = null;

        sessionRecords.clear();
        sessionRecords = null;

        if (lapRecords != null) {
            lapRecords.clear();
            lapRecords = null;
        }

        resetStats();
    }

    /**
     * Shifts currentSpeed into the three-sample window and averages it; for example, samples 5, 5
     * and 2 give 4, which is shown as 14.4 after scaling by 3.6.
     */
    public final void updateAverageSpeed()
    {
        double average;

        speedSampleThree = speedSampleTwo;
        speedSampleTwo = speedSampleOne;
        speedSampleOne = currentSpeed;

        average = speedSampleThree + speedSampleTwo + speedSampleOne;
        average /= 3;

        if (view != null) {

            if (speedUnavailable == false) {

                // A NaN or infinite average is shown as 0 instead of being scaled.
                if (Double.isInfinite(average) || Double.isNaN(average)) {
                    average = 0;
                } else {
                    average *= 3.6;
                }

                view.showAverageSpeed(average);
            }
            else {

                // NaN tells the view that speed cannot be shown while indoor cadence is the
                // source.
                view.showAverageSpeed(Double.NaN);
            }
        }

    }

    /**
     * Builds the broadcast PendingIntent aimed at WorkoutLocationBroadcastReceiver; reads the
     * static instance's activity, so that activity must be set first.
     */
    public final PendingIntent createLocationPendingIntent() {
        PendingIntent pendingIntent = null;
        Intent intent = null;

        intent = new Intent(instance.activity, WorkoutLocationBroadcastReceiver.class);
        intent.setAction("com.galmetix.app.gearconfig.main.workout.PROCESS_UPDATES");

        // FLAG_UPDATE_CURRENT with the same request code and action makes repeated calls resolve
        // to one PendingIntent, letting stopLocationUpdates remove the one that onStartCommand
        // registered.
        pendingIntent = PendingIntent.getBroadcast(instance.activity, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    /**
     * Clears the four data-source flags; called at both the start and the stop of a workout.
     */
    public final void resetFlags() {
        locationPaused = false;
        speedUnavailable = false;
        distanceActive = false;
        cadenceActive = false;
    }

    /**
     * Cancels any running timer first so that no more than one periodic task is ever scheduled.
     */
    public final void startWorkoutTimer() {

        stopWorkoutTimer();

        // Reached with a non-null field only when just one of the pair was set, because
        // stopWorkoutTimer leaves such a half-set pair alone; no timer is started then.
        if (workoutTimer != null || workoutTimerTask != null) {
            return;
        }

        workoutTimer = new Timer();

        workoutTimerTask = new TimerTask()
        {
            @Override
            public void run() {

                // TimerTask runs on the Timer's own thread, so the update is posted to the main
                // looper where view calls belong.
                Handler mainHandler = new Handler(Looper.getMainLooper());

                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run() {

                        updateAverageSpeed();
                    }
                });
            }
        };

        // First run is immediate, then every 1000 ms until cancelled.
        workoutTimer.schedule(workoutTimerTask, 0, 1000);
    }

    public final void stopLocationUpdates() {

        // Needs the activity, the client and the callback, all of which onStartCommand sets when
        // it asks for updates; otherwise nothing is removed.
        if (activity == null || locationClient == null || locationCallback == null) {
            return;
        }

        PendingIntent pendingIntent = createLocationPendingIntent();

        locationClient.removeLocationUpdates(pendingIntent);

        locationState = LocationState.LOCATION_STOPPED;

        if (view != null) {

            view.showLocationStatus(locationState);
        }
    }

    /**
     * Cancels both the Timer and its task and nulls them so startWorkoutTimer can create a new
     * pair.
     */
    public final void stopWorkoutTimer() {

        if (workoutTimer == null || workoutTimerTask == null) {
            return;
        }

        workoutTimer.cancel();
        workoutTimerTask.cancel();
        workoutTimer = null;
        workoutTimerTask = null;
    }

    /**
     * Stops statistic collection, turns off calculator tracking, stops and clears the timer
     * target, and halts location updates and the speed timer before refreshing the time views.
     */
    public void stopWorkout() {

        this.running = false;
        resetFlags();

        if (calculator != null) {
            calculator.setTracking(false);
        }

        if (sensor != null) {

            sensor.stop();
            sensor.clear();
            // Location is stopped only inside this branch, so it stays active if the timer target
            // was never set.
            stopLocationUpdates();
        }

        stopWorkoutTimer();

        if (view != null) {

            view.updateTimeViews();
            view.updateTimeViews();
        }

    }

    /**
     * Builds a FIT file name from the current local time in the device locale: dots are removed
     * and colons turned into dots, so a time part such as 07:15:09:PM becomes 07.15.09.PM before
     * ".fit" is appended.
     */
    public final String buildFitFileName() {

        String result = "";
        Calendar c = GregorianCalendar.getInstance();

        SimpleDateFormat df = new SimpleDateFormat("MMM-dd-yyyy hh:mm:ss:a",
                Locale.getDefault());

        result = df.format(c.getTime());

        result = result.replace(".", "");
        result = result.replace(":", ".");

        result = result + ".fit";

        return result;
    }

    public void loadSettings() {
        // Without preferences the current field values are kept and only the calculator setup
        // below runs.
        SharedPreferences settings = PacketCodec.getPreferences(activity);

        // Load settings
        if (settings != null) {
            // Stored empty strings are turned into null so later code needs only a null check.
            deviceName = settings.getString("DEVNAME", "");
            if ("".equals(deviceName))
                deviceName = null;

            deviceMac = settings.getString("DEVMAC", null);
            if ("".equals(deviceMac))
                deviceMac = null;

            powerDeviceName = settings.getString("PWRDEVNAME", "");
            if ("".equals(powerDeviceName))
                powerDeviceName = null;

            powerDeviceMac = settings.getString("PWRDEVMAC", null);
            if ("".equals(powerDeviceMac))
                powerDeviceMac = null;

            powerOtherDeviceName = settings.getString("PWROTHERDEVNAME", "");
            if ("".equals(powerOtherDeviceName))
                powerOtherDeviceName = null;

            powerOtherDeviceMac = settings.getString("PWROTHERDEVMAC", null);
            if ("".equals(powerOtherDeviceMac))
                powerOtherDeviceMac = null;

            flightDeviceMac = settings.getString("FLIGHTDEVMAC", null);
            if ("".equals(flightDeviceMac))
                flightDeviceMac = null;

            flightDeviceName = settings.getString("FLIGHTDEVNAME", "");
            if ("".equals(flightDeviceName))
                flightDeviceName = null;

            // Default strings are used when a key is missing.
            age = settings.getString("AGE", "36");
            weight = settings.getString("WEIGHT", "65");
            gender = settings.getString("GENDER", "F");
            wheelSize = settings.getString("WHEEL", "2070");
        }

        // Creates the calculator only once and registers this object for its callbacks; later
        // calls only push updated settings.
        if (calculator == null) {

            calculator = new BikePowerDevice(
                    connectionManager,
                    DeviceManager.getInstance().getScanner(),
                    DeviceManager.getInstance().getFlightConnection(),
                    DeviceManager.getInstance().getOtherConnection(),
                    DeviceManager.getInstance().getSensor());
            calculator.setListener(this);
        }

        // A wheel size that is not an integer falls back to 2070.
        try {
            calculator.setWheelCircumference(Integer.parseInt(wheelSize));
        } catch (NumberFormatException ev) {
            calculator.setWheelCircumference(2070);
        }

        try {
            calculator.setUserAge(Integer.parseInt(age));
        } catch (NumberFormatException ev) {
            calculator.setUserAge(30);
        }

        try {
            // Commas become dots so a weight such as "68,5" parses as 68.5; unparsable values fall
            // back to 68.
            calculator.setUserWeight(Double.parseDouble(weight.replace(",", ".")));
        } catch (NumberFormatException ev) {
            calculator.setUserWeight(68);
        }

        // Only "M", in any case, marks the user as male; every other value, including "F", is
        // treated as not male.
        calculator.setMale("M".equalsIgnoreCase(gender));
    }

    /**
     * Asks the calculator to reset both its active and its secondary sensor; does nothing before
     * loadSettings has created it.
     */
    public void restartCalculator() {
        if (calculator != null) {
            calculator.resetActiveSensor();
            calculator.resetSecondarySensor();
        }
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the foreground notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Works on the shared model, so the fields set here are the ones the callbacks and views
        // use.
        WorkoutRetainModel model = WorkoutRetainModel.getInstance();
        Notification.Builder builder = null;

        String deviceMac = null;

        // Flags are cleared even when no timer target exists and no workout starts.
        model.resetFlags();

        // Without a timer target the service still moves to the foreground, but no tracking,
        // location requests or FIT encoder are set up.
        if (model.sensor != null) {

            model.running = true;

            if (model.calculator != null) {
                model.calculator.setTracking(true);
            }

            model.sensor.start();

            if (model.activity != null) {

                // The callback object is kept so stopLocationUpdates can check it, while updates
                // themselves arrive through the broadcast PendingIntent.
                model.locationCallback = new WorkoutLocationCallback(model);

                model.locationRequest = new LocationRequest();

                // High accuracy, an interval of about 5 s, no faster than 3 s, and only after a
                // move of at least 10 m.
                model.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                model.locationRequest.setInterval(5000L);
                model.locationRequest.setFastestInterval(3000L);

                model.locationRequest.setSmallestDisplacement(10.0F);

                model.locationClient = LocationServices.getFusedLocationProviderClient(model.activity);

                // Either fine or coarse location permission is enough; only when both are missing
                // is the state set to NO_PERMISSION.
                if (ContextCompat.checkSelfPermission(
                        model.activity,
                        Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(
                                model.activity,
                                Manifest.permission.ACCESS_COARSE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED) {

                    model.locationState = LocationState.NO_PERMISSION;

                    if (model.view != null) {

                        model.view.showLocationStatus(model.locationState);
                    }
                } else {

                    // Updates go to the broadcast receiver, which lets them keep arriving while no
                    // activity is in the foreground.
                    PendingIntent pendingIntent = model.createLocationPendingIntent();
                    model.locationClient
                            .requestLocationUpdates(model.locationRequest, pendingIntent);

                    if (model.view != null) {

                        // LOCATION_PENDING is set only when a view is attached; without one the
                        // earlier state stays.
                        model.locationState = LocationState.LOCATION_PENDING;

                        model.view.showLocationStatus(model.locationState);
                    }
                }
            }

            // Create a new FIT file, ready to accept Mesg parameters...
            if (DeviceManager.PowerDeviceInfo.getState() != null &&
                    DeviceManager.PowerDeviceInfo.getState().equals("CONNECTED")) {
                // A connected power device takes priority, then a connected heart rate device;
                // with neither, no serial number is written.
                deviceMac = DeviceManager.PowerDeviceInfo.getSerialNumber();
            }
            else
            if (DeviceManager.DeviceInfo.getState() != null &&
                    DeviceManager.DeviceInfo.getState().equals("CONNECTED")) {
                deviceMac = DeviceManager.DeviceInfo.getSerialNumber();
            }
            else {
                deviceMac = "";
            }

            // A fresh encoder replaces any earlier one each time the service is started with a
            // timer target.
            model.fitFile = new BufferEncoder();

            Mesg fileId = new FileIdMesg();
            // The file-id message marks the file as an activity and fills further header fields
            // with fixed values.
            fileId.setFieldValue(0, 0, (Object) Short.valueOf(File.ACTIVITY.getValue()),
                    (int) 0xFFFF);
            fileId.setFieldValue(1, 0, Integer.valueOf(51),
                    (int) 0xFFFF);
            fileId.setFieldValue(2, 0, Integer.valueOf(7),
                    (int) 0xFFFF);
            fileId.setLocalNum(0);
            // The current time in milliseconds is shifted by a fixed offset and divided by 1000,
            // giving the whole-second value that DateTime takes.
            fileId.setFieldValue(4, 0, (new DateTime(
                    (System.currentTimeMillis()
                            - 631065600000L) / 1000)).getTimestamp(),
                    (int) 0xFFFF);

            if (deviceMac != null && !"".equals(deviceMac)) {
                // Uses the last eight characters as hexadecimal; for example, a serial ending in
                // 0012ABCD becomes 1223629. Shorter or non-hex strings make substring or parseLong
                // throw.
                String rawString = deviceMac.substring(deviceMac.length() - 8);
                long value = Long.parseLong(rawString, 16);
                value &= ~0L;

                fileId.setFieldValue(3, 0, Long.valueOf(value), (int) 0xFFFF);
            }

            model.fitFile.write(fileId);
        }

        // Version 8.0: channels are required...
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The service itself supplies the strings, so no activity needs to be attached.
            String channelId = getString(R.string.workout_notification_channelid);
            // Android 8.0 and later need a channel, created here at low importance; creating one
            // with an existing id only updates it.
            String channelName = getString(R.string.workout_notification_channelid_name);
            NotificationChannel chan = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(chan);
            }

            channelId = chan.getId();

            builder = new Notification.Builder(this, channelId);
        } else {
            // Older versions set low priority directly on the builder instead of on a channel.
            builder = new Notification.Builder(this).setPriority(Notification.PRIORITY_LOW);
        }

        builder.setContentTitle(getString(R.string.workout_notification_title))
                .setContentText(getString(R.string.workout_notification_message))
                .setSmallIcon(R.drawable.icons_red_mainnav_workout);

        // Moving to the foreground with notification id 1 keeps the service running during the
        // workout.
        startForeground(1, builder.build());

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onLogMessage(String tag, String message) {

    }

    @Override
    public void onTick() {

        // The tick carries no value, so elapsed time is read from TimerController.
        timestamp = TimerController.elapsedSeconds;

        // Until the sensor reports energy, work is estimated from the last power; for example, 200
        // adds about 0.0478 per tick.
        if (!distanceActive) {

            double calories = this.power / 4186.8;
            work += calories;

            if (view != null) {

                view.showDistance(work + energy);
            }

        }

        // Refreshes the average speed on every tick as well as from the periodic timer.
        updateAverageSpeed();

        // Update fit record.
        if (view != null) {

            // Create a record message and add it to the session records.
            if (fitFile != null) {

                // Created on the first tick after clearSessionRecords or at start, so the list may
                // be null before that.
                if (sessionRecords == null) {
                    sessionRecords = new ArrayList<Mesg>();
                }

                Mesg mesg = new RecordMesg();

                // Calories
                mesg.setFieldValue(33,
                        (int)0, (Object)(int)(energy + work),
                        (int)0xFFFF);

                // Cadence
                mesg.setFieldValue(4,
                        (int)0, (Object)(short)cadence,
                        (int)0xFFFF);

                // Power
                mesg.setFieldValue(7,
                        (int)0, (Object)(int)power,
                        (int)0xFFFF);

                // Heart rate
                mesg.setFieldValue(3,
                        (int)0, (Object)(short)heartRate,
                        (int)0xFFFF);

                // The same three-sample average as updateAverageSpeed but not scaled, with NaN or
                // infinite values stored as 0.
                double speed = (speedSampleThree + speedSampleTwo + speedSampleOne) / 3;

                // Speed
                if (!Double.isNaN(speed) && !Double.isInfinite(speed)) {
                    mesg.setFieldValue(6,
                            (int)0, (Object)(float)speed,
                            (int)0xFFFF);
                }
                else {

                    mesg.setFieldValue(6,
                            (int)0, (Object)(float)0,
                            (int)0xFFFF);
                }

                // Populate timestamp value.
                mesg.setFieldValue(253, 0, (new DateTime(
                                (System.currentTimeMillis()
                                        - 631065600000L) / 1000)).getTimestamp(),
                        (int) 0xFFFF);

                // Also populate latitude, longitude + other Mesg values
                if (altitude != 0) {
                    // Zero altitude, longitude or latitude is treated as no fix, so those fields
                    // are left unset.
                    mesg.setFieldValue(2,
                            0,
                            (Object)(float) altitude,
                            0xFFFF);
                }

                if (longitude != 0) {
                    // Degrees are scaled so that 180 maps to 2^31; for example, 90 degrees becomes
                    // 1073741824.
                    mesg.setFieldValue(1,
                            0,
                            (Object)(int) (((float)longitude * Math.pow(2, 31)) / 180),
                            0xFFFF);
                }

                if (latitude != 0) {
                    mesg.setFieldValue(0,
                            0,
                            (Object)(int) (((float)latitude * Math.pow(2, 31)) / 180),
                            0xFFFF);
                }

                // Distance
                mesg.setFieldValue(5,
                        0,
                        (Object)(float) rawSpeedA,
                        0xFFFF);


                // Each tick adds one record, so the list grows for the whole workout until
                // clearSessionRecords empties it.
                sessionRecords.add(mesg);
            }

            // Time views and location status are refreshed on every tick while a view is attached.
            view.updateTimeViews();

            view.showLocationStatus(locationState);
        }
    }

    @Override
    public void onBatteryLevel(String devId, int level) {
        return;
    }

    /**
     * Energy is used only while running; each update pushes back a 3.5 s watchdog, which runs its
     * cleanup task only if no further energy arrives in that time.
     */
    @Override
    public void onEnergyUpdated(BikePowerDevice calculator) {

        double energy = calculator.getEnergy();

        if (running) {

            // Delay tick / update when bike moves, if not interrupted, then reset tick...
            if (distanceHandler != null && distanceTimeoutTask != null ) {

                distanceHandler.removeCallbacks(distanceTimeoutTask);
                distanceHandler.postDelayed(distanceTimeoutTask, 3500);

            } else {

                distanceTimeoutTask = new HandlerCleanupTask(this);
                // The no-argument Handler binds to the calling thread's Looper, so this callback
                // needs a thread that has one.
                distanceHandler = new Handler();
                distanceHandler.postDelayed(distanceTimeoutTask, 3500);
            }

            energy = calculator.getEnergy();

            // Marks the sensor as the energy source so onTick stops its own estimate; the value
            // replaces energy rather than adding to it.
            distanceActive = true;
            this.energy = energy;

            if (this.view != null) {

                this.view.showDistance(work + energy);
            }
        }
    }

    /**
     * Rearms a 3.5 s watchdog on every indoor cadence update and marks speed as unavailable.
     */
    @Override
    public void onIndoorCadenceUpdated(BikePowerDevice calculatorBikePowerDevice) {

        if (speedHandler != null && speedTimeoutTask != null) {

            speedHandler.removeCallbacks(speedTimeoutTask);
            speedHandler.postDelayed(speedTimeoutTask, 3500);

        } else {

            speedTimeoutTask = new ClearTickTask(this);
            speedHandler = new Handler();
            speedHandler.postDelayed(speedTimeoutTask, 3500);
        }

        speedUnavailable = true;

        double indoorCadence = calculatorBikePowerDevice.getIndoorCadence();
        // Indoor cadence feeds statistics only while running and only when crank cadence is not
        // active, so crank cadence takes priority.
        if (running && !cadenceActive) {
            cadence = (int) indoorCadence;
            maxCadence = Math.max(maxCadence, (int) indoorCadence);
            cadenceStat.addSample(calculatorBikePowerDevice.getIndoorCadence());
            peakCadence = Math.max(peakCadence, (int) calculatorBikePowerDevice.getIndoorCadence());
            cadenceRunStat.addSample(calculatorBikePowerDevice.getIndoorCadence());
        }

        workoutType = Sport.CYCLING;
        if (view != null && !cadenceActive) {
            // Each cadence source passes its own second argument to showCadence; here 5, 1 for
            // crank and 2 for running cadence.
            view.showCadence((int) calculatorBikePowerDevice.getIndoorCadence(), 5);
        }
    }

    /**
     * Crank cadence rearms its own 3.5 s watchdog and sets cadenceActive, which blocks indoor
     * cadence from then on.
     */
    @Override
    public void onCrankCadenceUpdated(BikePowerDevice bpd) {

        if (cadenceHandler != null && cadenceTimeoutTask != null) {

            cadenceHandler.removeCallbacks(cadenceTimeoutTask);
            cadenceHandler.postDelayed(cadenceTimeoutTask, 3500);

        } else {

            cadenceTimeoutTask = new ClearAutoPauseTask(this);
            cadenceHandler = new Handler();
            cadenceHandler.postDelayed(cadenceTimeoutTask, 3500);
        }

        cadenceActive = true;

        int bikeCadence = bpd.getBikeCadence();
        if (running) {
            cadence = bikeCadence;
            maxCadence = Math.max(maxCadence, bikeCadence);
            cadenceStat.addSample(bpd.getBikeCadence());
            peakCadence = Math.max(peakCadence, bpd.getBikeCadence());
            cadenceRunStat.addSample(bpd.getBikeCadence());
        }

        workoutType = Sport.CYCLING;
        if (view != null) {
            view.showCadence(bpd.getBikeCadence(), 1);
        }
    }

    /**
     * Despite the name, this handler takes running cadence and sets the sport to running; it arms
     * no watchdog.
     */
    @Override
    public void onSpeedUpdated(BikePowerDevice bpd) {

        int runningCadence = bpd.getRunningCadence();
        if (running) {
            cadence = runningCadence;
            maxCadence = Math.max(maxCadence, runningCadence);
            cadenceStat.addSample(bpd.getRunningCadence());
            peakCadence = Math.max(peakCadence, bpd.getRunningCadence());
            cadenceRunStat.addSample(bpd.getRunningCadence());
        }

        workoutType = Sport.RUNNING;
        if (view != null) {
            view.showCadence(bpd.getRunningCadence(),
                    2);
        }

    }

    /**
     * Only readings above zero rearm the 3.5 s watchdog, update statistics and reach the display.
     */
    @Override
    public void onPowerUpdated(BikePowerDevice calculatorBikePowerDevice) {


        boolean tick = false;

        tick = calculatorBikePowerDevice.getPower() > 0 ;

        if (tick) {

            // Delay tick / update when bike moves, if not interrupted, then reset tick...
            if (powerHandler != null && powerTimeoutTask != null ) {

                powerHandler.removeCallbacks(powerTimeoutTask);
                powerHandler.postDelayed(powerTimeoutTask, 3500);

            } else {

                powerTimeoutTask = new ClearSpeedTask(this);
                powerHandler = new Handler();
                powerHandler.postDelayed(powerTimeoutTask, 3500);
            }
        }

        // Zero readings are skipped, so power keeps the last positive value, which onTick then
        // keeps using for its work estimate.
        if (running && calculatorBikePowerDevice.getPower() > 0) {

            power = calculatorBikePowerDevice.getPower();
            maxPower = Math.max(maxPower, calculatorBikePowerDevice.getPower());
            powerStat.addSample(calculatorBikePowerDevice.getPower());
            peakPower = Math.max(peakPower, calculatorBikePowerDevice.getPower());
            powerRunStat.addSample(calculatorBikePowerDevice.getPower());
        }

        workoutType = Sport.CYCLING;
        if (calculatorBikePowerDevice.getPower() > 0) {

            if (view != null) {
            view.showPower(calculatorBikePowerDevice.getPower());
            }
        }
    }

    /**
     * Each update pushes back the one-second resume delay and, while running, stops the periodic
     * timer, so the average-speed timer stays off while speed keeps arriving.
     */
    @Override
    public void onRunningCadenceUpdated(BikePowerDevice calculatorBikePowerDevice) {

        scheduleResume(1000);

        // currentSpeed is set even when not running so the window can pick it up once the timer
        // resumes.
        currentSpeed = calculatorBikePowerDevice.getRunningSpeed();

        if (running) {

            stopWorkoutTimer();

            locationPaused = true;

            maxSpeed = Math.max(maxSpeed, calculatorBikePowerDevice.getRunningSpeed());
            speedStat.addSample(calculatorBikePowerDevice.getRunningSpeed());
            peakSpeed = Math.max(peakSpeed, calculatorBikePowerDevice.getRunningSpeed());
            speedRunStat.addSample(calculatorBikePowerDevice.getRunningSpeed());

        }

        workoutType = Sport.RUNNING;


    }

    /**
     * Heart rate statistics change only while running, but the reading is shown either way.
     */
    @Override
    public void onHeartRateUpdated(BikePowerDevice bpd) {


        if (running) {

            heartRate = bpd.getHeartRate();
            heartRateStat.addSample(bpd.getHeartRate());
            maxHeartRate = Math.max(maxHeartRate, bpd.getHeartRate());
            heartRateRunStat.addSample(bpd.getHeartRate());
            peakHeartRate = Math.max(peakHeartRate, bpd.getHeartRate());
        }

        if (view != null) {

            view.showHeartRate(bpd.getHeartRate());
        }
    }

    /**
     * Follows the same pattern as running speed: the resume delay is pushed back and the periodic
     * timer is stopped while wheel speed keeps arriving.
     */
    @Override
    public void onWheelSpeedUpdated(BikePowerDevice bpd) {

        currentSpeed = bpd.getWheelSpeed();

        scheduleResume(1000);

        if (running) {

            stopWorkoutTimer();

            maxSpeed = Math.max(maxSpeed, bpd.getWheelSpeed());
            speedStat.addSample(bpd.getWheelSpeed());
            peakSpeed = Math.max(peakSpeed, bpd.getWheelSpeed());
            speedRunStat.addSample(bpd.getWheelSpeed());
        }

        workoutType = Sport.CYCLING;
    }

    /**
     * Debounces speed updates: the first call arms a task, and later calls push it back by timeout
     * milliseconds.
     */
    public final void scheduleResume(int timeout) {

        if (resumeHandler != null && resumeTask != null) {

            resumeHandler.removeCallbacks(resumeTask);
            resumeHandler.postDelayed(resumeTask, timeout);

        } else {

            // After the delay with no further update, speed is treated as zero and the periodic
            // average-speed timer starts again.
            resumeTask = new Runnable() {

                @Override
                public void run() {

                    if (resumeHandler != null && resumeTask != null) {

                        resumeHandler.removeCallbacks(resumeTask);
                    }

                    // Nulling both fields makes the next scheduleResume build a new Handler and
                    // task.
                    resumeHandler = null;
                    resumeTask = null;
                    currentSpeed = 0;

                    startWorkoutTimer();
                }
            };

            resumeHandler = new Handler();
            resumeHandler.postDelayed(resumeTask, timeout);
        }
    }

    /**
     * Running mean kept without storing samples; count is the number of samples added since the
     * last reset.
     */
    public static class RunningAverage {

        public double average;
        public int count;

        public RunningAverage() {
            this.average = 0;
            this.count = 0;
        }

        public void addSample(double value) {
            this.count++;
            // Weights the new sample by 1/count and the old mean by (count-1)/count; for example,
            // samples 100 then 200 give 100 and then 150.
            this.average = (value / this.count) + ((this.count - 1 ) * this.average / (this.count));
        }

        public void reset() {
            this.average = 0;
            this.count = 0;
        }
    }

    /**
     * Builds a SessionMesg from the whole-workout averages and maxima; the elapsed time fills both
     * the total elapsed and the timer time fields.
     */
    public final void sendSessionRecord(DateTime session_timestamp,
                                   DateTime session_start_time,
                                   Float session_total_elapsed_time) {

        Mesg mesg = new SessionMesg();

        // Event
        mesg.setFieldValue(0,
                (int)0, (Object) Short.valueOf(Event.SESSION.getValue()),
                (int)0xFFFF);

         // Populate timestamp value.
                mesg.setFieldValue(253, 0, session_timestamp.getTimestamp(),
                        (int) 0xFFFF);
                // Start time
                mesg.setFieldValue(2,
                        (int)0, (Object) session_start_time.getTimestamp(),
                        (int)0xFFFF);
                // Total Elapsed
                mesg.setFieldValue(7,
                        (int)0, (Object) session_total_elapsed_time,
                        (int)0xFFFF);
                // Total Timer Time
                mesg.setFieldValue(8,
                        (int)0, (Object) session_total_elapsed_time,
                        (int)0xFFFF);
                // Avg power, max power.
                mesg.setFieldValue(20,
                        (int)0, (Object) (int) powerStat.average,
                        (int)0xFFFF);
                // Averages and maxima are cast down, so fractional parts are cut off; for example,
                // an average power of 187.9 is written as 187.
                mesg.setFieldValue(21,
                        (int)0, (Object) (int) maxPower,
                        (int)0xFFFF);
                // Avg cadence, max cadence.
                mesg.setFieldValue(18,
                        (int)0, (Object) (short) cadenceStat.average,
                        (int)0xFFFF);
                mesg.setFieldValue(19,
                        (int)0, (Object) (short) maxCadence,
                        (int)0xFFFF);
                // Avg speed, max speed.
                mesg.setFieldValue(14,
                        (int)0, (Object) (float) speedStat.average,
                        (int)0xFFFF);
                mesg.setFieldValue(15,
                        (int)0, (Object) (float) maxSpeed,
                        (int)0xFFFF);
                // Avg HR, max HR.
                mesg.setFieldValue(16,
                        (int)0, (Object) (short) heartRateStat.average,
                        (int)0xFFFF);
                mesg.setFieldValue(17,
                        (int)0, (Object) (short) maxHeartRate,
                        (int)0xFFFF);
                // Total distance.
                mesg.setFieldValue(9,
                        (int)0, (Object) (float) rawSpeedA,
                        (int)0xFFFF);

        // Write the FIT record.
        if (fitFile != null) {
            // Without an encoder the message is built but dropped.
            fitFile.write(mesg);
        }
    }

    /**
     * Writes an ActivityMesg with the given timestamp and elapsed time, the AUTO_MULTI_SPORT type
     * and a session count of 1.
     */
    public final void sendLapRecord(DateTime session_timestamp,
                               Float session_total_elapsed_time) {

        Mesg mesg = new ActivityMesg();

        // Populate timestamp value.
        mesg.setFieldValue(253, 0, session_timestamp.getTimestamp(),
                (int) 0xFFFF);

        // Total timer time
        mesg.setFieldValue(0,
                (int)0, (Object) session_total_elapsed_time,
                (int)0xFFFF);

        // Activity type
        mesg.setFieldValue(2,
                (int)0, (Object) Short.valueOf(com.garmin.fit.Activity.AUTO_MULTI_SPORT.getValue()),
                (int)0xFFFF);

        // Number of sessions
        mesg.setFieldValue(1,
                (int)0, (Object) 1,
                (int)0xFFFF);

        // Write the FIT record.
        if (fitFile != null) {

            fitFile.write(mesg);
        }

    }

    /**
     * Total run distance is stored only while running; the view receives it scaled by 0.001, so
     * 2500 is shown as 2.5.
     */
    @Override
    public void onDistanceUpdated(BikePowerDevice bpd) {

        double wheelDistance = bpd.getTotalRunDistance();

        if (running) {

            // Marks that distance data arrived, like running-cadence updates do.
            locationPaused = true;

            rawSpeedA = wheelDistance;

            if (view != null) {

                view.showSpeed(wheelDistance * 0.001);
            }
        }
    }

    @Override
    public void onDualModeChanged(String devId, int state) {

    }

    /**
     * Returns an empty string when no activity or resources are available.
     */
    @Override
    public String getStringResource(int resourceId) {

        return (activity != null && activity.getResources() != null) ?
                activity.getResources().getString(resourceId) : "";
    }
}
