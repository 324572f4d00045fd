/*
 * Drives a workout screen's two control buttons through a NONE, ACTIVE and PAUSED cycle, copying
 * each change into the shared WorkoutRetainModel singleton and starting or stopping it as a
 * service. onRequestCancelled sets up the screen: it starts a task that repeats every 2.5 seconds
 * and blanks stale metric views, checks location permissions, and then calls bindWorkoutModel,
 * which reattaches the model's calculator to the DeviceManager connections and restores state and
 * labels. The show methods push live values into WorkoutControlsFragment, and the power and heart
 * rate views report their update times through onMetricChanged into idleTimestamps. Profile data
 * from onDeviceInfo is copied into shared preferences and read back by checkUserProfile, and
 * finishing a paused workout can write the FIT records to the downloads folder.
 */
package app.workout.controls;

import android.app.AlertDialog;
import android.app.RecoverableSecurityException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.account.ui.profile.EditProfileListener;
import app.auth.AuthManager;
import app.auth.EventListener;
import app.bike.sensor.BikePowerDevice;
import app.bike.sensor.WorkoutUnitPrefs;
import app.ble.profile.FileSaver;
import app.ble.profile.MonitorClient;
import app.device.DeviceController;
import app.device.calibration.DeviceSession;
import app.device.ui.PermissionChecker;
import app.devices.DeviceManager;
import app.permissions.PermissionGrantedListener;
import app.ride.settings.RideController;
import app.ride.settings.RideSettingsFragment;
import app.trainer.ble.TrainerConnector;
import app.user.profile.UserProfileStore;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.workout.WorkoutRetainModel;

import app.util.PacketCodec;

