/*
 * Robolectric tests of the devices tab, using the activity, context, start() and idle() of the
 * SignedInDevices base class. Each test writes stored devices through the PacketCodec editor and
 * powers on sensor objects before start(), so the tab finds them when it is built. It then drives
 * buttons and list rows and compares each list with the text that rows() collects. rows() reads
 * each row through texts(), and clickRow() finds a row by that same text.
 */
package jobs.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galmetix.app.gearconfig.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import app.devices.DeviceManager;
import app.util.PacketCodec;
import standin.sensors.HeartRateMonitor;
import standin.sensors.PowerMeter;
import standin.sensors.SmartTrainer;

/** The devices tab: the stored list, adding a device from a scan of the stand-in sensors. */
@RunWith(RobolectricTestRunner.class)
public class DevicesJobsTest extends SignedInDevices {
    /**
     * Returns null when the current layout lacks the id, which the permission test relies on to
     * show the scan screen isn't open yet.
     */
    View view(int id) {
        return activity.findViewById(id);
    }

    /** Each row's texts in order: name, type, state and battery among them. */
    String rows(int listId) {
        ListView list = (ListView) view(listId);
        StringBuilder text = new StringBuilder();
        // The adapter is checked on each pass, so a list without an adapter, or an empty one,
        // yields the empty string that the placeholder test expects.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convert view makes the adapter build a fresh row, so no recycled row's state
            // is mixed in.
            texts(list.getAdapter().getView(i, null, list), text);
            text.append('\n');
        }
        return text.toString();
    }

    static void texts(View v, StringBuilder out) {
        // Hidden views and everything under them are skipped, so once the trainer connects its row
        // loses the "ANT ID: --" text.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are dropped and each other one ends in " | ", so a row holding "Heart" and
        // "Heartrate Monitor" gives "Heart | Heartrate Monitor | ".
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append(" | ");
        if (v instanceof android.view.ViewGroup) {
            // Depth first in child order, so the texts follow the layout's order.
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) texts(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    void clickRow(int listId, String name) {
        ListView list = (ListView) view(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder t = new StringBuilder();
            texts(list.getAdapter().getView(i, null, list), t);
            // Matching on the name plus " |" means the row's first text must equal the name, not
            // merely start with it.
            if (t.toString().startsWith(name + " |")) {
                list.performItemClick(null, i, i);
                idle(0);
                return;
            }
        }
        // The message lists every row, so a failed lookup shows what the list held.
        throw new AssertionError("no row " + name + " in " + rows(listId));
    }

    /**
     * The row is chosen before the scan button is pressed, because pressing it with nothing chosen
     * only shows the error toast.
     */
    void scanAndAdd(String name) {
        view(R.id.add_device_button).performClick();
        idle(3500);
        clickRow(R.id.device_scan_list, name);
        view(R.id.scan_device_button).performClick();
        idle(0);
    }

    @Test
    public void storedDevicesAreListedWithTypeStateAndBattery() {
        // DEVNAME/DEVMAC fill the heart-rate slot and FLIGHTDEVNAME/FLIGHTDEVMAC the trainer slot;
        // the stored battery of 64 doesn't show while the row is disconnected.
        PacketCodec.getEditor(context).putString("DEVNAME", "Heart").putString("DEVMAC", "00:11:22:33:44:02")
                .putString("DEVBATTERY", "64").putString("FLIGHTDEVNAME", "Trainer").putString("FLIGHTDEVMAC", "00:11:22:33:44:03").commit();
        start();
        String rows = rows(R.id.device_list);
        assertEquals("Heart | Heartrate Monitor | ANT ID: -- | DISCONNECTED | Settings | Remove | \n"
                + "Trainer | Smart Trainer | ANT ID: -- | DISCONNECTED | Settings | Remove | \n", rows);
        // With at least one row the placeholder is hidden.
        assertEquals(View.GONE, view(R.id.no_device_view).getVisibility());
    }

    @Test
    public void noStoredDeviceShowsThePlaceholder() {
        start();
        assertEquals(View.VISIBLE, view(R.id.no_device_view).getVisibility());
        assertEquals("", rows(R.id.device_list));
    }

    @Test
    public void scanListsTheSensorsInRangeStrongestFirstRescansOnSwipeAndTheChoiceJoinsTheList() throws Exception {
        PacketCodec.getEditor(context).putString("FLIGHTDEVNAME", "Trainer").putString("FLIGHTDEVMAC", "00:11:22:33:44:03").commit();
        // Given the strongest-first order expected below, the third argument reads as signal
        // strength: Heart at -50 comes before Crank R at -70, and the true flag marks Crank R as
        // the right-side meter.
        new PowerMeter("00:11:22:33:44:01", "Crank R", -70, true).powerOn(context);
        new HeartRateMonitor("00:11:22:33:44:02", "Heart", -50).powerOn(context);
        new SmartTrainer("00:11:22:33:44:03", "Trainer", -60).powerOn(context);
        new HeartRateMonitor("00:11:22:33:44:05", "Far", -100).powerOn(context);
        start();
        view(R.id.add_device_button).performClick();
        idle(3500);
        // The stored trainer and the one out of range are left out.
        assertEquals("Heart | Heartrate Monitor | \nCrank R | Cycling Powermeter | \n", rows(R.id.device_scan_list));

        // A left meter at -60 comes on after the first scan, so after the rescan it sits between
        // Heart (-50) and Crank R (-70).
        new PowerMeter("00:11:22:33:44:06", "Crank L", -60, false).powerOn(context);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.device_scan_swipe_refresh);
        // No swipe gesture is simulated here, so the refresh listener is taken from
        // SwipeRefreshLayout's private mListener field and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle(3500);
        assertEquals("Heart | Heartrate Monitor | \nCrank L | Cycling Powermeter | \nCrank R | Cycling Powermeter | \n",
                rows(R.id.device_scan_list));

        // One meter for each crank side: checking the second right meter would uncheck the first.
        clickRow(R.id.device_scan_list, "Crank L");
        // With a left and a right meter both checked, confirming joins them into the single "Crank
        // L + Crank R" row.
        clickRow(R.id.device_scan_list, "Crank R");
        view(R.id.scan_device_button).performClick();
        idle(0);
        String rows = rows(R.id.device_list);
        // The trainer's state depends on whether its reconnect run has come yet.
        assertTrue(rows, rows.startsWith("Trainer | Smart Trainer | ")
                && rows.contains(" | Remove | \nCrank L + Crank R | Cycling Powermeter | "));
    }

    @Test
    public void choosingNothingShowsTheErrorAndAnAddedSideAsksFirst() {
        // A meter is already stored under the PWRDEV keys, so adding Crank R asks for confirmation
        // before it takes the other power slot.
        PacketCodec.getEditor(context).putString("PWRDEVNAME", "Crank L").putString("PWRDEVMAC", "00:11:22:33:44:06").commit();
        new PowerMeter("00:11:22:33:44:01", "Crank R", -70, true).powerOn(context);
        start();
        view(R.id.add_device_button).performClick();
        idle(3500);
        // Nothing is checked yet, so this press shows only the toast and moves to no other screen.
        view(R.id.scan_device_button).performClick();
        assertEquals(context.getString(R.string.device_scan_no_connect_error), ShadowToast.getTextOfLatestToast());

        clickRow(R.id.device_scan_list, "Crank R");
        view(R.id.scan_device_button).performClick();
        idle(0);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("00:11:22:33:44:01", DeviceManager.OtherPowerDeviceInfo.deviceMac);
        assertNotNull(view(R.id.device_list));
    }

    @Test
    public void withoutBluetoothPermissionTheDisclosureComesBeforeTheRequest() {
        // With the permission denied, the add button shows the disclosure dialog rather than the
        // scan screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.BLUETOOTH);
        start();
        view(R.id.add_device_button).performClick();
        idle(0);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.gear_location_disclosure),
                ((TextView) dialog.findViewById(R.id.disclosureMessage)).getText().toString());
        // Accepting the disclosure starts the permission request, but the scan screen stays closed
        // until the result arrives.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.BLUETOOTH));
        assertNull(view(R.id.scan_device_button));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH);
        // A new int array holds zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
        // requested permission reads as granted.
        int[] granted = new int[request.requestedPermissions.length];
        // Robolectric records the request without answering it, so the result is handed to the
        // activity by hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        idle(0);
        assertNotNull(view(R.id.scan_device_button));
    }

    @Test
    public void aStoredTrainerIsConnectedByTheReconnectRunShowsItsBatteryAndWhenLostIsRetriedOnTheTimer() {
        PacketCodec.getEditor(context).putString("FLIGHTDEVNAME", "Trainer").putString("FLIGHTDEVMAC", "00:11:22:33:44:03").commit();
        SmartTrainer trainer = new SmartTrainer("00:11:22:33:44:03", "Trainer", -60);
        trainer.powerOn(context);
        start();
        assertTrue(rows(R.id.device_list).startsWith("Trainer | Smart Trainer | ANT ID: -- | DISCONNECTED | Settings | "));
        // Before the 4000 passes, the trainer is still DISCONNECTED; after it, the reconnect run
        // has connected it, and it shows "No battery reading" until the trainer sends a level.
        idle(4000);
        assertEquals("Trainer | Smart Trainer | CONNECTED | Settings | No battery reading | Diagnostics | Settings | Remove | \n",
                rows(R.id.device_list));
        // The trainer sends 80, and the row changes to "80% battery" without a reconnect.
        trainer.trainerBattery(80);
        idle(0);
        assertEquals("Trainer | Smart Trainer | CONNECTED | Settings | 80% battery | Diagnostics | Settings | Remove | \n", rows(R.id.device_list));

        // The link drops (out of range): the gatt is down before the app hears of it, as on a device.
        BluetoothGatt gatt = trainer.gatt;
        ReflectionHelpers.setField(shadowOf(gatt), "isConnected", false);
        // The callback is invoked by hand with STATE_DISCONNECTED, after the shadow is already
        // marked as not connected.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        idle(0);
        assertTrue(rows(R.id.device_list).startsWith("Trainer | Smart Trainer | ANT ID: -- | DISCONNECTED | Settings | "));
        // The retry timer fires within the next 3000 and brings the row back to CONNECTED.
        idle(3000);
        assertTrue(rows(R.id.device_list).startsWith("Trainer | Smart Trainer | CONNECTED | Settings | "));
    }
}
