package standin.server;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.stream.Stream;

public class FindDeviceServerTest {
    StandInServer server;
    String base;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
        base = server.baseUrl() + "/userinfo/";
    }

    @After
    public void stop() {
        server.stop();
    }

    String signUp(String email) throws Exception {
        return Call.send("POST", server.baseUrl() + "/rest-auth//newaccount/", null,
                "email", email, "password1", "Gravel-road-42", "password2", "Gravel-road-42").get("key");
    }

    /** As app.auth.ApiClient sends it: the token in the header and as a field, with the serial number. */
    Call call(String method, String path, String token, String... more) throws Exception {
        String[] fields = Stream.concat(Stream.of("Token", token, "serialnumber", "SN-1"), Stream.of(more)).toArray(String[]::new);
        return Call.send(method, base + path, token, fields);
    }

    @Test
    public void aDeviceKeepsItsOwnerAndItsSightingsWhileLost() throws Exception {
        String ann = signUp("ann@a.example");
        String bob = signUp("bob@b.example");
        assertEquals("200", call("POST", "findregistration/", ann).get("regstatus"));
        assertEquals("Already registered", call("POST", "findregistration/", ann).error("serialnumber"));
        assertEquals("Registered to another user", call("POST", "findregistration/", bob).error("serialnumber"));

        server.recordLocation("SN-1", "Harbour Road", 49.28, -123.12, 15);
        assertEquals("ok", call("POST", "findplatformlost/", ann, "status", "true").get("status"));
        server.recordLocation("SN-1", "Quay Street", 49.29, -123.11, 8);
        JsonArray history = call("GET", "finddevicehistory/", ann).json().getAsJsonArray();
        assertEquals(1, history.size());
        assertEquals("Quay Street", history.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Not found.", call("GET", "finddevicehistory/", bob).get("detail"));

        assertEquals("ok", call("DELETE", "findderegistration/", ann).get("status"));
        assertEquals("Not found.", call("DELETE", "findderegistration/", ann).get("detail"));
        assertEquals("200", call("POST", "findregistration/", bob).get("regstatus"));
    }
}
