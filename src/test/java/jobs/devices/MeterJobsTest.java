package jobs.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import ant.pair.AntPairFragment;
import ant.pair.AntSettingsFragment;
import app.ble.profile.DeviceSession2;
import app.ble.profile.MonitorClient;
import app.ble.profile.PacketHandler;
import app.device.DeviceController;
import app.device.calibration.DeviceSession;
import app.device.ui.DeviceListFragment;
import app.device.ui.DevicePairingPresenter;
import app.devices.DeviceManager;
import app.scan.IdleTimer;
import app.store.memory.DataSnapshot;
import app.util.PacketCodec;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;

import jobs.sensors.StandInLinks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.sensors.HeartRateMonitor;
import standin.sensors.PowerMeter;
import standin.sensors.SensorBridge;
import standin.sensors.SmartTrainer;

/** Power meters and the heart-rate monitor connected through FitnessDeviceMonitorService from the devices tab. */
@RunWith(RobolectricTestRunner.class)
public class MeterJobsTest extends SignedInDevices {
    static final String HEART = "00:11:22:33:44:02", RIGHT = "00:11:22:33:44:01", LEFT = "00:11:22:33:44:06",
            TRAINER = "00:11:22:33:44:03";
    Application app;

    @Before
    public void application() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The sessions the reconnect run connects are made by DeviceManager; their frame links get the
     * stand-ins' own-service UUIDs here, before the run registers them.
     */
    void startWithOwnService() {
        MonitorClient client = MonitorClient.getInstance(app);
        DeviceManager manager = DeviceManager.getInstance();
        manager.initDevices();
        DeviceController heart = manager.getScanner();
        heart.bleConnection = StandInLinks.ownService(new DeviceSession2(client, HEART, null));
        heart.bleConnection.addListener(heart.deviceInfo);
        for (DeviceSession meter : new DeviceSession[]{manager.getFlightConnection(), manager.getOtherConnection()}) {
            meter.bleConnection = StandInLinks.ownService(new PacketHandler(client, meter == manager.flightConnection ? RIGHT : LEFT));
            meter.bleConnection.addListener(meter.deviceInfo);
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
    }

    /** Each row's texts (DevicesJobsTest.texts), a line each. */
    String rows() {
        StringBuilder text = new StringBuilder();
        int count = ((ListView) activity.findViewById(R.id.device_list)).getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            DevicesJobsTest.texts(rowView(i), text);
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * The serial the meter's version/serial reply would give: BaseDirectoryTransfer stores that reply
     * under a blank key, so no serial reaches the session; it is handed to the session's info here.
     */
    static void serial(DeviceSession meter, int antId) {
        DataSnapshot reply = new DataSnapshot();
        HashMap<String, byte[]> values = new HashMap<>();
        values.put("s422", new byte[]{(byte) antId, (byte) (antId >> 8), 0, 0, 0, 0, 0, 0x10});
        reply.load(values);
        meter.deviceInfo.onDataChanged(reply);
        idle(0);
    }

    View rowView(int position) {
        ListView list = activity.findViewById(R.id.device_list);
        return list.getAdapter().getView(position, null, list);
    }

    AlertDialog tap(View row, int id) {
        row.findViewById(id).performClick();
        idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    PowerMeter storedMeter(String address, String name, boolean drive) {
        PacketCodec.getEditor(app).putString(drive ? "PWRDEVNAME" : "PWROTHERDEVNAME", name)
                .putString(drive ? "PWRDEVMAC" : "PWROTHERDEVMAC", address).commit();
        PowerMeter meter = new PowerMeter(address, name, -60, drive);
        meter.powerOn(app);
        return meter;
    }

    @Test
    public void storedMonitorAndMeterAreConnectedByTheReconnectRunAndShowStateAndBattery() {
        PacketCodec.getEditor(app).putString("DEVNAME", "Heart").putString("DEVMAC", HEART).putString("DEVBATTERY", "64").commit();
        new HeartRateMonitor(HEART, "Heart", -60).powerOn(app);
        storedMeter(RIGHT, "Crank R", true).battery(77);
        startWithOwnService();
        assertEquals("Heart | Heartrate Monitor | ANT ID: -- | DISCONNECTED | Settings | Remove | \n"
                + "Crank R | Cycling Powermeter | ANT ID: -- | DISCONNECTED | Settings | Remove | \n", rows());

        idle(4000);
        DeviceSession meter = DeviceManager.getInstance().getFlightConnection();
        assertTrue(meter.connected);
        assertEquals("CONNECTED", DeviceManager.PowerDeviceInfo.state);
        assertEquals(77, meter.deviceInfo.batteryLevel);
        // The meter's row counts as connected once its serial is known.
        serial(meter, 4321);
        assertEquals("Heart | Heartrate Monitor | ANT ID: -- | CONNECTED | Settings | 64% battery | Remove | \n"
                + "Crank R | Cycling Powermeter | ANT ID: 4321 | CONNECTED | Settings | 77% battery | Zero offset | Remove | \n", rows());
    }

    /** A single meter: calibrate, confirm; the control point's answer gives the toast. */
    @Test
    public void zeroOffsetReachesTheMeterAndItsAnswerGivesSuccessOrUnstable() {
        PowerMeter meter = storedMeter(RIGHT, "Crank R", true);
        startWithOwnService();
        idle(4000);
        serial(DeviceManager.getInstance().getFlightConnection(), 4321);

        tap(rowView(0), R.id.device_calibrate_button).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals(app.getString(R.string.zerooffset_error_success), ShadowToast.getTextOfLatestToast());

        meter.zeroOffsetResult = 4;
        tap(rowView(0), R.id.device_calibrate_button).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals(app.getString(R.string.zerooffset_error_unstable), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A meter that doesn't answer: the progress stays until the 30 s timeout, which reports unstable.
     * The timer counts on the wall clock, which idling doesn't move: its start is moved back instead.
     */
    @Test
    public void zeroOffsetWithoutAnAnswerEndsAfterThirtySeconds() {
        storedMeter(RIGHT, "Crank R", true).zeroOffsetResult = 0;
        startWithOwnService();
        idle(4000);
        serial(DeviceManager.getInstance().getFlightConnection(), 4321);
        ShadowToast.reset();
        tap(rowView(0), R.id.device_calibrate_button).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        IdleTimer timeout = ((DevicePairingPresenter) DeviceManager.getInstance().listener).connectTimeout;
        timeout.lastActivityTime -= 20000;
        idle(5000);
        assertNull(ShadowToast.getTextOfLatestToast());
        timeout.lastActivityTime -= 6000;
        idle(5000);
        assertEquals(app.getString(R.string.zerooffset_error_unstable), ShadowToast.getTextOfLatestToast());
    }

    static byte[] record(long value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array();
    }

    /** Both meters stored as a pair (each with its partner's ANT id), switched on. */
    PowerMeter[] storedPair() {
        PacketCodec.getEditor(app).putString("PWRDEVPRANTID", "1234").putString("PWRDEVOTHERPRANTID", "4321").commit();
        return new PowerMeter[]{storedMeter(RIGHT, "Crank R", true), storedMeter(LEFT, "Crank L", false)};
    }

    /** The pair connected, each meter with its serial (ANT id). */
    void twoMetersConnected() {
        startWithOwnService();
        idle(4000);
        serial(DeviceManager.getInstance().getFlightConnection(), 4321);
        serial(DeviceManager.getInstance().getOtherConnection(), 1234);
        idle(1000);
    }

    /**
     * Each meter's pairing record is read; each gets its partner's ANT id written back, with the flag
     * bit when its record had it (or had no partner yet); the second meter then takes the first one's
     * flag bit.
     */
    @Test
    public void twoMetersGetEachOthersAntIdAndTheFirstOnesFlagBit() {
        PowerMeter[] meters = storedPair();
        meters[0].addFile(DeviceSession.RECORD_ID, 0, 0, record(DeviceSession.FLAG_BIT | 1234));
        meters[1].addFile(DeviceSession.RECORD_ID, 0, 0, record(4321));
        twoMetersConnected();
        assertEquals("Crank R + Crank L | Cycling Powermeter | ANT ID: 4321 + 1234 | CONNECTED | Settings | 100% battery | 100% battery | Zero offset | Remove | Left | Right | \n", rows());
        assertArrayEquals(record(DeviceSession.FLAG_BIT | 1234), meters[0].files.get(DeviceSession.RECORD_ID));
        assertArrayEquals(record(DeviceSession.FLAG_BIT | 4321), meters[1].files.get(DeviceSession.RECORD_ID));
    }

    /** The list reuses a connected trainer's row for the pair: the right slot is the right meter's battery again, with no diagnostics behind it. */
    @Test
    public void aRowReusedFromTheTrainerShowsThePairsRightBatteryOnly() {
        PacketCodec.getEditor(app).putString("FLIGHTDEVNAME", "Trainer").putString("FLIGHTDEVMAC", TRAINER).commit();
        new SmartTrainer(TRAINER, "Trainer", -60).powerOn(app);
        storedPair();
        twoMetersConnected();
        ListView list = activity.findViewById(R.id.device_list);
        View reused = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        ImageButton right = reused.findViewById(R.id.device_battery_button_right);
        assertEquals(R.drawable.device_battery_icon, shadowOf(right.getDrawable()).getCreatedFromResId());
        tap(reused, R.id.device_battery_button_right);
        assertTrue(((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DeviceListFragment);
    }

    /** A pair whose records couldn't be read (the meters hold none): zero offset isn't started, the error shows. */
    @Test
    public void zeroOffsetOnAPairWithoutItsRecordsShowsTheCalibrationError() {
        storedPair();
        twoMetersConnected();
        tap(rowView(0), R.id.device_calibrate_button).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertEquals(app.getString(R.string.device_calibration_error), ShadowToast.getTextOfLatestToast());
    }

    /** Unpair (offered when both meters know their serial) writes factory flags 0 to both, then forgets them. */
    @Test
    public void unpairingWritesFactoryFlagsToBothMetersAndClearsThem() {
        PowerMeter[] meters = storedPair();
        twoMetersConnected();
        AlertDialog dialog = tap(rowView(0), R.id.device_remove_button);
        assertEquals("Remove Crank R & Crank L", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(1000);
        assertArrayEquals(record(0), meters[0].files.get(DeviceSession.RECORD_ID));
        assertArrayEquals(record(0), meters[1].files.get(DeviceSession.RECORD_ID));
        assertEquals("Crank R", DeviceManager.PowerDeviceInfo.deviceName);

        idle(6000);
        assertNull(DeviceManager.PowerDeviceInfo.deviceMac);
        assertNull(DeviceManager.OtherPowerDeviceInfo.deviceMac);
        assertNull(PacketCodec.getPreferences(app).getString("PWROTHERDEVMAC", null));
        assertEquals(0, ((ListView) activity.findViewById(R.id.device_list)).getAdapter().getCount());
    }

    /**
     * The heart-rate monitor stored is the sensor bridge, with a power sensor paired before: its row
     * opens the monitor's settings, their passthrough button the ANT+ pairing screen, which searches.
     */
    SensorBridge openPairingScreenAndSearch() {
        PacketCodec.getEditor(app).putString("DEVNAME", "Bridge").putString("DEVMAC", HEART)
                .putString("PAIRCP", "Bike Power4321").commit();
        SensorBridge bridge = new SensorBridge(HEART, "Bridge", -60);
        bridge.addSensor(0x0B, 4321);
        bridge.addSensor(0x79, 555);
        bridge.powerOn(app);
        startWithOwnService();
        idle(4000);
        rowView(0).findViewById(R.id.device_info_list_item).performClick();
        idle(0);
        activity.findViewById(R.id.viva_passthrough_settings_button).performClick();
        idle(0);
        activity.findViewById(R.id.ant_scanbutton).performClick();
        idle(6000);
        return bridge;
    }

    static List<String> items(int spinnerId, Activity activity) {
        Spinner spinner = activity.findViewById(spinnerId);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) items.add((String) spinner.getAdapter().getItem(i));
        return items;
    }

    /**
     * The search ends with its toast; save pairs the power sensor chosen, the bridge keeps it in
     * its settings file, and the result shows. (The search finds the sensors in range, but the
     * names it lists them under are formatted with a blank pattern, so no list takes them.)
     */
    @Test
    public void bridgeSearchEndsAndSavePairsTheChosenSensor() {
        openPairingScreenAndSearch();
        assertEquals(app.getString(R.string.ant_search_stop_msg), ShadowToast.getTextOfLatestToast());
        String none = app.getString(R.string.ant_scan_none_item);
        assertEquals(Arrays.asList(none, "Bike Power4321"), items(R.id.ant_spinner_cp, activity));
        assertEquals(Arrays.asList(none), items(R.id.ant_spinner_csc, activity));

        activity.findViewById(R.id.ant_donebutton).performClick();
        idle(2000);
        assertEquals(app.getString(R.string.ant_save_success_msg), ShadowToast.getTextOfLatestToast());
        DeviceSession2 session = DeviceManager.getInstance().getScanner().bleConnection;
        session.clearPairings();
        session.beginTransfer(SensorBridge.SETTINGS_FILE);
        idle(1000);
        // the power sensor's slot in the settings file
        assertEquals(4321, session.packetSet.summary.distance.value);
        assertEquals(0x0B, session.packetSet.summary.distance.type);
    }

    /**
     * A bridge whose answers stop: the session gives up on its frames and the save fails with the
     * error dialog; the 15 s stop takes the progress down in any case.
     */
    @Test
    public void saveWithoutAnAnswerFailsAndTheProgressEndsByFifteenSeconds() {
        SensorBridge bridge = openPairingScreenAndSearch();
        bridge.subscribed.clear();
        activity.findViewById(R.id.ant_donebutton).performClick();
        idle(0);
        ProgressDialog progress = ((AntPairFragment) ((AntSettingsFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("FTHRPASSSET")).ui).progressDialog;
        assertTrue(progress.isShowing());
        idle(15000);
        assertFalse(progress.isShowing());
        assertEquals(app.getString(R.string.ant_save_error_msg), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }
}
