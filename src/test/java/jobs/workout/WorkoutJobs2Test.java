package jobs.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;
import com.galmetix.app.gearconfig.main.workout.WorkoutRetainModel;
import com.galmetix.app.gearconfig.start.Start;
import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.Supplier;

import app.ble.profile.MonitorClient;
import app.devices.DeviceManager;
import app.ride.settings.RideSettingsFragment;
import app.ride.settings.RideSettingsView;
import app.trainer.ble.DeviceInfo;
import app.trainer.ble.TrainerConnector;
import app.util.PacketCodec;
import app.workout.controls.TimerController;
import standin.sensors.SmartTrainer;

/** The trainer-side workout jobs: the trainer connects, its ride settings reach it, its values reach the screen. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutJobs2Test {
    Application app;
    FragmentActivity activity;
    SmartTrainer trainer;

    @Before
    public void signedInWithProfile() {
        app = RuntimeEnvironment.getApplication();
        WorkoutRetainModel.instance = null;
        new TimerController(null).clear();
        FitnessDeviceMonitorService.requests.clear();
        FitnessDeviceMonitorService.clients.clear();
        FitnessDeviceMonitorService.deviceConnections.clear();
        MonitorClient.instance = null;
        MonitorClient.serviceLink = null;
        DeviceManager.instance = null;
        Start.hostServices(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.getSharedPreferences("SportsUserPreference", 0).edit().putString("UserToken", "t0ken").commit();
        app.getSharedPreferences("workoutdisclose", 0).edit().putBoolean("locationfirstshow", false).commit();
        PacketCodec.getEditor(app).putString("AGE", "40").putString("WEIGHT", "70").putString("GENDER", "M").commit();
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    <T> T await(Supplier<T> found) {
        for (int i = 0; i < 100; i++) {
            T t = found.get();
            if (t != null) return t;
            idle(100);
        }
        throw new AssertionError("no answer");
    }

    /** The trainer stand-in powered on and connected as the device list connects it. */
    TrainerConnector connectTrainer() {
        trainer = new SmartTrainer("00:11:22:33:44:03", "Trainer", -55);
        trainer.powerOn(app);
        // as the scan screen stores the trainer the user picked
        DeviceManager.FlightDeviceInfo.deviceMac = trainer.address;
        DeviceManager.FlightDeviceInfo.deviceName = trainer.name;
        DeviceManager manager = DeviceManager.getInstance();
        manager.activity = activity;
        MonitorClient client = manager.getBluetoothManager();
        await(() -> client.connected ? true : null);
        TrainerConnector connector = manager.getSensor();
        connector.connect(client, trainer.address);
        await(() -> connector.serviceCReady ? true : null);
        return connector;
    }

    void openWorkout() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        connectTrainer();
        activity.findViewById(R.id.nav_workout).performClick();
        idle(0);
    }

    String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        SeekBar.OnSeekBarChangeListener l = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        l.onStopTrackingTouch(bar);
    }

    @Test
    public void connectedTrainerShowsItsStateWheelSizeScaleBatteryAndMode() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TrainerConnector connector = connectTrainer();
        await(() -> connector.flightData.wheelRevs == 2096 ? true : null);
        trainer.trainerBattery(80);
        await(() -> "80".equals(DeviceManager.FlightDeviceInfo.battery) ? true : null);
        assertEquals("CONNECTED", DeviceManager.FlightDeviceInfo.state);
        assertEquals("2096", DeviceManager.FlightDeviceInfo.wheelSize);
        assertEquals("1.0", DeviceManager.FlightDeviceInfo.mvpv);
        assertEquals("80", PacketCodec.getPreferences(app).getString("FLIGHTDEVBATTERY", null));
        assertEquals("2096", PacketCodec.getPreferences(app).getString("FLIGHTDEVWHEEL", null));

        activity.findViewById(R.id.nav_workout).performClick();
        idle(0);
        activity.findViewById(R.id.workout_controls_button).performClick();
        idle(200);
        View root = ((RideSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("RIDE_FRAG")).rootView;
        ((RideSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("RIDE_FRAG")).rideController.setTargetPower(230);
        await(() -> "Erg: 230 W".equals(text(root, R.id.ride_status_text)) ? true : null);
        assertEquals("Target power 230 W", text(root, R.id.erg_status_text));
    }

    @Test
    public void rideSettingsSendResistanceAndErgTargetsToTheTrainer() {
        openWorkout();
        View controls = activity.findViewById(R.id.workout_controls_button);
        assertEquals(View.VISIBLE, controls.getVisibility());
        controls.performClick();
        idle(200);
        RideSettingsFragment ride = (RideSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("RIDE_FRAG");
        assertNotNull(ride);
        RideSettingsView view = (RideSettingsView) ride.rideView;

        release(view.resistanceSeekBar, 49);
        await(() -> trainer.mode == SmartTrainer.RESISTANCE ? true : null);
        assertEquals(100, trainer.resistance);

        // progress 50: 0.031*2500 + 92.5 + 5 = 175 W
        release(view.ergSeekBar, 50);
        await(() -> trainer.mode == SmartTrainer.ERG ? true : null);
        assertEquals(175, trainer.targetWatts);
        assertEquals(0, view.resistanceSeekBar.getProgress());
        // over 255 W the target takes its high byte: progress 100 gives 500 W
        release(view.ergSeekBar, 100);
        await(() -> trainer.targetWatts == 500 ? true : null);
    }

    @Test
    public void longPressOnTheErgBarPicksAnExactWattage() {
        openWorkout();
        activity.findViewById(R.id.workout_controls_button).performClick();
        idle(200);
        RideSettingsView view = (RideSettingsView) ((RideSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("RIDE_FRAG")).rideView;
        long t = SystemClock.uptimeMillis();
        view.ergSeekBar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(800);
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker numbers = picker.findViewById(R.id.unit_picker);
        numbers.setValue(235);
        picker.findViewById(R.id.unit_dialog_set).performClick();
        await(() -> trainer.mode == SmartTrainer.ERG ? true : null);
        assertEquals(235, trainer.targetWatts);
    }
}
