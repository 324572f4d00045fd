package jobs.workout;

import static jobs.sensors.StandInLinks.await;
import static jobs.sensors.StandInLinks.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.SharedPreferences;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.nio.ByteOrder;

import app.ble.profile.CyclingPowerService;
import app.ble.profile.HeartRateDevice;
import app.ble.profile.MonitorClient;
import app.devices.DeviceManager;
import app.ride.settings.RideSettingsFragment;
import app.ride.settings.RideSettingsView;
import app.trainer.ble.TrainerConnector;
import app.util.PacketCodec;
import standin.server.StandInServer;
import standin.sensors.HeartRateMonitor;
import standin.sensors.PowerMeter;
import standin.sensors.Sensor;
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
        WorkoutTest.signedInWithProfile(app);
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
        run(0);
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
        run(0);
        activity.findViewById(R.id.workout_controls_button).performClick();
        run(200);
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
        run(200);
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
        run(200);
        RideSettingsView view = (RideSettingsView) ((RideSettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("RIDE_FRAG")).rideView;
        long t = SystemClock.uptimeMillis();
        view.ergSeekBar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        run(800);
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker numbers = picker.findViewById(R.id.unit_picker);
        numbers.setValue(235);
        picker.findViewById(R.id.unit_dialog_set).performClick();
        await(() -> trainer.mode == SmartTrainer.ERG ? true : null);
        assertEquals(235, trainer.targetWatts);
    }

    static final java.util.UUID RSC = Sensor.uuid16(0x1814), RSC_MEASUREMENT = Sensor.uuid16(0x2A53),
            CSC = Sensor.uuid16(0x1816), CSC_MEASUREMENT = Sensor.uuid16(0x2A5B);
    HeartRateMonitor hrm;

    /**
     * A heart-rate monitor that also passes on a foot pod (RSC) and a speed/cadence sensor (CSC),
     * which the workout reads at the monitor's address; the device list's heart-rate link as
     * DeviceController.connect makes it (its own frame link, with blank UUIDs, is not needed here).
     */
    void heartRateMonitor() {
        hrm = new HeartRateMonitor("00:11:22:33:44:02", "Heart", -70);
        hrm.service(RSC, Sensor.characteristic(RSC_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]));
        hrm.service(CSC, Sensor.characteristic(CSC_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]));
        hrm.powerOn(app);
        DeviceManager manager = DeviceManager.getInstance();
        manager.getScanner().serialConnection = new HeartRateDevice(manager.getBluetoothManager(), hrm.address, null);
    }

    /** A crank power meter on the power session's cycling power link, as DeviceSession.connect makes it. */
    PowerMeter powerMeter(String address, boolean drive, app.device.calibration.DeviceSession session) {
        PowerMeter meter = new PowerMeter(address, drive ? "Crank R" : "Crank L", -60, drive);
        meter.powerOn(app);
        session.secondaryConnection = new CyclingPowerService(DeviceManager.getInstance().getBluetoothManager(), address, null);
        return meter;
    }

    /** Opens the workout screen with the sensors given and starts the workout. */
    void startWorkout() {
        activity.findViewById(R.id.nav_workout).performClick();
        run(500);
        activity.findViewById(R.id.workout_start_button).performClick();
        Start.hostStartedServices(app);
        run(500);
    }

    String screen(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A CSC measurement: wheel revolutions and time, crank revolutions and time (1/1024 s). */
    void csc(int wheelRevs, int wheelTime, int crankRevs, int crankTime) {
        hrm.notify(CSC_MEASUREMENT, ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x03)
                .putInt(wheelRevs).putShort((short) wheelTime).putShort((short) crankRevs).putShort((short) crankTime).array());
        run(100);
    }

    /** Lets the workout clock's timer thread tick, then the main looper run the tick. */
    void tick() throws InterruptedException {
        Thread.sleep(1100);
        run(0);
    }

    @Test
    public void liveValuesFromTheSensorsShowOnTheWorkoutScreen() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        heartRateMonitor();
        PowerMeter meter = powerMeter("00:11:22:33:44:01", false, DeviceManager.getInstance().getFlightConnection());
        startWorkout();

        hrm.heartRate(142);
        run(100);
        assertEquals("142", screen(R.id.workout_heart_rate_text));

        // each second 5 turns of the 2070 mm wheel (10.35 m/s, 37 km/h) and one crank turn (60 rpm, sent as
        // two turns every two seconds of crank time); the screen shows the mean of the last three seconds.
        // Both counters roll over on the way, the wheel's 32 bits and the crank's 16.
        for (int s = 1; s <= 5; s++) {
            csc(-13 + 5 * s, 1024 * s, 65527 + 2 * s, 2048 * s);
            run(800);
            tick();
        }
        assertEquals("60", screen(R.id.workout_cadence_text));
        assertEquals("37", screen(R.id.workout_speed_text));

        // the first measurements set the meter's crank baseline
        for (int i = 0; i < 3; i++) {
            meter.power(250, 90);
            run(100);
        }
        assertEquals("250", screen(R.id.workout_power_text));
    }

    @Test
    public void twoPowerMetersAddTheirSidesOneAloneCountsForBothAndStalePowerIsBlanked() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PowerMeter left = powerMeter("00:11:22:33:44:01", false, DeviceManager.getInstance().getFlightConnection());
        PowerMeter right = powerMeter("00:11:22:33:44:05", true, DeviceManager.getInstance().getOtherConnection());
        // both meters say they are one side of a two-sided system (feature bits 20-21 = 2)
        left.setValue(PowerMeter.FEATURE, new byte[]{0x08, 0x12, 0x20, 0});
        right.setValue(PowerMeter.FEATURE, new byte[]{0x08, 0x12, 0x20, 0});
        startWorkout();

        for (int i = 0; i < 3; i++) {
            left.power(100, 90);
            right.power(120, 90);
            run(100);
        }
        assertEquals("220", screen(R.id.workout_power_text));

        // the left side silent for over 4 s (the freshness rule reads the wall clock): the right side counts for both
        Thread.sleep(4100);
        right.power(120, 90);
        run(100);
        assertEquals("240", screen(R.id.workout_power_text));

        // cranks stopped: the zero power is not shown, and the refresh loop blanks the value 2.5 s old
        right.power(120, 0);
        right.power(120, 0);
        run(100);
        assertEquals("240", screen(R.id.workout_power_text));
        Thread.sleep(2600);
        run(2500);
        assertEquals(activity.getString(R.string.blank), screen(R.id.workout_power_text));
    }

    @Test
    public void theTrainerAloneGivesPowerAndCadenceAndTheSpeedShowsIndoorMode() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        connectTrainer();
        startWorkout();
        trainer.ride(30.0, 85, 200);
        run(200);
        assertEquals("200", screen(R.id.workout_power_text));
        assertEquals("85", screen(R.id.workout_cadence_text));
        assertEquals(activity.getString(R.string.workout_indoor_trainer_mode), screen(R.id.workout_speed_text));
    }

    @Test
    public void aFootPodGivesRunningCadenceAndSpeed() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        heartRateMonitor();
        startWorkout();
        // 3 m/s (768/256), 170 steps a minute, each second
        for (int s = 0; s < 4; s++) {
            hrm.notify(RSC_MEASUREMENT, new byte[]{0x04, 0x00, 0x03, (byte) 170});
            run(800);
            tick();
        }
        assertEquals("170", screen(R.id.workout_cadence_text));
        assertEquals("11", screen(R.id.workout_speed_text));
    }

    @Test
    public void heartRateGivesCaloriesOnlyWhileTheWorkoutRuns() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        heartRateMonitor();
        activity.findViewById(R.id.nav_workout).performClick();
        run(500);
        hrm.heartRate(150);
        Thread.sleep(1000);
        hrm.heartRate(150);
        run(100);
        long since = System.currentTimeMillis();
        assertEquals("150", screen(R.id.workout_heart_rate_text));
        assertEquals("0", screen(R.id.workout_calories_text));

        // the time since the last reading before the start counts once the workout runs
        startWorkout();
        hrm.heartRate(150);
        run(100);
        Thread.sleep(1000);
        hrm.heartRate(150);
        run(100);
        // male, 40 years, 70 kg at 150 bpm: (-55.0969 + 0.6309 x 150 + 0.1988 x 70 + 0.2017 x 40) / 4.184 kcal a minute
        double perMs = (-55.0969 + 0.6309 * 150 + 0.1988 * 70 + 0.2017 * 40) / 4.184 / 60000;
        double kcal = Double.parseDouble(screen(R.id.workout_calories_text));
        assertTrue(kcal >= perMs * 1000 - 0.01 && kcal <= perMs * (System.currentTimeMillis() - since) + 0.01);
    }

    /** Sends a form to the stand-in server as the user's other device would; the reply. */
    static String send(StandInServer server, String method, String path, String token, String form) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setRequestMethod(method);
        if (token != null) http.setRequestProperty("Authorization", "Token " + token);
        http.setDoOutput(true);
        http.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A new account on the server, its key kept as the signed-in token, the profile left out of the prefs. */
    String signedInAs(StandInServer server, String email) throws Exception {
        String key = send(server, "POST", "/rest-auth/newaccount/", null, "email=" + email
                + "&password1=Gravel-road-42&password2=Gravel-road-42").replaceAll(".*\"key\":\"([0-9a-f]+)\".*", "$1");
        app.getSharedPreferences("SportsUserPreference", 0).edit().putString("UserToken", key).commit();
        PacketCodec.getEditor(app).remove("AGE").remove("WEIGHT").remove("GENDER").commit();
        return key;
    }

    /** Opens the workout screen while the web request it makes gets its answer. */
    void openWorkoutAndWait() throws InterruptedException {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.nav_workout).performClick();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            run(100);
        }
    }

    @Test
    public void aMissingProfileIsLoadedBeforeTheWorkoutOrTheIncompleteAlertShows() throws Exception {
        StandInServer server = Start.pointClientsAt(StandInServer.start());
        try {
            String key = signedInAs(server, "rider@mail.example");
            send(server, "PUT", "/rest-auth/user/", key, "first_name=Max&last_name=Roe&birth_date=1990-04-02T00:00:00Z&gender=M&weight=176");
            openWorkoutAndWait();
            SharedPreferences prefs = PacketCodec.getPreferences(app);
            assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1990), prefs.getString("AGE", null));
            assertEquals("M", prefs.getString("GENDER", null));
            // 176 lb in kg
            assertEquals(79.83, Double.parseDouble(prefs.getString("WEIGHT", null)), 0.01);
            assertEquals(79.83, WorkoutRetainModel.getInstance().calculator.userWeight, 0.01);
            assertTrue(WorkoutRetainModel.getInstance().calculator.isMale);
            assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);

            // an account whose profile was never filled in: nothing to load, the alert asks for it
            signedInAs(server, "new@mail.example");
            openWorkoutAndWait();
            assertEquals(null, PacketCodec.getPreferences(app).getString("GENDER", null));
            assertEquals(activity.getString(R.string.workout_user_profile_data_incomplete_title),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            Start.stopServer(server);
        }
    }
}
