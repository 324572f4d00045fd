package jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BiFunction;

import app.ble.profile.MonitorClient;
import app.ble.profile.PacketHandler;
import app.device.calibration.DeviceSession;
import app.devices.DeviceManager;
import app.power.settings.ui.CalibrateClickListener;
import app.power.settings.ui.ConnectClickListener;
import app.power.settings.ui.GaugeValueListener;
import app.power.settings.ui.PowerSettingsFragment;
import app.power.settings.ui.PowerSettingsViewImpl;
import app.power.settings.ui.DiagnosticStartListener;
import app.power.settings.ui.PowerSettingsPresenter;
import app.power.settings.ui.ResetClickListener;
import app.power.settings.ui.UnpairClickListener;
import standin.sensors.FrameDevice;
import standin.sensors.PowerMeter;

/**
 * The power meter's settings screen, with a stand-in meter behind the monitor service. The app
 * builds no bottom sheet, diagnostic prompt or gauge dialog for it (the view has no code that shows
 * them): the tests run those buttons' listeners as the buttons would.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerSettingsTest {
    static final String MAC = "00:11:22:33:44:01";
    Application app;
    FragmentActivity activity;
    PowerSettingsFragment screen;
    PowerMeter meter;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        SettingsJobs2Test.hostFreshMonitor(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DeviceManager.PowerDeviceInfo.deviceMac = MAC;
        DeviceManager.PowerDeviceInfo.deviceName = "Crank R";
        DeviceManager.PowerDeviceInfo.version = "1.9.0";
        screen = new PowerSettingsFragment();
        screen.deviceIdPendingRegistration = MAC;
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screen, "power")
                .addToBackStack(null).commit();
        run(100);
    }

    @After
    public void forget() {
        DeviceManager.PowerDeviceInfo.deviceMac = null;
        DeviceManager.PowerDeviceInfo.deviceName = null;
        DeviceManager.PowerDeviceInfo.version = null;
    }

    static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String text(int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    void rename(String name) {
        screen.getView().findViewById(R.id.power_name_change_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.setname_edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(500);
    }

    /**
     * The meter's stored name and version are shown; a name over 20 bytes is refused with the
     * length error.
     */
    @Test
    public void showsTheStoredMeterAndRefusesALongName() {
        assertEquals("Crank R", text(R.id.power_name_label));
        assertEquals("1.9.0", text(R.id.power_firmware_version_label));
        assertEquals(View.GONE, screen.getView().findViewById(R.id.power_feature_update_button).getVisibility());

        rename("A name far too long for it");
        assertEquals(activity.getString(R.string.scan_setname_lenerror_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("Crank R", DeviceManager.PowerDeviceInfo.deviceName);
    }

    @Test
    public void gaugeFactorIsClampedToItsRange() {
        PowerSettingsViewImpl view = (PowerSettingsViewImpl) screen.view;
        EditText input = new EditText(activity);
        input.setText("2");
        new GaugeValueListener(view, input).onClick(null, 0);
        assertEquals("1.50", input.getText().toString());
        input.setText("0.3");
        new GaugeValueListener(view, input).onClick(null, 0);
        assertEquals("0.50", input.getText().toString());
    }

    /** A bottom-sheet action of the screen, as its sheet's button runs it. */
    void sheet(BiFunction<PowerSettingsViewImpl, BottomSheetDialog, View.OnClickListener> action) {
        action.apply((PowerSettingsViewImpl) screen.view, new BottomSheetDialog(activity)).onClick(null);
        run(100);
    }

    /**
     * The stand-in meter switched on and connected with the sheet's Connect. The session's frame
     * link gets the meter's own-service UUIDs (blank in the app) here, before Connect: the session
     * builds that link only when it has none.
     */
    DeviceSession connect() {
        meter = new PowerMeter(MAC, "Crank R", -60, true);
        meter.deviceInfo("Maker", "PM-1", "1234", "1.9.0");
        meter.powerOn(app);
        MonitorClient client = DeviceManager.getInstance().getBluetoothManager();
        SettingsJobs2Test.await(() -> client.connected ? true : null);
        DeviceSession session = DeviceManager.getInstance().getFlightConnection();
        PacketHandler frames = new PacketHandler(client, MAC);
        frames.primaryKey = FrameDevice.OWN_SERVICE.toString();
        frames.secondaryKey = FrameDevice.OWN_FRAMES.toString();
        frames.initUuids();
        frames.serviceCharacteristics.remove("");
        frames.addListener(session.deviceInfo);
        session.bleConnection = frames;
        sheet(ConnectClickListener::new);
        SettingsJobs2Test.await(() -> session.deviceInfo.batteryLevel == 100 ? true : null);
        return session;
    }

    @Test
    public void connectLinksTheMeterWhichThenTakesANewName() {
        DeviceSession session = connect();
        assertTrue(session.connected);
        assertEquals("CONNECTED", DeviceManager.PowerDeviceInfo.state);
        assertEquals("PM-1", session.deviceInfo.modelInfo);

        rename("Crank L");
        SettingsJobs2Test.await(() -> "Crank L".equals(meter.name) ? true : null);
        assertEquals("Crank L", text(R.id.power_name_label));
    }

    @Test
    public void resetCalibrateAndGaugeFactorReachTheMeter() {
        DeviceSession session = connect();
        sheet(ResetClickListener::new);
        SettingsJobs2Test.await(() -> meter.resets == 1 ? true : null);

        meter.zeroOffset(1711);
        sheet(CalibrateClickListener::new);
        SettingsJobs2Test.await(() -> session.deviceInfo.bcpStatus == 1 ? true : null);

        EditText input = new EditText(activity);
        input.setText("1.25");
        new GaugeValueListener((PowerSettingsViewImpl) screen.view, input).onClick(null, 0);
        SettingsJobs2Test.await(() -> meter.gauge == 1250 ? true : null);
    }

    @Test
    public void unpairClearsTheMetersRecordForgetsItAndClosesTheScreen() {
        DeviceSession session = connect();
        meter.files.put(DeviceSession.RECORD_ID, new byte[]{0x39, 0x30, 0, (byte) 0x80});
        sheet(UnpairClickListener::new);
        SettingsJobs2Test.await(() -> meter.files.get(DeviceSession.RECORD_ID)[3] == 0 ? true : null);
        assertArrayEquals(new byte[4], meter.files.get(DeviceSession.RECORD_ID));
        assertNull(DeviceManager.PowerDeviceInfo.deviceMac);
        assertNull(session.bleConnection);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("power"));
    }

    @Test
    public void unpairOfAMeterNotConnectedForgetsItAtOnce() {
        sheet(UnpairClickListener::new);
        assertNull(DeviceManager.PowerDeviceInfo.deviceMac);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("power"));
    }

    /** The meter's answers stop reaching the app: the write is sent three times, 2.5 s apart, then given up. */
    @Test
    public void unpairGivesUpOnAMeterThatDoesNotAnswer() {
        connect();
        meter.subscribed.clear();
        sheet(UnpairClickListener::new);
        assertEquals(MAC, DeviceManager.PowerDeviceInfo.deviceMac);
        run(8000);
        assertNull(DeviceManager.PowerDeviceInfo.deviceMac);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("power"));
    }

    /** The diagnostic log started from its prompt, once the meter's temperature is in it. */
    AlertDialog startDiagnostic() {
        connect();
        new DiagnosticStartListener((PowerSettingsViewImpl) screen.view).onClick(new Dialog(activity), 0);
        AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
        SettingsJobs2Test.await(() -> meter.accelerometer && message(log).contains("Temp: 24.50, 25.00") ? true : null);
        return log;
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void diagnosticLogShowsTheMetersLiveValuesUntilDone() {
        AlertDialog log = startDiagnostic();
        meter.accel(12, -40, 1003);
        run(100);
        assertTrue(message(log).contains("Accel: 12, -40, 1003"));

        log.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SettingsJobs2Test.await(() -> meter.accelerometer ? null : true);
        meter.accel(1, 2, 3);
        run(100);
        assertTrue(message(log).contains("Accel: 12, -40, 1003"));
    }

    @Test
    public void emailHandsTheLogToAnEmailApp() {
        AlertDialog log = startDiagnostic();
        log.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PowerSettingsPresenter.REQUEST_CODE, sent.requestCode & 0xFFFF);
        Intent email = sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Temp: 24.50, 25.00"));
        SettingsJobs2Test.await(() -> meter.accelerometer ? null : true);
    }
}