import com.garmin.fit.DateTime;
import com.garmin.fit.Event;
import com.garmin.fit.EventType;
import com.garmin.fit.LapMesg;
import com.garmin.fit.Mesg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class WorkoutControlsPresenter implements WorkoutActions, PermissionGrantedListener, WorkoutListener, EventListener {

    /**
     * Current button state. onStartClicked and onFinishClicked write it back into
     * WorkoutRetainModel, bindWorkoutModel copies it from there, and updateButtonLabels picks the
     * labels from it.
     */
    public WorkoutRetainModel.WorkoutState state = WorkoutRetainModel.WorkoutState.NONE;

    /**
     * True after construction and after onRequestStarted, and cleared just before each
     * bindWorkoutModel call from the permission paths. While it stays true, onRequestCancelled
     * without permissions either shows the disclosure or binds.
     */
    public boolean readyForStart = true;

    /**
     * Set by the two-argument constructor and nulled by onRequestStarted. Most methods check both
     * for null first, and view is cast to WorkoutControlsFragment wherever its widgets are used.
     */
    public Fragment fragment = null;
    public WorkoutViewContract view = null;

    /**
     * Used only in onRequestCancelled, which registers this presenter as its profileListener and
     * loads the user when AGE, WEIGHT or GENDER is missing from preferences.
     */
    public AuthManager authManager;
    /**
     * Read only by the refresh task: stale metrics are blanked while this is null or its
     * connectionMask is above zero.
     */
    public BikePowerDevice bikeSensors = null;

    /**
     * Filled lazily in onRequestCancelled from DeviceManager's Bluetooth manager, and kept on
     * later calls.
     */
    public MonitorClient sensorSource;

    /**
     * Created in onRequestCancelled when absent. It is released and nulled once permissions are
     * present, after they are granted, or in onRequestStarted. While it is non-null,
     * onRequestCancelled returns at once, and onDisclosureDismissed uses it to ask for
     * permissions.
     */
    public PermissionChecker permissionChecker;

    /**
     * Maps a view id to the System.currentTimeMillis of its last value. -1 marks a view the
     * refresh task has already blanked, so it is skipped until onMetricChanged stores a new time.
     */
    public SparseArray<Long> idleTimestamps = new SparseArray<>();
    /**
     * Replaced on each onRequestCancelled. The task posts itself again every 2500 ms for as long
     * as the fragment still has an activity.
     */
    public Handler handler = null;

    public Runnable refreshTask = null;

    // User profile
    public String age, weight, gender;

    /**
     * Leaves fragment, view and authManager null, so the null-guarded methods do nothing and the
     * profile load in onRequestCancelled is skipped.
     */
    public WorkoutControlsPresenter() {}

    public WorkoutControlsPresenter(Fragment fragment, WorkoutViewContract view) {
        this.fragment = fragment;
        this.view = view;
        // The auth manager exists only for presenters built with this constructor. readyForStart
        // starts true, so the first onRequestCancelled runs the disclosure-or-bind path.
        authManager = AuthManager.create();
        readyForStart = true;
    }

    @Override public void onCompleteWithCode(int intentCode) {}

    @Override
    public void onComplete() {

    }

    /**
     * Re-reads the profile on each progress report, so an incomplete profile brings up the alert
     * again on every report.
     */
    @Override
    public void onProgress(int progress) {
        checkUserProfile();
    }

    /**
     * Saves the received profile and reloads it, then reads the fields back by key. The
     * preferences therefore get the store's loaded copy, not the raw arguments.
     */
    @Override
    public void onDeviceInfo(int genderCode, String first, String last, String dob, String email, String unitWeight, int weightValue) {
        if (null == fragment || null == fragment.getActivity())
            return;

        // Update user profile
        UserProfileStore.setProfile(genderCode, first, last, dob, email, unitWeight, weightValue);
        UserProfileStore.saveProfile(fragment.getActivity());
        UserProfileStore.loadProfile(fragment.getActivity());
        final String fname = UserProfileStore.getProfileString("first_name");
        final String lname = UserProfileStore.getProfileString("last_name");
        final String dobx = UserProfileStore.getProfileString("birth_date");
        final int sex = UserProfileStore.getProfileInt("gender");
        final int wght = UserProfileStore.getProfileInt("weight");
        final int unit = UserProfileStore.getProfileInt("weight_unit");


        //  Save settings to common shared preferences
        if (null == fragment || null == fragment.getActivity())
            return;

        // An editor is null when PacketCodec cannot supply one. In that case nothing is saved, but
        // the profile check below still runs.
        final SharedPreferences.Editor editor = PacketCodec.getEditor(fragment.getActivity());
        if (null != editor) {
            // Uses the first name, else the last name, else an empty string. The two names are
            // never joined.
            final String name = null != fname ? fname : (null != lname ? lname : "");

            // The stored gender string comes from this code lookup. On Android, putting a null
            // String removes the key, which checkUserProfile then treats as a missing profile.
            final String genderx = EditProfileListener.GENDER_CODES.get(sex);

            // Parses month/day/year. A null or malformed birth date throws inside the try, and the
            // exception is swallowed, leaving AGE as an empty string.
            SimpleDateFormat dt = new SimpleDateFormat("MM/dd/yyyy");

            int birthYear;
            int currentYear;
            String ageString = "";

            try {
                Date d = dt.parse(dobx);
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);
                birthYear = cal.get(Calendar.YEAR);
                cal.setTime(new Date());
                currentYear = cal.get(Calendar.YEAR);
                // The age is only the difference between the two years. Month and day are ignored,
                // so someone whose birthday is later this year is counted one year older.
                int age = currentYear - birthYear;
                ageString = Integer.toString(age);
            } catch (Exception ex) {}


            // Only unit code 1 means kilograms. Every other value, including a 0 from an unset
            // field, is treated as pounds.
            String weightUnit = unit == 1 ? "kg" : "lb";

            // WEIGHT is always stored in kilograms. For example, 150 lb becomes 150 × 0.453592 ≈
            // 68.04 and is saved as "68.0388", while 70 kg is saved unchanged as "70.0".
            float weightVal = wght;
            try {
                if (!"kg".equals(weightUnit))
                    weightVal *= 0.453592f;
            } catch (NumberFormatException ex) {
                // Invalid data entered
                weightVal = 0.0f;
            }

            // checkUserProfile and onRequestCancelled read AGE, WEIGHT and GENDER back from these
            // keys. WUNIT keeps the unit the user entered, even though WEIGHT is already
            // converted.
            editor.putString("NAME", name);
            editor.putString("GENDER", genderx);
            editor.putString("AGE", ageString);
            editor.putString("WEIGHT", String.valueOf(weightVal));
            editor.putString("WUNIT", weightUnit);
            // commit writes synchronously before checkUserProfile re-reads the same preferences
            // just below.
            editor.commit();
        }

        checkUserProfile();
    }

    /**
     * When all three values exist, the model reloads its settings from them. Otherwise a
     * cancelable alert is shown on the fragment's stored activity. An empty AGE string counts as
     * present, so a failed age parse does not trigger the alert.
     */
    public final void checkUserProfile() {
        if (null == fragment || null == fragment.getActivity())
            return;

        final SharedPreferences prefs = PacketCodec.getPreferences(fragment.getActivity());

        if (null != prefs) {
            this.age = prefs.getString("AGE", null);
            this.weight = prefs.getString("WEIGHT", null);
            this.gender = prefs.getString("GENDER", null);

            if (null != age && null != weight && null != gender) {
                WorkoutRetainModel.getInstance().loadSettings();
            }
            else if (null != view) {
                // Requires the view to be a WorkoutControlsFragment. The alert is skipped when
                // that fragment has no activity reference yet.
                WorkoutControlsFragment wcf = (WorkoutControlsFragment) view;
                if (null != wcf.activity) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(wcf.activity, R.style.AlertDialogStyle));
                    alert.setTitle(R.string.workout_user_profile_data_incomplete_title)
                            .setMessage(R.string.workout_user_profile_data_incomplete_label)
                            .setCancelable(true)
                            .show();
                }
            }
        }
    }

    /**
     * Left and right labels per state: ACTIVE shows stop and lap, PAUSED shows resume and finish,
     * NONE shows start and reset. These match what onStartClicked (left) and onFinishClicked
     * (right) do in each state.
     */
    public final void updateButtonLabels() {
        switch(state) {
            case ACTIVE: {
                if (null != view) {
                    String buttonLeftTitle = fragment.getActivity().getString(R.string.workout_stop_button_title);
                    String buttonRightTitle = fragment.getActivity().getString(R.string.workout_lap_button_title);
                    ((WorkoutControlsFragment) view).setButtonLabels(buttonLeftTitle, buttonRightTitle);
                }
                break;
            }
            case PAUSED: {
                if (null != view) {
                    String buttonLeftTitle = fragment.getActivity().getString(R.string.workout_resume_button_title);
                    String buttonRightTitle = fragment.getActivity().getString(R.string.workout_finish_button_title);
                    ((WorkoutControlsFragment) view).setButtonLabels(buttonLeftTitle, buttonRightTitle);
                }
                break;
            }
            case NONE: {
                if (null != view) {
                    String buttonLeftTitle = fragment.getActivity().getString(R.string.workout_start_button_title);
                    String buttonRightTitle = fragment.getActivity().getString(R.string.workout_reset_button_title);
                    ((WorkoutControlsFragment) view).setButtonLabels(buttonLeftTitle, buttonRightTitle);
                }
                break;
            }
        }
    }

    /**
     * Connects the model singleton to this presenter and to the current DeviceManager connections.
     * It reattaches the calculator's listeners, restores the displayed totals, and adopts the
     * model's state. It can run many times, so every attach step first checks for an existing
     * binding.
     */
    public final void bindWorkoutModel() {
        WorkoutRetainModel model = WorkoutRetainModel.getInstance();
        MonitorClient connectionManager = DeviceManager.getInstance().getBluetoothManager();

        // An existing connection manager is kept, so a rebind does not replace it.
        if (null == model.connectionManager) {
            model.connectionManager = connectionManager;
        }

        // The model reports values back through this presenter's show methods. onRequestStarted
        // and onRequestFinished clear this link only when the state is NONE.
        model.view = this;

        // One TimerController per model, kept until onRequestFinished nulls it in the NONE state.
        if (null == model.sensor)
            model.sensor = new TimerController(model);

        model.loadSettings();

        // Each binding below is redone only when the calculator's reference differs from
        // DeviceManager's current connection object. A connection replaced by a reconnect is
        // rebound, and an unchanged one is left alone.
        if (null != model.calculator) {
            BikePowerDevice.resubscribeSensors(model.calculator);

            if (null == model.calculator.primaryDevice ||
                    model.calculator.primaryDevice != DeviceManager.getInstance().getSensor().serviceTwo) {
                model.calculator.bindBikeSensor(DeviceManager.getInstance().getSensor());
            }

            if (null == model.calculator.sensorOne ||
                    model.calculator.sensorOne != DeviceManager.getInstance().getScanner().serialConnection) {
                model.calculator.bindPowerSensor(model.connectionManager, DeviceManager.getInstance().getScanner());
            }

            if (null == model.calculator.activeSensor || model.calculator.activeSensor != DeviceManager.getInstance().getFlightConnection().secondaryConnection) {
                model.calculator.bindPrimarySensor(DeviceManager.getInstance().getFlightConnection());
            }

            if (null == model.calculator.secondarySensor || model.calculator.secondarySensor != DeviceManager.getInstance().getOtherConnection().secondaryConnection) {
                model.calculator.bindSecondarySensor(DeviceManager.getInstance().getOtherConnection());
            }

            // Re-attach the calculator to every bound sensor
            BikePowerDevice calculator = model.calculator;
            // The contains check stops the calculator from being added twice to resultListeners
            // when binding repeats. Notifications are re-enabled and status listener index 4 is
            // registered.
            if (null != calculator.primaryDevice) {
                if (!calculator.primaryDevice.resultListeners.contains(calculator))
                    calculator.primaryDevice.resultListeners.add(calculator);
                calculator.primaryDevice.setNotification(true, calculator.primaryDevice.serviceCharacteristics);
                calculator.primaryDevice.register(calculator.statusListeners[4]);
            }

            // Power sensors are rewired only while a session is active. The old listener is
            // removed first, the sequence is reset to -1, and a new SensorDataListener keyed by
            // the sensor address is attached with status listener index 3.
            if (null != calculator.activeSensor && calculator.sessionActive) {
                if (null != calculator.activePowerListener) {
                    calculator.activeSensor.removeListener(calculator.activePowerListener);
                    calculator.activePowerListener = null;
                }
                calculator.primaryPowerSequence = -1;
                calculator.activePowerListener = calculator.new SensorDataListener(calculator.activeSensor.address);
                calculator.activeSensor.addListener(calculator.activePowerListener);
                calculator.activeSensor.setNotification(true, calculator.activeSensor.serviceCharacteristics);
                calculator.activeSensor.register(calculator.statusListeners[3]);
            }

            // Same rewiring as for the active sensor, here for the secondary sensor and its own
            // listener and sequence fields. It also uses status listener index 3.
            if (null != calculator.secondarySensor && calculator.sessionActive) {
                if (null != calculator.secondaryPowerListener) {
                    calculator.secondarySensor.removeListener(calculator.secondaryPowerListener);
                    calculator.secondaryPowerListener = null;
                }
                calculator.secondaryPowerSequence = -1;
                calculator.secondaryPowerListener = calculator.new SensorDataListener(calculator.secondarySensor.address);
                calculator.secondarySensor.removeListener(calculator.secondaryPowerListener);
                calculator.secondarySensor.addListener(calculator.secondaryPowerListener);
                calculator.secondarySensor.setNotification(true, calculator.secondarySensor.serviceCharacteristics);
                calculator.secondarySensor.register(calculator.statusListeners[3]);
            }

            // Attached like the primary device, but registered with status listener index 0.
            if (null != calculator.sensorOne) {
                if (!calculator.sensorOne.resultListeners.contains(calculator))
                    calculator.sensorOne.resultListeners.add(calculator);
                calculator.sensorOne.setNotification(true, calculator.sensorOne.serviceCharacteristics);
                calculator.sensorOne.register(calculator.statusListeners[0]);
            }

            // Tracking is switched on only for an ACTIVE workout, so a rebind while paused does
            // not resume tracking. startWorkoutTimer runs in every state once a calculator exists.
            if (WorkoutRetainModel.WorkoutState.ACTIVE.equals(model.state)) {
                if (null != model.calculator)
                    model.calculator.tracking = true;
            }

            model.startWorkoutTimer();
        }

        // showDistance writes to the calories view and showSpeed to the distance view. Calories
        // are work plus energy, and distance is scaled by 0.001, so 4200 becomes 4.2.
        if (null != model.view) {
            final double calories = model.work + model.energy;
            ((WorkoutControlsPresenter) model.view).showDistance(calories);
            ((WorkoutControlsPresenter) model.view).showSpeed(model.distance * 0.001);
        }

        // Adopting the model's state lets a workout that is still running in the service show
        // correct labels and times after the screen is recreated. The time views stay untouched in
        // NONE.
        state = model.state;
        if (state != WorkoutRetainModel.WorkoutState.NONE)
            updateTimeViews();

        updateButtonLabels();
    }

    /**
     * Formats the totals as hh:mm:ss, or mm:ss below one hour. For example, 3725 seconds gives 1
     * h, 2 min, 5 s, shown as "01:02:05", and 125 seconds gives "02:05".
     */
    public final void updateTimeViews() {
        if (null != view) {
            int hr = (int)(TimerController.elapsedSeconds / 3600);
            int min = (int)((TimerController.elapsedSeconds % 3600) / 60);
            int sec = (int)(TimerController.elapsedSeconds % 60);

            String totalTime = hr > 0 ? String.format("%02d:%02d:%02d",hr,min,sec) : String.format("%02d:%02d",min,sec);
            TextView totalTxt = ((WorkoutControlsFragment) view).totalTimeText;
            if (null != totalTxt)
                totalTxt.setText(totalTime);

            // The lap view shows sessionStartSeconds, which onFinishClicked sets to the length of
            // the last completed lap.
            hr = (int)(TimerController.sessionStartSeconds / 3600);
            min = (int)((TimerController.sessionStartSeconds % 3600) / 60);
            sec = (int)(TimerController.sessionStartSeconds % 60);

            totalTime = hr > 0 ? String.format("%02d:%02d:%02d",hr,min,sec) : String.format("%02d:%02d",min,sec);
            TextView lapTxt = ((WorkoutControlsFragment) view).lapTimeText;
            if (null != lapTxt)
                lapTxt.setText(totalTime);
        }
    }

    /**
     * Opens the ride settings only when the trainer connection reports serviceCReady. Otherwise it
     * shows a not-connected alert and returns.
     */
    @Override
    public void onControlsClicked() {
        if (null != fragment) {
            TrainerConnector s = DeviceManager.getInstance().getSensor();
            if (!s.serviceCReady) {
                if (null != view) {
                    WorkoutControlsFragment wcf = (WorkoutControlsFragment) view;
                    if (null != wcf.activity) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(wcf.activity, R.style.AlertDialogStyle));
                        alert.setTitle(R.string.workout_controls_not_connected_title)
                            .setMessage(R.string.workout_controls_not_connected_label)
                            .setCancelable(true)
                            .show();
                    }
                }
                return;
            }

            RideSettingsFragment f = new RideSettingsFragment();
            // Dialog mode is set on the fragment and, if the fragment already has one, on its ride
            // controller before the fragment is shown under the tag "RIDE_FRAG".
            f.dialogMode = true;
            RideController controller = f.rideController;
            if (null != controller)
                controller.setDialogMode(true);

            String address = DeviceManager.getInstance().getSensor().connection.address;

            f.setCancelable(true);
            f.show(fragment.getFragmentManager(), "RIDE_FRAG");
        }
    }

    /**
     * Left button. ACTIVE pauses the workout and stops the service. NONE and PAUSED both start the
     * service and move to ACTIVE. The new state is then stored in the model and the labels are
     * refreshed.
     */
    @Override
    public void onStartClicked() {
        switch (state) {
            case ACTIVE: {
                WorkoutRetainModel model = WorkoutRetainModel.getInstance();
                // Pausing clears the running flag and tracking and stops the timer and location
                // updates before startWorkoutTimer is called and the service is stopped.
                model.running = false;
                model.resetFlags();

                if (null != model.calculator)
                    model.calculator.tracking = false;

                if (null != model.sensor) {
                    ((TimerController) model.sensor).stop();
                    model.stopLocationUpdates();
                }
                model.startWorkoutTimer();
                state = WorkoutRetainModel.WorkoutState.PAUSED;

                Intent intent = new Intent(fragment.getActivity(), WorkoutRetainModel.class);
                fragment.getActivity().stopService(intent);
                break;
            }
            case NONE: {
                if (null != fragment && null != fragment.getActivity()) {
                    Intent intent = new Intent(fragment.getActivity(), WorkoutRetainModel.class);
                    // From Android 8 on, the service is started with startForegroundService, which
                    // requires it to call startForeground soon after it starts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        fragment.getActivity().startForegroundService(intent);
                    } else {
                        fragment.getActivity().startService(intent);
                    }
                }

                state = WorkoutRetainModel.WorkoutState.ACTIVE;
                break;
            }
            case PAUSED: {
                if (null != fragment && null != fragment.getActivity()) {
                    Intent intent = new Intent(fragment.getActivity(), WorkoutRetainModel.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        fragment.getActivity().startForegroundService(intent);
                    } else {
                        fragment.getActivity().startService(intent);
                    }
                }

                state = WorkoutRetainModel.WorkoutState.ACTIVE;
                break;
            }
        }

        // Storing the state in the singleton lets bindWorkoutModel restore it when the screen is
        // recreated.
        WorkoutRetainModel.getInstance().state = state;
        updateButtonLabels();
    }

    /**
     * Right button. ACTIVE records a lap and stays active. PAUSED ends the workout and asks
     * whether to save. NONE stops the model and resets the stats and displays.
     */
    @Override
    public void onFinishClicked() {
        switch (state) {
            case ACTIVE: {
                state = WorkoutRetainModel.WorkoutState.ACTIVE;
                WorkoutRetainModel model = WorkoutRetainModel.getInstance();
                // sessionEndSeconds holds the elapsed time at the previous lap mark. For example,
                // with a total of 600 and a previous mark of 420, the lap length is 180, stored in
                // sessionStartSeconds, and the mark becomes 600.
                if (null != model.sensor) {
                    long totalTime = TimerController.elapsedSeconds;
                    TimerController.sessionStartSeconds = totalTime - TimerController.sessionEndSeconds;
                    TimerController.sessionEndSeconds = totalTime;
                }

                // A lap message is built only while a FIT file is open. The lap list is created on
                // first use.
                if (null != model.fitFile) {
                    if (null == model.lapRecords)
                        model.lapRecords = new ArrayList<>();

                    LapMesg lapMesg = new LapMesg();
                    lapMesg.setFieldValue(0, 0, Short.valueOf(Event.LAP.getValue()), 65535);           // Event
                    lapMesg.setFieldValue(1, 0, Short.valueOf(EventType.START.getValue()), 65535);         // Event Type

                    lapMesg.setFieldValue(19, 0, Integer.valueOf((int) model.powerRunStat.average), 65535);    // Average Power
                    lapMesg.setFieldValue(20, 0, Integer.valueOf((int) model.peakPower), 65535);    // Maximum Power
                    // Cadence, speed and heart rate averages and peaks come from the run stats.
                    // The averages are truncated to whole numbers before being narrowed to short.
                    lapMesg.setFieldValue(17, 0, Short.valueOf((short) (int) model.cadenceRunStat.average), 65535);
                    lapMesg.setFieldValue(18, 0, Short.valueOf((short) model.peakCadence), 65535);
                    lapMesg.setFieldValue(13, 0, Float.valueOf((float) model.speedRunStat.average), 65535);
                    lapMesg.setFieldValue(14, 0, Float.valueOf((float) model.peakSpeed), 65535);
                    lapMesg.setFieldValue(15, 0, Short.valueOf((short) (int) model.heartRateRunStat.average), 65535);
                    lapMesg.setFieldValue(16, 0, Short.valueOf((short) model.peakHeartRate), 65535);
                    // Lap distance is the total minus the value saved at the previous lap. For
                    // example, 5000 − 3200 gives 1800, and 5000 is then saved for the next lap.
                    lapMesg.setFieldValue(9, 0, Float.valueOf((float) (model.distance - model.cadenceReading)), 65535);
                    model.cadenceReading = model.distance;

                    // Current time in milliseconds, minus a fixed offset, divided by 1000 into
                    // seconds, and stored as a DateTime in field 253.
                    lapMesg.setFieldValue(253, 0, new DateTime((System.currentTimeMillis() - 631065600000L) / 1000).getTimestamp(), 65535);

                    model.lapRecords.add(lapMesg);
                }

                // The run stats are reset after the lap message has copied their averages, so the
                // next lap starts from fresh values.
                model.resetRunStats();
                break;
            }
            case PAUSED: {
                // Stops the workout, then shows a dialog that cannot be cancelled, with save as
                // the positive button and discard as the negative one. Both listeners receive the
                // fragment.
                WorkoutRetainModel.getInstance().stopWorkout();

                if (null != view) {
                    final String cancelLabel = fragment.getActivity().getString(R.string.workout_save_activity_button_title);
                    final String dialogMessage = fragment.getActivity().getString(R.string.workout_save_dialog_message);

                    WorkoutControlsFragment wcf = (WorkoutControlsFragment) view;

                    AlertDialog.Builder alert = new AlertDialog.Builder(wcf.rootView.getContext());

                    alert.setTitle(cancelLabel)
                            .setMessage(dialogMessage)
                            .setPositiveButton(wcf.rootView.getContext().getString(R.string.workout_save_activity_button_title),
                                    new DeclineDisclosureListener(wcf))
                            .setNegativeButton(wcf.rootView.getContext().getString(R.string.workout_discard_activity_button_title),
                                    new AcceptDisclosureListener(wcf))
                            .setCancelable(false);
                    alert.show();
                }

                // The state becomes NONE and the service is stopped while the dialog is still
                // open. The chosen button acts afterwards.
                state = WorkoutRetainModel.WorkoutState.NONE;

                Intent intent = new Intent(fragment.getActivity(), WorkoutRetainModel.class);
                fragment.getActivity().stopService(intent);
                break;
            }
            case NONE: {
                // Reset clears the model and sets the distance and calories displays to zero.
                // "#.##" formats 0.0 as "0".
                WorkoutRetainModel model = WorkoutRetainModel.getInstance();
                model.stopWorkout();
                model.resetStats();

                if (null != view) {
                    ((WorkoutControlsFragment) view).updateDistance(0.0);

                    WorkoutControlsFragment wcf = (WorkoutControlsFragment) view;
                    if (null != wcf.caloriesText) {
                        DecimalFormat format = new DecimalFormat("#.##");
                        wcf.caloriesText.setText(format.format(0.0));
                    }
                }

                state = WorkoutRetainModel.WorkoutState.NONE;
                break;
            }
        }

        WorkoutRetainModel.getInstance().state = state;
        updateButtonLabels();
    }

    /**
     * Discards the recorded session without writing any file.
     */
    @Override
    public void onDisclosureAccepted() {
        WorkoutRetainModel.getInstance().clearSessionRecords();
    }

    /**
     * Writes the session and lap records, adds summary session and lap records, closes the FIT
     * file to bytes, and saves them as a download. From API 29 this goes through MediaStore;
     * earlier versions write straight to a directory. Both branches run only when a FIT file and
     * session records exist.
     */
    @Override
    public void onDisclosureRejected() {
        WorkoutRetainModel model = WorkoutRetainModel.getInstance();
        // Send updated fit file to user's downloads folder
        if (Build.VERSION.SDK_INT >= 29) {
            if (null != model.fitFile && null != model.sessionRecords) {
                model.fitFile.write(model.sessionRecords);
                if (null != model.lapRecords)
                    model.fitFile.write(model.lapRecords);

                final long stamp = ((System.currentTimeMillis() - 631065600000L) / 1000);
                final DateTime end = new DateTime(stamp);
                // At least one session record is needed. Its field 253 gives the start time, and
                // elapsed is end minus start in seconds, for example 4000 − 400 = 3600.
                Mesg first = (Mesg) model.sessionRecords.get(0);
                final DateTime start = first.timestampToDateTime(first.getFieldLongValue(253, 0, 65535));
                final float elapsed = end.getTimestamp() - start.getTimestamp();

                model.sendSessionRecord(end, start, elapsed);
                model.sendLapRecord(end, elapsed);
                // The summary records must be sent before close, because close returns the
                // finished file bytes.
                byte[] fitFile = model.fitFile.close();

                // IS_PENDING 1 keeps the new download hidden from other apps until it is cleared
                // after a successful write.
                ContentValues valuesfit = new ContentValues();
                valuesfit.put(MediaStore.Downloads.DISPLAY_NAME, model.buildFitFileName());
                valuesfit.put(MediaStore.Downloads.RELATIVE_PATH, "Download/viiiiva/");
                valuesfit.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
                valuesfit.put(MediaStore.Downloads.IS_PENDING, 1);

                // insert can return null. In that case no file is written, but the records are
                // still cleared below.
                Uri uri = model.activity.getApplicationContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valuesfit);
                if (null != uri) {
                    boolean written = false;
                    // try-with-resources closes the stream before the entry is published or
                    // deleted. A null stream counts as a failed write.
                    try (OutputStream stream = model.activity.getApplicationContext().getContentResolver().openOutputStream(uri)) {
                        if (null != stream) {
                            stream.write(fitFile);
                            written = true;
                        }
                    } catch (IOException | RecoverableSecurityException e) {
                        e.printStackTrace();
                        written = false;
                    }

                    // The entry is published once the file is written; a failed write leaves no
                    // empty or partial file behind.
                    if (written) {
                        // The values are cleared so that the update changes only IS_PENDING.
                        valuesfit.clear();
                        valuesfit.put(MediaStore.Downloads.IS_PENDING, 0);
                        model.activity.getApplicationContext().getContentResolver().update(uri, valuesfit, null, null);
                    } else {
                        model.activity.getApplicationContext().getContentResolver().delete(uri, null, null);
                    }
                }

                // The records are cleared whether or not the write succeeded.
                model.clearSessionRecords();
            }
        }
        else if (null != model.fitFile && null != model.sessionRecords) {
            // Before API 29, the same FIT bytes are built and written directly into FileSaver's
            // download directory.
            model.fitFile.write(model.sessionRecords);
            if (null != model.lapRecords)
                model.fitFile.write(model.lapRecords);

            final long stamp = ((System.currentTimeMillis() - 631065600000L) / 1000);
            final DateTime end = new DateTime(stamp);
            Mesg first = (Mesg) model.sessionRecords.get(0);
            final DateTime start = first.timestampToDateTime(first.getFieldLongValue(253, 0, 65535));
            final float elapsed = end.getTimestamp() - start.getTimestamp();

            model.sendSessionRecord(end, start, elapsed);
            model.sendLapRecord(end, elapsed);
            byte[] fit = model.fitFile.close();

            File downloadDir = FileSaver.downloadDir();
            // The result of mkdirs is not used. The isDirectory check below skips writing if the
            // directory could not be created.
            if (!downloadDir.exists())
                downloadDir.mkdirs();

            if (downloadDir.isDirectory()) {
                final String fitName = model.buildFitFileName();
                File fitFile = new File(downloadDir, fitName);

                // If the file cannot be opened, nothing is written. Any other IOException deletes
                // the partly written file.
                try (FileOutputStream fos = new FileOutputStream(fitFile)) {
                    fos.write(fit);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // no partial file is left in Downloads
                    fitFile.delete();
                }
            }

            model.clearSessionRecords();
        }
    }

    /**
     * Records that the location disclosure has been shown, so onRequestCancelled does not show it
     * again, then requests permissions.
     */
    @Override
    public void onDisclosureDismissed() {
        // Show permissions request alert
        if (null != fragment && null != fragment.getActivity()) {
            SharedPreferences.Editor editor = fragment.getActivity().getSharedPreferences("workoutdisclose",
                    fragment.getActivity().MODE_PRIVATE).edit();
            editor.putBoolean("locationfirstshow", false);
            editor.apply();
        }

        if (null != permissionChecker)
            try {
                // Fragment.getString throws IllegalStateException when the fragment is detached.
                // The exception is swallowed, and the permission request is then skipped.
                fragment.getString(R.string.settings_permissions_rationale);
                permissionChecker.requestPermissions();
            } catch (IllegalStateException ex) { }
    }

    @Override
    public void onMetricChanged(int viewId) {
        // A new time also replaces a -1 marker, so a blanked view becomes eligible for blanking
        // again.
        idleTimestamps.put(viewId, System.currentTimeMillis());
    }

    /**
     * Sets the power text and reports its view id through the fragment's actions, so the refresh
     * task can blank the value after 2.5 seconds without updates.
     */
    public void showPower(int bikePower) {
        if (null != view) {
            if (null != ((WorkoutControlsFragment) view).powerText)
                ((WorkoutControlsFragment) view).powerText.setText(Integer.toString(bikePower));

            if (null != ((WorkoutControlsFragment) view).actions)
                ((WorkoutControlsFragment) view).actions.onMetricChanged(R.id.workout_power_text);
        }
    }

    /**
     * Same pattern as showPower, for the heart rate view.
     */
    public void showHeartRate(int heartRate) {
        if (null != view) {
            if (null != ((WorkoutControlsFragment) view).heartRateText)
                ((WorkoutControlsFragment) view).heartRateText.setText(Integer.toString(heartRate));

            if (null != ((WorkoutControlsFragment) view).actions)
                ((WorkoutControlsFragment) view).actions.onMetricChanged(R.id.workout_heart_rate_text);
        }
    }

    public void showCadence(int cadence, int source) {
        if (null != view) {
            ((WorkoutControlsFragment) view).updateCadence(cadence, source);
        }
    }

    /**
     * Passes the value to the fragment's distance display. bindWorkoutModel calls this with the
     * model distance scaled by 0.001.
     */
    public void showSpeed(double speed) {
        if (null != view) {
            ((WorkoutControlsFragment) view).updateDistance(speed);
        }
    }

    /**
     * Writes to the calories view. "#.##" keeps up to two decimals and drops trailing zeros, so
     * 12.3456 shows as "12.35" and 3.0 as "3".
     */
    public void showDistance(double distance) {
        if (null != view) {
            if (null != ((WorkoutControlsFragment) view).caloriesText) {
                DecimalFormat format = new DecimalFormat("#.##");
                ((WorkoutControlsFragment) view).caloriesText.setText(format.format(distance));
            }
        }
    }

    /**
     * The second argument to updateSpeed is 5 for a NaN speed and 3 otherwise.
     */
    public void showAverageSpeed(double speed) {
        if (null != view) {
            if (Double.isNaN(speed))
                ((WorkoutControlsFragment) view).updateSpeed(speed, 5);
            else
                ((WorkoutControlsFragment) view).updateSpeed(speed, 3);
        }
    }

    /**
     * The message is chosen on the calling thread, and the text is set through runOnUiThread, so
     * this can be called from a background thread.
     */
    public void showLocationStatus(WorkoutRetainModel.LocationState status) {
        if (null == fragment || null == fragment.getActivity())
            return;

        // A status not listed below leaves the text empty.
        String statusMsg = "";
        switch(status) {
            case NO_PERMISSION: statusMsg = fragment.getActivity().getString(R.string.workout_location_no_permission); break;
            case LOCATION_UPDATED: statusMsg = fragment.getActivity().getString(R.string.workout_location_currently_updating); break;
            case LOCATION_PENDING: statusMsg = fragment.getActivity().getString(R.string.workout_location_pending); break;
            case LOCATION_STOPPED: statusMsg = fragment.getActivity().getString(R.string.workout_location_not_updating); break;
            case LOCATION_ERROR: statusMsg = fragment.getActivity().getString(R.string.workout_location_update_error); break;
        }
        final String statusText = statusMsg;

        fragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != view) {
                    TextView gpsText = ((WorkoutControlsFragment) view).gpsText;
                    if (null != gpsText)
                        gpsText.setText(statusText);
                }
            }
        });
    }

    /**
     * Same steps as the has-permissions path in onRequestCancelled, without the disclosure check.
     */
    @Override
    public void onPermissionsGranted() {
        if (null != permissionChecker)
            permissionChecker.release();
        permissionChecker = null;
        readyForStart = false;
        bindWorkoutModel();
    }

    @Override
    public void onRequestStarted() {
        // Only an idle model drops this presenter as its view. During a workout the model keeps
        // calling the show methods, which do nothing once view is null.
        if (state == WorkoutRetainModel.WorkoutState.NONE) {
            WorkoutRetainModel model = WorkoutRetainModel.getInstance();
            if (null != model.view)
                model.view = null;
        }

        fragment = null;
        view = null;
        if (null != permissionChecker)
            permissionChecker.release();

        permissionChecker = null;
        // Reset so that the next onRequestCancelled repeats the disclosure-or-bind path.
        readyForStart = true;
    }

    /**
     * Runs only when idle. For each sensor group, listeners are just detached when DeviceManager's
     * matching connection is missing or still connected, or in most groups when the sensor is
     * unbound. Otherwise the calculator releases the sensor. Afterwards the model's timer and view
     * are cleared.
     */
    @Override
    public void onRequestFinished() {
        if (state == WorkoutRetainModel.WorkoutState.NONE) {
            BikePowerDevice power = WorkoutRetainModel.getInstance().calculator;

            if (null != power) {
                DeviceController scanner = DeviceManager.getInstance().getScanner();
                DeviceSession flightConnection = DeviceManager.getInstance().getFlightConnection();
                DeviceSession otherConnection = DeviceManager.getInstance().getOtherConnection();
                final TrainerConnector trainerConnection = DeviceManager.getInstance().getSensor();

                // A missing or connected scanner only detaches listeners. Otherwise the calculator
                // releases sensor three, sensor two, the active sensor (when no session is active)
                // and sensor one.
                if (null == scanner || scanner.connected) {
                    // Remove heart rate listeners
                    if (null != power.sensorThree && power.sensorThree.resultListeners.contains(power))
                        power.sensorThree.resultListeners.remove(power);

                    if (null != power.sensorTwo && power.sensorTwo.resultListeners.contains(power))
                        power.sensorTwo.resultListeners.remove(power);

                    if (!power.sessionActive)
                        power.detachActiveListeners();

                    power.detachSensorOne();

                    String.format("::::: SensorDataModel - %02x - removeHeartRateListeners() (%04xd,%s)", 0,
                            power.connectionMask, Boolean.valueOf(power.connected));
                } else {
                    // Disconnect heart rate
                    power.releaseSensorThree();
                    power.releaseSensorTwo();

                    if (!power.sessionActive)
                        power.releaseActiveSensor();

                    power.releaseSensorOne();
                    String.format("::::: SensorDataModel - %02x - disconnectHeartRate() (%04xd,%s)", 0,
                            power.connectionMask, Boolean.valueOf(power.connected));
                }

                // Listeners are detached unless a session is active and the flight connection
                // exists, is disconnected and still has an active sensor bound. In that case the
                // sensor is released.
                if (!power.sessionActive || null == flightConnection || flightConnection.connected || null == power.activeSensor) {
                    // Remove main bike power listeners
                    power.detachActiveListeners();

                    String.format("::::: SensorDataModel - %02x - removeMainBikePowerListeners() (%04xd,%s)", 3,
                            power.connectionMask, Boolean.valueOf(power.connected));
                } else {
                    // Disconnect main bike power
                    power.releaseActiveSensor();

                    String.format("::::: SensorDataModel - %02x - disconnectMainBikePower() (%04xd,%s)", 3,
                            power.connectionMask, Boolean.valueOf(power.connected));
                }

                // Same rule for the other connection and the secondary sensor. Detaching removes
                // both of its listeners and drops the power listener reference.
                if (!power.sessionActive || null == otherConnection || otherConnection.connected || null == power.secondarySensor) {
                    if (null != power.secondarySensor) {
                        power.secondarySensor.removeListener(power.secondaryPowerListener);
                        power.secondarySensor.removeListener(power.secondaryListener);
                        power.secondaryPowerListener = null;
                    }

                    String.format("::::: SensorDataModel - %02x - removeOtherBikePowerListener() (%04xd,%s)", 3,
                            power.connectionMask, Boolean.valueOf(power.connected));
                } else {
                    power.releaseSecondarySensor();

                    String.format("::::: SensorDataModel - %02x - disconnectOtherBikePower() (%04xd,%s)", 3,
                            power.connectionMask, Boolean.valueOf(power.connected));
                }


                // A missing trainer connection, a ready trainer, or no primary device only removes
                // the calculator from the device's listeners. Otherwise the device is released.
                if (null == trainerConnection || trainerConnection.serviceCReady || null == power.primaryDevice) {
                    // Remove fitness machine listeners
                    if (null != power.primaryDevice && power.primaryDevice.resultListeners.contains(power))
                        power.primaryDevice.resultListeners.remove(power);

                    String.format("::::: SensorDataModel - %02x - removeFitnessMachineListeners() (%04xd,%s)", 4,
                            power.connectionMask, Boolean.valueOf(power.connected));
                } else {
                    power.releasePrimaryDevice();
                    String.format("::::: SensorDataModel - %02x - disconnectFitnessMachine() (%04xd,%s)", 4,
                            power.connectionMask, Boolean.valueOf(power.connected));
                }
            }

            // With the timer nulled, the next bindWorkoutModel creates a new TimerController.
            WorkoutRetainModel model = WorkoutRetainModel.getInstance();
            if (null != model.sensor) {
                model.sensor = null;
            }

            WorkoutRetainModel listenerModel = WorkoutRetainModel.getInstance();
            if (null != listenerModel.view) {
                listenerModel.view = null;
            }
        }
    }

    /**
     * Sets up the screen. It returns at once while a permission checker exists. Otherwise it
     * refreshes the title, lock state, labels, units and controls button, starts the refresh task,
     * handles permissions and the first-time disclosure, and finally loads the user if the profile
     * is incomplete.
     */
    @Override
    public void onRequestCancelled() {
        if (null != permissionChecker)
            return;

        if (null != view) {
            ((WorkoutControlsFragment) view).refreshTitle();
            // The fragment's activity must be an AppCompatActivity to supply the support action
            // bar.
            ActionBar ab = ((AppCompatActivity) fragment.getActivity()).getSupportActionBar();
            if (null != fragment && null != ab) {
                Boolean running = true;
                ((WorkoutControlsFragment) view).applyLockState(running, ab);
            }
            updateButtonLabels();

            if (null != fragment && null != fragment.getActivity()) {
                // Unit 0 selects the metric titles, and any other value the imperial ones.
                int unit = WorkoutUnitPrefs.getInstance(fragment.getActivity()).getUnit();
                WorkoutControlsFragment wcf = (WorkoutControlsFragment) view;
                wcf.unit = unit;
                if (null != wcf.speedTitleText)
                    wcf.speedTitleText.setText(unit == 0 ? R.string.workout_speed_text_title_metric
                            : R.string.workout_speed_text_title_imperial);
                if (null != wcf.distanceTitleText)
                    wcf.distanceTitleText.setText(wcf.unit == 0 ? R.string.workout_distance_text_title_metric
                            : R.string.workout_distance_text_title_imperial);

                ((WorkoutControlsFragment) view).activity = fragment.getActivity();
            }

            // The controls button is visible only when the trainer reports serviceCReady, the same
            // check onControlsClicked uses.
            final boolean ready = DeviceManager.getInstance().getSensor().serviceCReady;

            Button controlsButton = ((WorkoutControlsFragment) view).controlsButton;
            if (null != controlsButton)
                controlsButton.setVisibility(ready ? View.VISIBLE : View.GONE);
        }

        if (null == sensorSource)
            sensorSource = DeviceManager.getInstance().getBluetoothManager();

        // A new Handler is bound to the calling thread's looper, and the first run is posted 2500
        // ms later.
        handler = new Handler();
        refreshTask = new Runnable() {
            @Override
            public void run() {
                // The chain stops posting once the fragment is null or detached, as after
                // onRequestStarted.
                if (null == fragment || null == fragment.getActivity())
                    return;

                if (null != handler && null != refreshTask)
                    handler.postDelayed(refreshTask, 2500);

                if (null != fragment && null == fragment.getActivity())
                    return;

                // For example, a metric updated at t=1000 and checked at t=4000 is 3000 ms old,
                // which is over 2500, so its view shows the blank string.
                if (null == bikeSensors || bikeSensors.connectionMask > 0) {
                    final long timestamp = System.currentTimeMillis();
                    for(int i = 0; i < idleTimestamps.size(); i++) {
                        int key = idleTimestamps.keyAt(i);
                        long update = idleTimestamps.valueAt(i);

                        if (update != -1 && (timestamp - update) > 2500) {
                            // Blank a metric that has not been updated recently
                            if (null != view) {
                                try {
                                    WorkoutControlsFragment frag = ((WorkoutControlsFragment)view);
                                    // A view id that is not found, or any other failure, is
                                    // swallowed. The entry is still marked -1 below.
                                    TextView tv = frag.rootView.findViewById(key);
                                    String filler = frag.rootView.getContext().getString(R.string.blank);
                                    tv.setText(filler);
                                } catch (Exception ex) { }
                            }
                            // Marking -1 even when there is no view means each stale metric is
                            // handled once, until its next update.
                            idleTimestamps.setValueAt(i, -1L);
                        }
                    }
                }
            }
        };

        handler.postDelayed(refreshTask, 2500);

        if (null == permissionChecker)
            permissionChecker = new PermissionChecker(fragment, this);

        // With permissions present, the checker is released and the model is bound. On the first
        // visit, while idle, the location disclosure is shown.
        if (permissionChecker.hasPermissions()) {
            permissionChecker.release();
            permissionChecker = null;
            readyForStart = false;
            bindWorkoutModel();

            if (null != fragment && null != fragment.getActivity()) {
                boolean firstShow = fragment.getActivity().getSharedPreferences("workoutdisclose",
                        fragment.getActivity().MODE_PRIVATE).getBoolean("locationfirstshow", true);

               if (firstShow && null != view && state == WorkoutRetainModel.WorkoutState.NONE) {
                   ((WorkoutControlsFragment) view).showLocationDisclosure();
               }
            }
        } else if (readyForStart) {
            // Without permissions, the model's state is adopted. An idle workout shows the
            // disclosure, whose dismissal requests permissions. A running or paused workout is
            // bound without permissions.
            state = WorkoutRetainModel.getInstance().state;

            if (null != view &&
                    state == WorkoutRetainModel.WorkoutState.NONE) {
                ((WorkoutControlsFragment) view).showLocationDisclosure();
            }
            else {
                readyForStart = false;
                bindWorkoutModel();
            }
        }

        // User profile
        if (null == fragment || null == fragment.getActivity())
            return;

        // The same three keys that checkUserProfile reads.
        final SharedPreferences prefs = PacketCodec.getPreferences(fragment.getActivity());
        if (null != prefs) {
            this.age = prefs.getString("AGE", null);
            this.weight = prefs.getString("WEIGHT", null);
            this.gender = prefs.getString("GENDER", null);

            // If any profile value is missing, the user is loaded with the stored token, or an
            // empty one when none exists. This presenter is registered as profileListener before the
            // call.
            if (null == age || null == weight || null == gender) {
                if (null != authManager) {
                    authManager.profileListener = this;
                    final String token = UserProfileStore.getUserToken(fragment.getActivity());
                    authManager.loadUser(token != null ? token : "");
                }
            }
        }
    }
}
