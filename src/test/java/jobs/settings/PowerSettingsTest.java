package jobs.settings;

import static jobs.sensors.StandInLinks.await;
import static jobs.sensors.StandInLinks.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import jobs.sensors.StandInLinks;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;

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

import app.ble.profile.MonitorClient;
import app.ble.profile.PacketHandler;
import app.device.calibration.DeviceSession;
import app.devices.DeviceManager;
import app.power.settings.ui.PowerSettingsFragment;
import app.power.settings.ui.PowerSettingsPresenter;
import standin.sensors.PowerMeter;
import standin.server.StandInServer;
import app.feature.purchase.PurchaseFragment;
import app.store.DeviceProvisioner;
import app.store.memory.FullReply;
import com.galmetix.app.gearconfig.start.Start;
import app.find.ui.FindDeviceFragment;
import app.find.ui.FindPresenter;

/**
 * The power meter's settings screen, with a stand-in meter behind the monitor service; its device
 * actions are tapped on the settings button's sheet.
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
        StandInLinks.hostMonitor(app);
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
        DeviceManager.PowerDeviceInfo.serialNumber = null;
        DeviceManager.PowerDeviceInfo.registeredServer = false;
        DeviceManager.PowerDeviceInfo.chipEnabled = false;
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

    /** Taps a button of the settings button's sheet. */
    void sheet(int button) {
        screen.getView().findViewById(R.id.power_settings_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        run(100);
    }

    /** Taps the latest dialog's positive button. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
    }

    /** The sheet's gauge factor dialog, its value typed in and confirmed; returns the field. */
    EditText gauge(String value) {
        sheet(R.id.power_sheet_gauge);
        EditText input = (EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        input.setText(value);
        confirm();
        return input;
    }

    /** The settings button's sheet offers each action under its label; Close leaves the screen. */
    @Test
    public void settingsSheetOffersItsActionsAndCloseLeavesTheScreen() {
        screen.getView().findViewById(R.id.power_settings_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        int[][] offered = {{R.id.power_sheet_connect, R.string.power_settings_connect}, {R.id.power_sheet_calibrate, R.string.power_settings_calibrate},
                {R.id.power_sheet_gauge, R.string.power_settings_scale_factor}, {R.id.power_sheet_diagnostic, R.string.power_settings_diagnostic_data},
                {R.id.power_sheet_retry, R.string.power_settings_retry}, {R.id.power_sheet_reset, R.string.power_settings_factory_reset},
                {R.id.power_sheet_unpair, R.string.power_settings_unregister}, {R.id.power_sheet_close, R.string.power_settings_close}};
        for (int[] button : offered) {
            assertEquals(activity.getString(button[1]), ((TextView) sheet.findViewById(button[0])).getText().toString());
        }
        sheet.findViewById(R.id.power_sheet_close).performClick();
        run(100);
        assertFalse(sheet.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("power"));
    }

    @Test
    public void gaugeFactorIsClampedToItsRange() {
        assertEquals("1.50", gauge("2").getText().toString());
        assertEquals("0.50", gauge("0.3").getText().toString());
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
        await(() -> client.connected ? true : null);
        DeviceSession session = DeviceManager.getInstance().getFlightConnection();
        PacketHandler frames = StandInLinks.ownService(new PacketHandler(client, MAC));
        frames.addListener(session.deviceInfo);
        session.bleConnection = frames;
        sheet(R.id.power_sheet_connect);
        await(() -> session.deviceInfo.batteryLevel == 100 ? true : null);
        return session;
    }

    @Test
    public void connectLinksTheMeterWhichThenTakesANewName() {
        DeviceSession session = connect();
        assertTrue(session.connected);
        assertEquals("CONNECTED", DeviceManager.PowerDeviceInfo.state);
        assertEquals("PM-1", session.deviceInfo.modelInfo);

        rename("Crank L");
        await(() -> "Crank L".equals(meter.name) ? true : null);
        assertEquals("Crank L", text(R.id.power_name_label));
    }

    @Test
    public void resetCalibrateAndGaugeFactorReachTheMeter() {
        DeviceSession session = connect();
        sheet(R.id.power_sheet_reset);
        await(() -> meter.resets == 1 ? true : null);

        meter.zeroOffset(1711);
        sheet(R.id.power_sheet_calibrate);
        await(() -> session.deviceInfo.bcpStatus == 1 ? true : null);

        gauge("1.25");
        await(() -> meter.gauge == 1250 ? true : null);
    }

    @Test
    public void unpairClearsTheMetersRecordForgetsItAndClosesTheScreen() {
        DeviceSession session = connect();
        meter.files.put(DeviceSession.RECORD_ID, new byte[]{0x39, 0x30, 0, (byte) 0x80});
        sheet(R.id.power_sheet_unpair);
        await(() -> meter.files.get(DeviceSession.RECORD_ID)[3] == 0 ? true : null);
        assertArrayEquals(new byte[4], meter.files.get(DeviceSession.RECORD_ID));
        assertNull(DeviceManager.PowerDeviceInfo.deviceMac);
        assertNull(session.bleConnection);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("power"));
    }

    @Test
    public void unpairOfAMeterNotConnectedForgetsItAtOnce() {
        sheet(R.id.power_sheet_unpair);
        assertNull(DeviceManager.PowerDeviceInfo.deviceMac);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("power"));
    }

    /** The meter's answers stop reaching the app: the write is sent three times, 2.5 s apart, then given up. */
    @Test
    public void unpairGivesUpOnAMeterThatDoesNotAnswer() {
        connect();
        meter.subscribed.clear();
        sheet(R.id.power_sheet_unpair);
        assertEquals(MAC, DeviceManager.PowerDeviceInfo.deviceMac);
        run(8000);
        assertNull(DeviceManager.PowerDeviceInfo.deviceMac);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("power"));
    }

    /** The diagnostic log started from its prompt, once the meter's temperature is in it. */
    AlertDialog startDiagnostic() {
        connect();
        sheet(R.id.power_sheet_diagnostic);
        confirm();
        AlertDialog log = (AlertDialog) ShadowDialog.getLatestDialog();
        await(() -> meter.accelerometer && message(log).contains("Temp: 24.50, 25.00") ? true : null);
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
        await(() -> meter.accelerometer ? null : true);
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
        await(() -> meter.accelerometer ? null : true);
    }

    /** The meter's reply to the product-id command (its key is blank in the app), handed to the check's driver. */
    static void handProductId(DeviceProvisioner checker, long productId) {
        FullReply product = new FullReply();
        product.keys.add("prodId");
        product.productId = productId;
        checker.driver.dispatch(product);
    }

    /**
     * Retry feature update on the connected meter: the meter is asked for its product id (its
     * reply comes under a blank key in the app, so it is handed on here; without it the check times
     * out), the portal's features are listed, and the Features button opens the store for those not
     * bought yet.
     */
    @Test
    public void featureCheckListsThePortalsFeaturesAndItsButtonOpensTheStore() throws Exception {
        StandInServer server = Start.pointClientsAt(StandInServer.start());
        try {
            connect();
            DeviceManager.PowerDeviceInfo.serialNumber = "SN0042";
            // the product-id command goes to the app's blank service UUID, on which the monitor service
            // fails: with no reply the check ends after 25 s
            assertThrows(IllegalArgumentException.class, () -> {
                sheet(R.id.power_sheet_retry);
                await(() -> null);
            });
            run(25000);
            assertEquals(activity.getString(R.string.feature_update_timeout), ShadowToast.getTextOfLatestToast());

            // the command is still taken to be on its way, so the next check waits for the reply alone
            sheet(R.id.power_sheet_retry);
            DeviceProvisioner checker = ((PowerSettingsPresenter) screen.listener).featureUpdater.featureChecker;
            handProductId(checker, 12);
            ListView features = screen.getView().findViewById(R.id.power_settings_feature_list_view);
            await(() -> features.getAdapter().getCount() == 4 ? true : null);
            assertEquals(activity.getString(R.string.feature_update_successful), ShadowToast.getTextOfLatestToast());

            assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.power_feature_button).getVisibility());
            screen.getView().findViewById(R.id.power_feature_button).performClick();
            run(100);
            PurchaseFragment store = (PurchaseFragment) activity.getSupportFragmentManager().findFragmentByTag("FTFEATURES");
            assertEquals("SN0042", store.serialNumber);
            assertEquals("12", store.productId);
            ListView items = store.getView().findViewById(R.id.store_catagory_list);
            await(() -> items.getAdapter().getCount() == 4 ? true : null);
        } finally {
            Start.stopServer(server);
        }
    }

    /**
     * A meter that lists its own features (featureCheckSupported, as the meter would say) is asked
     * for them; the find feature in its reply turns its find chip on, and the Find screen lists the
     * registered meter.
     */
    @Test
    public void theFindFeatureAMeterListsPutsItOnTheFindScreen() throws Exception {
        StandInServer server = Start.pointClientsAt(StandInServer.start());
        try {
            DeviceSession session = connect();
            // the type and serial as its version and serial replies give them (blank keys in the app),
            // and the registration as it is stored
            session.deviceInfo.deviceType = "7";
            DeviceManager.PowerDeviceInfo.serialNumber = "SN0042";
            DeviceManager.PowerDeviceInfo.registeredServer = true;
            // the product-id command fails in the monitor service (blank UUIDs), and the feature command waits
            // behind it: the meter's replies are handed on
            assertThrows(IllegalArgumentException.class, () -> {
                sheet(R.id.power_sheet_retry);
                await(() -> null);
            });
            DeviceProvisioner checker = ((PowerSettingsPresenter) screen.listener).featureUpdater.featureChecker;
            checker.featureCheckSupported = true;
            handProductId(checker, 12);
            await(() -> checker.queuedFeatures.isEmpty() ? null : true);
            FullReply listed = new FullReply();
            listed.keys.add("");
            listed.opcode2Data = new byte[] {23};
            checker.driver.dispatch(listed);
            await(() -> DeviceManager.PowerDeviceInfo.chipEnabled ? true : null);

            FindDeviceFragment find = new FindDeviceFragment();
            activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, find).commit();
            run(100);
            assertEquals(MAC, ((FindPresenter) find.controller).devices.get(0).get("device_mac"));
        } finally {
            Start.stopServer(server);
        }
    }
}
