package jobs.settings;

import static jobs.sensors.StandInLinks.await;
import static jobs.sensors.StandInLinks.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ble.profile.MonitorClient;
import app.devices.DeviceManager;
import app.flight.settings.diagnostic.FlightSettingsFragment;
import app.flight.settings.FlightSettingsView;
import app.flight.settings.WheelSettingsFragment;
import app.trainer.ble.DeviceInfo;
import app.trainer.ble.TrainerConnector;
import standin.sensors.SmartTrainer;
import jobs.sensors.StandInLinks;

/** Wheel sensor, troubleshoot, diagnostics and heart-rate device settings, with stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobs2Test {
    Application app;
    FragmentActivity activity;
    /**
     * Set by connectTrainer and null until then; tests read its stored name, circumference and
     * characteristics to see what the app wrote.
     */
    SmartTrainer trainer;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        activity = startApp(app);
    }

    /** The app started afresh (no device manager or monitor client left over) with the monitor service hosted. */
    static FragmentActivity startApp(Application app) {
        // The statics are cleared before the activity is built, so a manager, client or connection
        // left by one test cannot reach the next.
        StandInLinks.hostMonitor(app);
        FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the work posted during the activity's setup run before a test starts tapping.
        run(100);
        return activity;
    }

    /** The stand-in trainer connected through DeviceManager, as the device list connects it. */
    TrainerConnector connectTrainer() {
        trainer = new SmartTrainer("00:11:22:33:44:03", "Trainer", -55);
        trainer.powerOn(app);
        DeviceManager manager = DeviceManager.getInstance();
        manager.activity = activity;
        TrainerConnector connector = manager.getSensor();
        MonitorClient client = MonitorClient.getInstance(app);
        // connect needs a client already bound to the monitor service; await polls up to 100
        // times, sleeping 20 ms and idling 100 ms of looper each time, then fails with "no
        // answer".
        await(() -> client.connected ? true : null);
        connector.connect(client, trainer.address);
        await(() -> connector.serviceCReady ? true : null);
        // Waiting for this first wheel value means the service is read; the rim tests then wait
        // for wheelRevs to change from 2096 to what they write.
        await(() -> connector.flightData.wheelRevs == 2096 ? true : null);
        return connector;
    }

    WheelSettingsFragment openWheel() {
        WheelSettingsFragment screen = new WheelSettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screen, "FTDEVSET")
                .addToBackStack(null).commit();
        run(100);
        return screen;
    }

    /** Presses a button of the latest dialog (the troubleshoot screen's are AppCompat dialogs). */
    static void press(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        run(100);
    }

    static String text(WheelSettingsFragment screen, int id) {
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void wheelSensorRenamesAndSetsRimSizes() {
        TrainerConnector connector = connectTrainer();
        DeviceInfo info = connector.flightData;
        WheelSettingsFragment screen = openWheel();
        assertEquals("Trainer", text(screen, R.id.flight_name_label));

        screen.getView().findViewById(R.id.flight_name_change_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.setname_edit)).setText("Rear wheel");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        // 600 ms of looper time in all lets the name write reach the trainer; both names are
        // trimmed, so padding around them does not fail the check.
        run(500);
        assertEquals("Rear wheel", trainer.name.trim());
        await(() -> info.deviceName.trim().equals("Rear wheel") ? true : null);
        assertEquals("Rear wheel", DeviceManager.FlightDeviceInfo.deviceName);

        // preset 650B: 584 mm rim -> (int)(584 pi) = 1834 mm written and read back
        screen.getView().findViewById(R.id.flight_rim_diameter_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.bottom_wheel_650).performClick();
        await(() -> info.wheelRevs == 1834 ? true : null);
        assertEquals(1834, trainer.circumference);
        assertEquals("1834", DeviceManager.FlightDeviceInfo.wheelSize);

        // a custom rim out of range is refused, one in range is written: 700 mm -> 2199 mm
        screen.getView().findViewById(R.id.flight_rim_diameter_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bottom_wheel_custom).performClick();
        AlertDialog custom = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText size = custom.findViewById(R.id.advScaleEdit);
        size.setText("800");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        // 800 mm is above the 796 mm limit, so nothing is written and the trainer still holds
        // 1834.
        assertEquals("Value must be between 351mm to 796mm", ShadowToast.getTextOfLatestToast());
        // The same dialog and field are used again after the refusal.
        size.setText("700");
        custom.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        await(() -> info.wheelRevs == 2199 ? true : null);
        assertEquals(2199, trainer.circumference);
        assertEquals("Rim diameter set to 700mm", ShadowToast.getTextOfLatestToast());
    }

    /** An update that ends before its 10 s timeout (as the updater ends it) ends the timeout too: no timeout message follows. */
    @Test
    public void aFirmwareUpdateThatEndsInTimeGivesNoTimeoutMessage() {
        connectTrainer();
        FlightSettingsView view = (FlightSettingsView) openWheel().presenter;
        view.startFirmwareUpdate();
        run(100);
        view.dismissFirmwareProgress();
        // Moving the last activity back 11000 ms makes more than the 10 s timeout seem to have
        // passed, so if the timeout were still armed, the next 5 s of looper time would show its
        // toast.
        view.firmwareUpdater.lastActivityTime -= 11000;
        run(5000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fourTapsOnTheVersionOpenTroubleshootWhereTheScaleFactorIsSetAndRestored() {
        connectTrainer();
        WheelSettingsFragment screen = openWheel();
        // Four taps on the firmware version open the troubleshoot screen tagged FTTROUBLESHOOT.
        for (int i = 0; i < 4; i++) screen.getView().findViewById(R.id.flight_firmware_version).performClick();
        run(100);
        Fragment troubleshoot = activity.getSupportFragmentManager().findFragmentByTag("FTTROUBLESHOOT");
        assertNotNull(troubleshoot);
        run(100);

        troubleshoot.getView().findViewById(R.id.flight_scale_factor_button).performClick();
        // The first dialog's positive button is pressed before the scale field's dialog becomes
        // the latest dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText scale = edit.findViewById(R.id.advScaleEdit);
        assertEquals("1.00", scale.getText().toString());
        scale.setText("5");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        // The typed 5 is shown back as 4.00 and written as 4.0, so 4 is the top of the range.
        assertEquals("4.00", scale.getText().toString());
        await(() -> DeviceManager.getInstance().sensorDetails.mvpv == 4.0f ? true : null);
        // The stored copy is a String, so the float 4.0f reads back as "4.0".
        assertEquals("4.0", DeviceManager.FlightDeviceInfo.mvpv);

        troubleshoot.getView().findViewById(R.id.flight_scale_factor_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // Neutral on the edit dialog restores the scale factor, after which mvpv reads 2.0.
        press(DialogInterface.BUTTON_NEUTRAL);
        await(() -> DeviceManager.getInstance().sensorDetails.mvpv == 2.0f ? true : null);
    }

    @Test
    public void trainerDiagnosticsOpenCloseAndRecenter() {
        connectTrainer();
        FlightSettingsFragment diagnostics = new FlightSettingsFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, diagnostics, "FTDIAG")
                .addToBackStack(null).commit();
        run(300);
        // Each pair is a diagnostics button and the first byte it must leave in the trainer's
        // vendor characteristic 0x4326: open 16, close 17, recenter 19.
        int[][] taps = {{R.id.flight_open_button, 16}, {R.id.flight_close_button, 17}, {R.id.flight_recenter_button, 19}};
        for (int[] tap : taps) {
            diagnostics.getView().findViewById(tap[0]).performClick();
            // Only byte 0 of the characteristic's current value is checked, so each tap's await
            // passes only once that tap's own command has been written.
            await(() -> trainer.find(SmartTrainer.vendor(0x4326)).getValue()[0] == tap[1] ? true : null);
        }
    }
}
