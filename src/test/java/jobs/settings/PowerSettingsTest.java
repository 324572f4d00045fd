package jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.devices.DeviceManager;
import app.power.settings.ui.GaugeValueListener;
import app.power.settings.ui.PowerSettingsFragment;
import app.power.settings.ui.PowerSettingsViewImpl;
import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

/** The power meter's settings screen, with a stand-in meter behind the monitor service. */
@RunWith(RobolectricTestRunner.class)
public class PowerSettingsTest {
    static final String MAC = "00:11:22:33:44:01";
    FragmentActivity activity;
    PowerSettingsFragment screen;

    @Before
    public void open() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        FitnessDeviceMonitorService monitor = Robolectric.setupService(FitnessDeviceMonitorService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FitnessDeviceMonitorService.class),
                monitor.onBind(new Intent(app, FitnessDeviceMonitorService.class)));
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
     * length error. The meter's link itself can't be made here: its service UUIDs are blank.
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
}
