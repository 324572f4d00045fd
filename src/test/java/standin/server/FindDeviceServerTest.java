/*
 * Drives FindDevicePresenter against a fresh StandInServer for each test and checks the outcomes
 * its callback reports, as text. start makes AsyncTask work run inline, points ApiClient at the
 * server through a static override and sets the current device's MAC. stop undoes those statics so
 * nothing carries into the next test. Accounts are created over plain HTTP with Call. Each
 * presenter call then goes through outcome, which idles the main looper so the callbacks land
 * before the joined result is compared.
 */
package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import app.auth.ApiClient;
import app.devices.DeviceManager;
import app.find.ui.FindDevicePresenter;
import app.user.profile.UserProfileStore;

/** The find-device client (app.auth.ApiClient and its response tasks) driven by FindDevicePresenter. */
@RunWith(RobolectricTestRunner.class)
public class FindDeviceServerTest {
    static final String MAC = "C4:4F:33:00:00:01";
    StandInServer server;
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each callback adds its kind and message. String concatenation turns a null message into
     * "null", which is how a success reads, e.g. "register null".
     */
    final List<String> outcomes = new ArrayList<>();
    /**
     * Holds the list from the latest onDevicesLoaded, and keeps its old value when a call loads
     * nothing.
     */
    List<FindDevicePresenter.DeviceRecord> records;
    FindDevicePresenter presenter;

    @Before
    public void start() throws Exception {
        // Inline execution lets the request finish within the presenter call, so outcome has only
        // the main looper left to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = StandInServer.start();
        ApiClient.baseUrlOverride = server.baseUrl();
        DeviceManager.PowerDeviceInfo.deviceMac = MAC;
        presenter = new FindDevicePresenter(context, new FindDevicePresenter.DeviceCallback() {
            @Override public void onDeviceUpdated(String type, String serial, String message) { outcomes.add("updated " + message); }
            @Override public void onDevicesLoaded(String type, String serial, String message, List<FindDevicePresenter.DeviceRecord> list) {
                outcomes.add("loaded " + message);
                records = list;
            }
            @Override public void onRegisterError(String type, String serial, String message) { outcomes.add("register " + message); }
            @Override public void onUnregisterError(String type, String serial, String message) { outcomes.add("unregister " + message); }
        });
    }

    @After
    public void stop() {
        server.stop();
        ApiClient.baseUrlOverride = null;
        DeviceManager.PowerDeviceInfo.deviceMac = null;
        DeviceManager.PowerDeviceInfo.registeredServer = false;
    }

    /**
     * Creates the account directly on the server, not through the app, and returns the "key" field
     * of its JSON reply, which signIn then stores as the token.
     */
    String signUp(String email) throws Exception {
        return Call.send("POST", server.baseUrl() + "/rest-auth//newaccount/", null,
                "email", email, "password1", "Gravel-road-42", "password2", "Gravel-road-42").get("key");
    }

    /** Signs the user in as the app keeps it: the account's token in the user preferences. */
    void signIn(String key) {
        UserProfileStore.savePreference(context, "SportsUserPreference", "UserToken", key);
    }

    /** The outcome of the request that a presenter call sent. */
    String outcome(Runnable request) {
        // Cleared first so only this request's callbacks are joined, with "; " between several.
        outcomes.clear();
        request.run();
        shadowOf(Looper.getMainLooper()).idle();
        return String.join("; ", outcomes);
    }

    @Test
    public void aDeviceKeepsItsOwnerAndItsSightingsWhileLost() throws Exception {
        String ann = signUp("ann@a.example");
        String bob = signUp("bob@b.example");
        signIn(ann);
        // The first registration reports a null message and sets the registered flag; a repeat is
        // refused with the server's message inside a JSON array.
        assertEquals("register null", outcome(() -> presenter.registerDevice(MAC, "SN-1")));
        assertTrue(DeviceManager.PowerDeviceInfo.registeredServer);
        assertEquals("register [\"Already registered\"]", outcome(() -> presenter.registerDevice(MAC, "SN-1")));

        server.recordLocation("SN-1", "Harbour Road", 49.28, -123.12, 15);
        // A sighting is recorded on each side of marking the device lost; the fetch then yields
        // one record carrying the later fix, 49.29 rather than 49.28.
        assertEquals("updated null", outcome(() -> presenter.updateDeviceStatus(MAC, "SN-1", true)));
        server.recordLocation("SN-1", "Quay Street", 49.29, -123.11, 8);
        assertEquals("loaded null", outcome(() -> presenter.fetchDeviceStatus(MAC, "SN-1")));
        assertEquals(1, records.size());
        assertEquals(49.29, records.get(0).location.latitude, 1e-9);

        assertEquals("unregister null", outcome(() -> presenter.deregisterDevice(MAC, "SN-1")));
        assertFalse(DeviceManager.PowerDeviceInfo.registeredServer);
        // Deregistering clears the flag; a second try finds nothing and reports "Not found.".
        assertEquals("unregister Not found.", outcome(() -> presenter.deregisterDevice(MAC, "SN-1")));

        signIn(bob);
        // Once released, the device is hidden from bob but free for him to register, after which
        // ann is refused as another user's.
        assertEquals("loaded Not found.", outcome(() -> presenter.fetchDeviceStatus(MAC, "SN-1")));
        assertEquals("register null", outcome(() -> presenter.registerDevice(MAC, "SN-1")));
        signIn(ann);
        assertEquals("register [\"Registered to another user\"]", outcome(() -> presenter.registerDevice(MAC, "SN-1")));
    }
}
