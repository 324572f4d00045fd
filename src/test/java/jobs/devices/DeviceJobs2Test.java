package jobs.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;
import com.galmetix.app.gearconfig.start.Start;
import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;

import app.ble.profile.MonitorClient;
import app.device.ui.SchedulerHolder;
import app.devices.DeviceManager;
import app.devices.TimedDispatcher;
import app.util.PacketCodec;

/** The devices tab, continued: removing a stored device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobs2Test {
    Context app;
    Activity activity;

    @Before
    public void signedIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("SportsUserPreference", Context.MODE_PRIVATE).edit().putString("UserToken", "tok").commit();
        for (Class<?> info : DeviceManager.class.getDeclaredClasses()) {
            for (Field f : info.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class && !Modifier.isFinal(f.getModifiers())) {
                    f.set(null, null);
                }
            }
        }
        DeviceManager.instance = null;
        MonitorClient.instance = null;
        MonitorClient.serviceLink = null;
        MonitorClient.pendingAction = null;
        SchedulerHolder.scheduler = null;
        FitnessDeviceMonitorService.requests.clear();
        FitnessDeviceMonitorService.clients.clear();
        FitnessDeviceMonitorService.deviceConnections.clear();
        Start.hostServices(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopTimers() {
        TimedDispatcher.cancelPrimary();
        TimedDispatcher.cancelSecondary();
        TimedDispatcher.cancelTertiary();
        TimedDispatcher.cancelQuaternary();
    }

    void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
    }

    static void idle(long millis) {
        for (long left = millis; left > 0; left -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    String rows() {
        ListView list = activity.findViewById(R.id.device_list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            text.append(((TextView) row.findViewById(R.id.device_name_list_item)).getText()).append('\n');
        }
        return text.toString();
    }

    /** Taps Remove on the row at this position and returns the dialog it opens. */
    AlertDialog removeRow(int position) {
        ListView list = activity.findViewById(R.id.device_list);
        list.getAdapter().getView(position, null, list).findViewById(R.id.device_remove_button).performClick();
        idle(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void removingTheTrainerDropsItsRowAndItsStoredEntry() {
        PacketCodec.getEditor(app).putString("DEVNAME", "Heart").putString("DEVMAC", "00:11:22:33:44:02")
                .putString("FLIGHTDEVNAME", "Trainer").putString("FLIGHTDEVMAC", "00:11:22:33:44:03").commit();
        start();
        assertEquals("Heart\nTrainer\n", rows());
        AlertDialog dialog = removeRow(1);
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2000);
        assertEquals("Heart\n", rows());
        assertNull(DeviceManager.FlightDeviceInfo.deviceMac);
        assertNull(PacketCodec.getPreferences(app).getString("FLIGHTDEVMAC", null));
        assertEquals("00:11:22:33:44:02", PacketCodec.getPreferences(app).getString("DEVMAC", null));
    }

    @Test
    public void cancellingKeepsTheDeviceAndRemovingTheLastOneShowsThePlaceholder() {
        PacketCodec.getEditor(app).putString("DEVNAME", "Heart").putString("DEVMAC", "00:11:22:33:44:02").commit();
        start();
        removeRow(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("Heart\n", rows());

        removeRow(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2000);
        assertEquals("", rows());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_device_view).getVisibility());
        assertNull(PacketCodec.getPreferences(app).getString("DEVMAC", null));
    }
}
