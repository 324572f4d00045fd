package standin.server;

import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.galmetix.app.gearconfig.start.Shell;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.HashMap;

import app.feature.purchase.PurchaseFragment;
import app.store.api.ApiRequest;

/** The store client (StoreApiClient on ApiRequest) driven through the purchase screen. */
@RunWith(RobolectricTestRunner.class)
public class StoreServerTest {
    StandInServer server;

    @Before
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = StandInServer.start();
        ApiRequest.baseUrlOverride = server.baseUrl();
    }

    @After
    public void stop() {
        server.stop();
        ApiRequest.baseUrlOverride = null;
        StandInServer.setPaymentAccepted(false);
    }

    @Test
    public void theCatalogOffersItemsForTheDisabledFeatureAndAFreeCartIsPaidOnlyWhenPaymentsAreAccepted() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PurchaseFragment purchase = new PurchaseFragment();
        HashMap<String, Object> diagnostics = new HashMap<>();
        diagnostics.put("feature_id", 26);
        diagnostics.put("feature_status", 0);
        purchase.items.add(diagnostics);
        purchase.serialNumber = "SN-1";
        purchase.productId = "7";
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, purchase).commitNow();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Shell shell = new Shell(activity, new PrintStream(out, true));
        shell.run(new BufferedReader(new StringReader(String.join("\n", "show", "tap Diagnostics trial", "tap store_checkout_button", "show"))));
        StandInServer.setPaymentAccepted(true);
        shell.run(new BufferedReader(new StringReader(String.join("\n", "tap store_checkout_button", "show"))));
        String session = out.toString();
        int offered = session.indexOf("Diagnostics trial");
        int declined = session.indexOf("[toast] The payment could not be completed.", offered);
        int paid = session.indexOf("[toast] Payment successful.", declined);
        assertTrue(session, offered >= 0 && !session.contains("Sensor bridge") && declined > offered && paid > declined);
    }
}
