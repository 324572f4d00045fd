package standin.server;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StoreServerTest {
    StandInServer server;
    String base;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        base = server.baseUrl() + "/store/";
    }

    @After
    public void stop() {
        server.stop();
        StandInServer.setPaymentAccepted(false);
    }

    @Test
    public void checkoutTotalsTheChosenItemsAndPaymentIsRefusedUntilAccepted() throws Exception {
        assertEquals(3, Call.send("GET", base + "catalog", null, "catalogid", "-1").json().getAsJsonObject().getAsJsonArray("items").size());
        assertEquals("Unknown item 9", Call.send("POST", base + "checkout", null, "prodid", "7", "serialnumber", "SN-1", "feature1", "9").get("status"));
        Call cart = Call.send("POST", base + "checkout", null, "prodid", "7", "serialnumber", "SN-1", "feature1", "1", "feature2", "3");
        assertEquals("7.98", cart.get("total"));

        String[] payment = {"prodid", "7", "serialnumber", "SN-1", "cartid", cart.get("cartid"), "cardtoken", ""};
        assertEquals("declined", Call.send("POST", base + "payment", null, payment).get("status"));
        StandInServer.setPaymentAccepted(true);
        assertEquals("ok", Call.send("POST", base + "payment", null, payment).get("status"));
        payment[3] = "SN-2";
        assertEquals("Unknown cart", Call.send("POST", base + "payment", null, payment).get("status"));
    }
}
