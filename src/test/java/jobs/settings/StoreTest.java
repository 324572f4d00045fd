/*
 * Robolectric tests of the feature store fragment against a local StandInServer, whose base URL
 * replaces the app's API address through the static ApiRequest.baseUrlOverride. Each test opens
 * PurchaseFragment with three feature entries, clicks list rows, reads the total label and taps
 * checkout, then waits for a toast. The server, the override, the payment-accepted flag and the
 * "standin.data" system property are process-wide, so start() sets them up before the activity is
 * built and stop() puts each one back for the next test.
 */
package jobs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import app.feature.purchase.PurchaseFragment;
import app.feature.purchase.PurchasePresenter;
import app.store.api.ApiRequest;
import standin.server.StandInServer;

/** The feature store: catalog, choosing items, the total, checkout and the payment answer. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Replaced mid-test by the free-cart test, so stop() always stops whichever server is current.
     */
    StandInServer server;
    FragmentActivity activity;
    PurchaseFragment store;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        // Set before the activity is built, so requests made from setup onward go to this server.
        ApiRequest.baseUrlOverride = server.baseUrl();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
        ApiRequest.baseUrlOverride = null;
        // Payments are refused by default; the free-cart test turns acceptance on, and leaving it
        // on would make the unpaid-checkout test pass a payment.
        StandInServer.setPaymentAccepted(false);
        System.clearProperty("standin.data");
    }

    /**
     * Polls up to 200 times with 20 ms sleeps, about 4 s in all, draining the main looper each
     * time so main-thread callbacks posted by background work run. It returns quietly on timeout,
     * leaving the following assertion to report the failure.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Builds one owned-feature entry; the status is 0 for not bought and 1 for bought, going by
     * open().
     */
    static HashMap<String, Object> feature(int id, int status) {
        HashMap<String, Object> feature = new HashMap<>();
        feature.put("feature_id", id);
        feature.put("feature_status", status);
        return feature;
    }

    /** Opens the store for a device whose features 23 and 26 are not bought yet (24 is). */
    ListView open(String serial) throws InterruptedException {
        store = new PurchaseFragment();
        store.items.add(feature(23, 0));
        store.items.add(feature(24, 1));
        store.items.add(feature(26, 0));
        // A null serial is passed through as is, which the no-serial checkout test relies on.
        store.serialNumber = serial;
        store.productId = "12";
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, store, "store")
                .addToBackStack(null).commit();
        // Runs the committed transaction, so getView() is non-null on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = store.getView().findViewById(R.id.store_catagory_list);
        // The adapter fills asynchronously from the catalog request, so its count is awaited
        // before rows are clicked.
        await(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    String total() {
        return ((TextView) store.getView().findViewById(R.id.feature_purchase_total_price_text)).getText().toString();
    }

    @Test
    public void catalogOffersTheMissingFeaturesChosenItemsAreTotalledAndCheckoutIsRefusedUnpaid() throws Exception {
        ListView list = open("SN-1");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Total: 0.00", total());
        // Rows 0 and 1 give 7.98; clicking row 0 again deselects it and leaves 2.99, so row 0
        // costs 7.98 − 2.99 = 4.99.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        assertEquals("Total: 7.98", total());
        list.performItemClick(null, 0, 0);
        assertEquals("Total: 2.99", total());

        // Payment acceptance is off here, so the server refuses and the failure toast appears.
        store.getView().findViewById(R.id.store_checkout_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The payment could not be completed.", ShadowToast.getTextOfLatestToast());
    }

    /** A free cart goes to the payment service, which refuses it until the test accepts payments. */
    @Test
    public void aFreeCartIsPaidOnlyOnceThePaymentServiceAccepts() throws Exception {
        // A fresh data directory keeps the copied firmware and password files and adds a catalog
        // with one item priced 0 that unlocks feature 26.
        Path data = Files.createTempDirectory("store");
        Path given = Paths.get("stubs/standin/server");
        for (String name : new String[] {"firmware.json", "common-passwords.txt"}) {
            Files.copy(given.resolve(name), data.resolve(name));
        }
        Files.writeString(data.resolve("catalog.json"), "{\"catalogid\": 1, \"items\": [{\"id\": 4, \"sku\": \"FT-FREE\","
                + " \"name\": \"Diagnostics trial\", \"description\": \"\", \"imageurl\": \"\", \"thumbnailurl\": \"\","
                + " \"itemprice\": 0, \"featurelist\": [26]}]}");
        // The property has to be set before start() for the new server to read it, and the
        // override must follow the new server's base URL.
        server.stop();
        System.setProperty("standin.data", data.toString());
        server = StandInServer.start();
        ApiRequest.baseUrlOverride = server.baseUrl();

        ListView list = open("SN-1");
        list.performItemClick(null, 0, 0);
        store.getView().findViewById(R.id.store_checkout_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The payment could not be completed.", ShadowToast.getTextOfLatestToast());
        // A refused payment leaves the store fragment in place.
        assertEquals(store, activity.getSupportFragmentManager().findFragmentByTag("store"));

        StandInServer.setPaymentAccepted(true);
        // Clears the earlier failure toast so the wait below sees only the new answer.
        ShadowToast.reset();
        store.getView().findViewById(R.id.store_checkout_button).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Payment successful.", ShadowToast.getTextOfLatestToast());
        // Drains the back-stack pop that follows success, so the store tag is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("store"));
    }

    @Test
    public void checkoutWithNothingChosenOrNoSerialNumberSendsNothing() throws Exception {
        open(null).performItemClick(null, 0, 0);
        store.getView().findViewById(R.id.store_checkout_button).performClick();
        assertEquals("Unable to check out: the device is not identified.", ShadowToast.getTextOfLatestToast());
        // No dialog is shown, since checkout stops before sending anything.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        ((PurchasePresenter) store.presenter).toggleItem(0);
        store.getView().findViewById(R.id.store_checkout_button).performClick();
        // With no serial and nothing chosen, the selection message wins, so the empty-cart check
        // comes before the serial check.
        assertEquals("Select at least one feature to check out.", ShadowToast.getTextOfLatestToast());
    }
}
