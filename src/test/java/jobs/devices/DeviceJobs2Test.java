/*
 * Robolectric tests of the devices tab that build on SignedInDevices: removing a stored device
 * from its row, which settings screen each row opens, the newer-firmware prompt, and the
 * find-my-device flow. Devices are written to the PacketCodec preferences before start, and later
 * states are set directly on DeviceManager and its controllers to play a connection. Tests that
 * need the server start StandInServer and take a token from its sign-up; waitFor then runs the
 * main looper in real time so replies from other threads land. Rows are read by asking the list
 * adapters for fresh views, and a layout pass is run only where a RecyclerView holder must be
 * clicked.
 */
package jobs.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;
import com.galmetix.app.gearconfig.start.Start;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.List;

import app.device.DeviceController;
import app.device.ui.DeviceListFragment;
import app.devices.DeviceManager;
import app.find.ui.FindDeviceFragment;
import app.find.ui.FindView;
import app.util.PacketCodec;
import com.galmetix.app.gearconfig.start.Shell;
import standin.sensors.SmartTrainer;
import standin.server.StandInServer;

/** The devices tab, continued: removing a stored device, settings from a row, the firmware prompt, find my device. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobs2Test extends SignedInDevices {
    /**
     * Only some tests start a server, so stopServer skips it while it is null.
     */
    StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            Start.stopServer(server);
        }
    }

    /** Runs the main looper in real time until the condition holds (replies come from other threads). */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        // The condition is checked before each round, so one that already holds costs nothing.
        // Otherwise up to 100 rounds each sleep 50 ms for other threads and run 50 ms of looper
        // time, about 5 s in all, before the assertion fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the polling goes on.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(condition.getAsBoolean());
    }

    String rows() {
        ListView list = activity.findViewById(R.id.device_list);
        StringBuilder text = new StringBuilder();
        // A null adapter gives an empty string; otherwise each row is built fresh and its name is
        // followed by a newline, as in "Heart\nTrainer\n".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            text.append(((TextView) row.findViewById(R.id.device_name_list_item)).getText()).append('\n');
        }
        return text.toString();
    }

    /** Taps the view with this id in the device list's row at this position. */
    void tapRow(int position, int id) {
        ListView list = activity.findViewById(R.id.device_list);
        // The row comes from getView rather than from the screen, so the click runs the listener
        // the adapter set for that position.
        list.getAdapter().getView(position, null, list).findViewById(id).performClick();
    }

    /** Taps Remove on the row at this position and returns the dialog it opens. */
    AlertDialog removeRow(int position) {
        tapRow(position, R.id.device_remove_button);
        idle(0);
        // The latest dialog is taken as the one Remove opened, so no other dialog may appear in
        // between.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void removingTheTrainerDropsItsRowAndItsStoredEntry() {
        // Heart is stored under DEVNAME and DEVMAC and the trainer under FLIGHTDEVNAME and
        // FLIGHTDEVMAC, and the list shows them in that order.
        PacketCodec.getEditor(context).putString("DEVNAME", "Heart").putString("DEVMAC", "00:11:22:33:44:02")
                .putString("FLIGHTDEVNAME", "Trainer").putString("FLIGHTDEVMAC", "00:11:22:33:44:03").commit();
        start();
        assertEquals("Heart\nTrainer\n", rows());
        AlertDialog dialog = removeRow(1);
        // The remove dialog shows no neutral button for the trainer.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2000);
        assertEquals("Heart\n", rows());
        // Removal clears the trainer's MAC both in DeviceManager and in the preferences, while the
        // heart-rate entry stays.
        assertNull(DeviceManager.FlightDeviceInfo.deviceMac);
        assertNull(PacketCodec.getPreferences(context).getString("FLIGHTDEVMAC", null));
        assertEquals("00:11:22:33:44:02", PacketCodec.getPreferences(context).getString("DEVMAC", null));
    }

    @Test
    public void cancellingKeepsTheDeviceAndRemovingTheLastOneShowsThePlaceholder() {
        PacketCodec.getEditor(context).putString("DEVNAME", "Heart").putString("DEVMAC", "00:11:22:33:44:02").commit();
        start();
        // The negative button cancels, and the row stays.
        removeRow(0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals("Heart\n", rows());

        removeRow(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2000);
        assertEquals("", rows());
        // With no device left, no_device_view shows in place of the list.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_device_view).getVisibility());
        assertNull(PacketCodec.getPreferences(context).getString("DEVMAC", null));
    }

    /** The stand-in server's sign-up gives the token that the find API asks for. */
    String signUp() throws Exception {
        // No request method is set, and setDoOutput turns the default GET into a POST; the key in
        // the JSON reply is the token the find requests need.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl() + "/rest-auth/newaccount/").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write("email=rider@mail.example&password1=Pedal-On-42&password2=Pedal-On-42".getBytes());
        String reply = new String(c.getInputStream().readAllBytes());
        return new org.json.JSONObject(reply).getString("key");
    }

    FindView openFind() throws java.io.IOException {
        // The shell's output is discarded; the commands only navigate to Find.
        new Shell(activity, new java.io.PrintStream(new java.io.ByteArrayOutputStream()))
                .run(new java.io.BufferedReader(new java.io.StringReader("tap More\ntap Find\nquit\n")));
        idle(0);
        // The FindView comes from the fragment added under the tag FTMRFIND.
        return (FindView) ((FindDeviceFragment) ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("FTMRFIND")).view;
    }

    String findRows(FindView find) {
        StringBuilder text = new StringBuilder();
        RecyclerView.Adapter adapter = find.deviceList.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each item is bound to a freshly created holder, so its texts are read without the
            // RecyclerView laying out, and each row reads as "NAME | status".
            RecyclerView.ViewHolder holder = adapter.createViewHolder(find.deviceList, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            text.append(((TextView) holder.itemView.findViewById(R.id.find_meter_name_text)).getText()).append(" | ")
                    .append(((TextView) holder.itemView.findViewById(R.id.find_lost_status_text)).getText()).append('\n');
        }
        return text.toString();
    }

    void toggleRow(FindView find, int position) {
        // findViewHolderForAdapterPosition finds only laid-out holders, so the list is first
        // measured and laid out at 1080 by 1920.
        find.deviceList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        find.deviceList.layout(0, 0, 1080, 1920);
        find.deviceList.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aRegisteredMeterIsListedMarkedLostShownOnTheMapByItsLastSightingFoundAgainAndDeregistered() throws Exception {
        server = Start.pointClientsAt(StandInServer.start());
        String mac = "00:11:22:33:44:06";
        String token = signUp();
        context.getSharedPreferences("SportsUserPreference", Context.MODE_PRIVATE).edit().putString("UserToken", token).commit();
        // The power meter is stored with its serial and PWRDEVCHIPENB set, and the token saved
        // above lets its find requests reach the server.
        PacketCodec.getEditor(context).putString("PWRDEVNAME", "Crank L").putString("PWRDEVMAC", mac)
                .putString("PWRDEVSN", "SN0042").putBoolean("PWRDEVCHIPENB", true).commit();
        start();
        FindView find = openFind();
        // Before registration, the find screen shows only its no-device message.
        assertEquals(context.getString(R.string.find_no_device_registered), find.emptyText.getText().toString());

        // the meter's serial arrives (the app reads it under a blank key, so it is handed on): it is registered
        DeviceManager.getInstance().getFlightConnection().deviceInfo.serialInfo = "SN0042";
        // Status for the meter's MAC leads to its registration, which the server confirms on
        // another thread, so the flag is polled.
        DeviceManager.getInstance().onDeviceStatus(mac);
        waitFor(() -> DeviceManager.PowerDeviceInfo.registeredServer);
        // Going back and opening Find again makes the screen load its list afresh.
        activity.onBackPressed();
        find = openFind();
        // The row shows the meter's name in capitals and the status FOUND.
        assertEquals("CRANK L | " + String.format(context.getString(R.string.find_list_device_status_text), "FOUND") + "\n", findRows(find));

        toggleRow(find, 0);
        // Toggling marks the meter lost: first the flag, then the row text changes once the server
        // has answered.
        waitFor(() -> DeviceManager.PowerDeviceInfo.markerListed);
        final FindView lost = find;
        waitFor(() -> findRows(lost).contains("LOST"));
        // A sighting is recorded on the server at 51.5, -0.1, which the reopened screen shows as
        // the meter's last position.
        server.recordLocation("SN0042", "SN0042", 51.5, -0.1, 12);
        activity.onBackPressed();
        find = openFind();
        final FindView shown = find;
        // A single marker is expected, titled with the stored name, with a Last seen snippet of
        // date and time.
        waitFor(() -> shown.mapView.map.markers.size() == 1);
        assertEquals(51.5, find.mapView.map.markers.get(0).getPosition().latitude, 1e-9);
        assertEquals("Crank L", find.mapView.map.markers.get(0).getTitle());
        assertTrue(find.mapView.map.markers.get(0).getSnippet().matches("Last seen: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        toggleRow(find, 0);
        // Toggling again marks the meter found: the flag drops, the marker goes and the row reads
        // FOUND.
        waitFor(() -> !DeviceManager.PowerDeviceInfo.markerListed);
        waitFor(() -> shown.mapView.map.markers.isEmpty() && findRows(shown).contains("FOUND"));

        // removed from the list, the meter is taken off the server
        activity.onBackPressed();
        ((MainActivity) activity).bottomNavigation.setSelectedItemId(R.id.nav_device);
        idle(0);
        removeRow(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(2000);
        // The registered flag is off right after removal, while the deletion on the server is
        // polled until the history lookup answers 404.
        assertFalse(DeviceManager.PowerDeviceInfo.registeredServer);
        waitFor(() -> {
            try {
                return ((java.net.HttpURLConnection) new java.net.URL(server.baseUrl()
                        + "/userinfo/finddevicehistory/?serialnumber=SN0042&Token=" + token).openConnection()).getResponseCode() == 404;
            } catch (java.io.IOException e) {
                // An I/O error fails the test instead of being tried again.
                throw new AssertionError(e);
            }
        });
    }

    /** Taps the view with this id in the row at this position; returns the screen it opens, and goes back. */
    String open(int position, int id) {
        // A tap that opens another screen is undone with back, so the next call starts from the
        // list again. The name of the fragment in content_frame is returned, DeviceListFragment
        // when the tap opened nothing.
        tapRow(position, id);
        idle(0);
        Fragment shown = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (!(shown instanceof DeviceListFragment)) {
            activity.onBackPressed();
            idle(0);
        }
        return shown.getClass().getSimpleName();
    }

    /**
     * The heart-rate monitor reports its connection, model and firmware as its session does on connecting (the
     * frame link, whose UUIDs are blank, is left out).
     */
    void heartRateConnected(String firmware) {
        DeviceController monitor = DeviceManager.getInstance().getScanner();
        // The controller's connected flag, model and firmware are set by hand, and saveDeviceState
        // passes that state on to the app.
        monitor.connected = true;
        monitor.deviceInfo.model = "3";
        monitor.deviceInfo.firmwareVersion = firmware;
        DeviceManager.getInstance().saveDeviceState();
        idle(0);
    }

    @Test
    public void eachConnectedRowOpensItsSettingsAndADisconnectedOneNothing() {
        String meter = "00:11:22:33:44:06";
        PacketCodec.getEditor(context).putString("DEVNAME", "Heart").putString("DEVMAC", "00:11:22:33:44:02")
                .putString("PWRDEVNAME", "Crank L").putString("PWRDEVMAC", meter)
                .putString("FLIGHTDEVNAME", "Trainer").putString("FLIGHTDEVMAC", "00:11:22:33:44:03").commit();
        // The trainer is powered on as a sensor at the MAC stored for it.
        new SmartTrainer("00:11:22:33:44:03", "Trainer", -60).powerOn(context);
        start();
        // Before anything connects, tapping the first row leaves the list in place.
        assertEquals("DeviceListFragment", open(0, R.id.device_info_list_item));

        idle(4000);
        stopTimers(); // the reconnect run would try the stand-ins' blank-UUID links again
        heartRateConnected("2.4.1");
        DeviceManager manager = DeviceManager.getInstance();
        // The trainer is marked connected and the meter reports its serial, so every row is
        // connected for the taps below.
        manager.getFlightConnection().connected = true;
        manager.getFlightConnection().deviceInfo.serialInfo = "SN0042";
        manager.onDeviceStatus(meter);
        idle(0);
        // Each row opens its own settings screen; on the trainer's row the info and calibrate
        // buttons open the wheel settings, while the right battery button opens its flight
        // settings.
        assertEquals("VivaSettingsFragment", open(0, R.id.device_info_list_item));
        assertEquals("PowerSettingsFragment", open(1, R.id.device_detail_button_list_item));
        assertEquals("WheelSettingsFragment", open(2, R.id.device_info_list_item));
        assertEquals("WheelSettingsFragment", open(2, R.id.device_calibrate_button));
        assertEquals("FlightSettingsFragment", open(2, R.id.device_battery_button_right));
    }

    /**
     * Opens the heart-rate settings, which ask the server for the newest firmware, and comes back to the list
     * before the answer is in; returns the dialogs shown since.
     */
    List<Dialog> askForFirmwareAndGoBack() {
        // Dialogs are counted first, so only those shown during this round are returned.
        int before = ShadowDialog.getShownDialogs().size();
        tapRow(0, R.id.device_info_list_item);
        ((FragmentActivity) activity).getSupportFragmentManager().executePendingTransactions();
        activity.onBackPressed();
        idle(0);
        return ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theListOffersNewerFirmwareUntilToldNotToShowItAgain() throws Exception {
        server = Start.pointClientsAt(StandInServer.start());
        // Web requests run at once; their answers then wait on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context.getSharedPreferences("SportsUserPreference", Context.MODE_PRIVATE).edit().putString("UserToken", signUp()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PacketCodec.getEditor(context).putString("DEVNAME", "Heart").putString("DEVMAC", "00:11:22:33:44:02").commit();
        start();
        idle(3000);
        heartRateConnected("2.4.1");
        // With 2.4.1 on the device no prompt appears, matching the 2.4.1 the server offers below.
        assertEquals(0, askForFirmwareAndGoBack().size());

        heartRateConnected("2.3.1");
        // An older 2.3.1 makes the list prompt once with the version, the device's name and the
        // release note.
        List<Dialog> shown = askForFirmwareAndGoBack();
        assertEquals(1, shown.size());
        AlertDialog prompt = (AlertDialog) shown.get(0);
        assertEquals("Firmware 2.4.1 is available for Heart (Steadier heart-rate pass-through.). Update it from the device's settings.",
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        ((CheckBox) prompt.findViewById(R.id.skip)).setChecked(true);
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(prompt.isShowing());

        assertEquals(0, askForFirmwareAndGoBack().size());
    }
}
