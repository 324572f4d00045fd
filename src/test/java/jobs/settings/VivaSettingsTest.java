package jobs.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static jobs.sensors.StandInLinks.await;
import static jobs.sensors.StandInLinks.run;
import static org.robolectric.Shadows.shadowOf;

import jobs.sensors.StandInLinks;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.start.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import ant.pair.AntSettingsFragment;
import app.bike.sensor.FirmwareUpgradeFragment;
import app.ble.profile.DeviceSession2;
import app.ble.profile.MonitorClient;
import app.device.DeviceController;
import app.devices.DeviceManager;
import app.viva.settings.VivaSettingsFragment;
import standin.sensors.HeartRateMonitor;
import standin.server.StandInServer;

/** The heart-rate monitor's settings screen, with the stand-in monitor connected as the device list connects it. */
@RunWith(RobolectricTestRunner.class)
public class VivaSettingsTest {
    Application app;
    FragmentActivity activity;
    StandInServer server;
    HeartRateMonitor hrm;
    DeviceController scanner;
    VivaSettingsFragment screen;

    @Before
    public void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Start.pointClientsAt(StandInServer.start());
        DeviceManager.DeviceInfo.state = "DISCONNECTED";
        activity = SettingsJobs2Test.startApp(app);
    }

    @After
    public void close() {
        Start.stopServer(server);
    }

    /**
     * The stand-in monitor connected through DeviceManager's DeviceController, as the device list's
     * dispatcher connects it. The frame service's UUIDs are blank in the app: the session it would
     * create is given them here. The version answer (0x84) is stored under a key the app blanked
     * too: it is handed on under "v422", the key DeviceInfo reads.
     */
    void connect(String firmware) {
        hrm = new HeartRateMonitor("00:11:22:33:44:02", "Heart", -60);
        hrm.deviceInfo("Maker", "3", "HR-1", firmware);
        hrm.powerOn(app);
        DeviceManager manager = DeviceManager.getInstance();
        manager.activity = activity;
        DeviceManager.DeviceInfo.deviceName = "Heart";
        DeviceManager.DeviceInfo.deviceMac = hrm.address;
        scanner = manager.getScanner();
        MonitorClient client = MonitorClient.getInstance(app);
        await(() -> client.connected ? true : null);
        DeviceSession2 session = StandInLinks.ownService(new DeviceSession2(client, hrm.address, null));
        session.addListener(scanner.deviceInfo);
        scanner.bleConnection = session;
        scanner.connect(client, hrm.address);
        byte[] version = await(() -> session.pendingData == null ? null : session.pendingData.get(""));
        session.storeAndNotify(version, "v422");
        await(() -> scanner.isReady() ? true : null);
    }

    void openSettings() {
        screen = new VivaSettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screen, "FTHRDEVSET")
                .addToBackStack("FTHRDEVSET").commit();
        run(300);
    }

    String text(int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    /** The alert dialog on screen, once one shows. */
    static AlertDialog showing() {
        return await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        });
    }

    void rename(String name) {
        screen.getView().findViewById(R.id.viva_name_change_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.setname_edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
    }

    @Test
    public void renamesTheMonitorThroughItsGapName() {
        connect("2.3.1");
        openSettings();
        assertEquals("Heart", text(R.id.viva_name_label));
        assertEquals("2.3.1", scanner.deviceInfo.firmwareVersion);

        rename("Chest");
        await(() -> "Chest".equals(hrm.name) ? true : null);
        assertEquals("Chest", text(R.id.viva_name_label));
        assertEquals("Chest", DeviceManager.DeviceInfo.deviceName);

        rename("Chest strap");
        assertEquals(activity.getString(R.string.scan_setname_lenerror_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("Chest", DeviceManager.DeviceInfo.deviceName);
    }

    /** A signed-in user's key, which the firmware server asks for. */
    void signIn() {
        app.getSharedPreferences("SportsUserPreference", 0).edit().putString("UserToken", "key-1").commit();
    }

    /** The upgrade screen as the update button opens it, once the server has offered newer firmware. */
    FirmwareUpgradeFragment openUpgrade() {
        signIn();
        connect("2.3.1");
        openSettings();
        Button update = screen.getView().findViewById(R.id.viva_firmware_update_button);
        await(() -> update.isEnabled() ? true : null);
        update.performClick();
        run(100);
        return (FirmwareUpgradeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The newest firmware offered by the server enables the update button; the upgrade screen
     * fetches the file and writes it to the monitor as file 0xF000, showing the share sent. Once
     * the monitor has it the update is complete, the monitor is let go and the settings are left.
     */
    @Test
    public void newerFirmwareIsFetchedAndWrittenToTheMonitor() throws Exception {
        FirmwareUpgradeFragment upgrade = openUpgrade();
        assertEquals("2.4.1", ((TextView) upgrade.getView().findViewById(R.id.firmware_latest_version)).getText().toString());
        upgrade.getView().findViewById(R.id.firmware_upgrade_button).performClick();
        byte[] firmware = Files.readAllBytes(Paths.get("stubs/standin/server/firmware/viiiiva-2.4.1.bin"));
        await(() -> hrm.files.containsKey(0xF000) ? true : null);
        assertArrayEquals(firmware, hrm.files.get(0xF000));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog
                && shadowOf((ProgressDialog) d).getMessage().toString().matches("Updating the firmware… [1-9]\\d%")));
        await(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == 0 ? true : null);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && activity.getString(R.string.firmware_upgrade_complete_msg).equals(shadowOf((AlertDialog) d).getMessage().toString())));
        assertFalse(scanner.connected);
    }

    /** The server doesn't have the file the monitor is offered: the upgrade ends with its message. */
    @Test
    public void aFileTheServerLacksFailsTheUpgrade() {
        FirmwareUpgradeFragment upgrade = openUpgrade();
        upgrade.firmwareFile = "viiiiva-9.9.9.bin";
        upgrade.getView().findViewById(R.id.firmware_upgrade_button).performClick();
        await(() -> upgrade.upgradeActive ? null : true);
        assertEquals(activity.getString(R.string.firmware_upgrade_failed_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(hrm.files.containsKey(0xF000));
    }

    /** The monitor refuses the file at its first frame: the transfer ends with its own message. */
    @Test
    public void aFileTheMonitorRefusesFailsTheUpgrade() {
        FirmwareUpgradeFragment upgrade = openUpgrade();
        hrm.refuseFirmware = true;
        upgrade.getView().findViewById(R.id.firmware_upgrade_button).performClick();
        await(() -> upgrade.upgradeActive ? null : true);
        assertEquals(activity.getString(R.string.firmware_upgrade_transfer_failed_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(hrm.files.containsKey(0xF000));
    }

    /** A monitor that already runs the newest firmware is offered no update: the button stays off. */
    @Test
    public void noUpdateIsOfferedForTheNewestFirmware() {
        signIn();
        connect("2.4.1");
        openSettings();
        Button update = screen.getView().findViewById(R.id.viva_firmware_update_button);
        run(1000);
        assertFalse(update.isEnabled());
        assertEquals(activity.getString(R.string.power_settings_firmware_button_uptodate_title), update.getText().toString());
    }

    /**
     * Opening the screen with storage permission offers the monitor's activity files; confirmed,
     * they are saved and erased from it. The download button then finds none left.
     */
    @Test
    public void activityFilesAreDownloadedOnOpeningAndByTheButton() throws Exception {
        byte[] ride = new byte[30];
        for (int i = 0; i < ride.length; i++) ride[i] = (byte) (i * 5);
        connect("2.3.1");
        hrm.addFile(5, ride);
        hrm.addFile(6, 0x80, 5, new byte[12]); // not an activity: it stays
        openSettings();
        showing().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> hrm.files.containsKey(5) ? null : true);
        assertEquals(activity.getString(R.string.viva_file_download_complete), ShadowToast.getTextOfLatestToast());
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "viiiiva").listFiles();
        assertEquals(1, saved.length);
        assertArrayEquals(ride, Files.readAllBytes(saved[0].toPath()));

        screen.getView().findViewById(R.id.viva_activity_download_button).performClick();
        assertEquals(activity.getString(R.string.filesave_download_none_msg), shadowOf(showing()).getMessage().toString());
    }

    /** The passthrough (ANT+) settings open for the connected monitor. */
    @Test
    public void passthroughSettingsOpenForAConnectedMonitor() {
        connect("2.3.1");
        openSettings();
        screen.getView().findViewById(R.id.viva_passthrough_settings_button).performClick();
        run(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FTHRPASSSET") instanceof AntSettingsFragment);
    }
}
