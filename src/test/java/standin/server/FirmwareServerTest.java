package standin.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.firmware.update.FirmwareListener;
import app.net.ApiClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FirmwareServerTest {
    static final Path VIIIIVA = Paths.get("stubs/standin/server/firmware/viiiiva-2.4.1.bin");
    StandInServer server;
    final StringBuilder outcome = new StringBuilder();

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stop() {
        server.stop();
        ApiClient.baseUrlOverride = null;
    }

    /** Posts through the app's client, pointed at the server by its override, and gives the outcome. */
    String post(String which, String outputDir, String... fields) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ApiClient.baseUrlOverride = server.baseUrl();
        ApiClient client = new ApiClient("https://dev.example", new FirmwareListener() {
            @Override public void onSuccess(String message) { outcome.append("ok:").append(message); }
            @Override public void onError(String message) { outcome.append("error:").append(message); }
        });
        HashMap<String, String> form = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        outcome.setLength(0);
        client.post("newest".equals(which) ? client.newestUrl : client.updateUrl, form, outputDir);
        for (int i = 0; i < 100 && outcome.length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome.toString();
    }

    @Test
    public void newestFirmwareIsNamedThenDownloadedThroughTheAppsClient() throws Exception {
        assertEquals("error:No results found", post("newest", null));
        JsonObject update = JsonParser.parseString(post("newest", null, "logged_in_key", "k-1").substring(3))
                .getAsJsonObject().getAsJsonObject("update");
        assertEquals("2.4.1", update.get("version").getAsString());

        File dir = Files.createTempDirectory("fw").toFile();
        File saved = new File(dir, update.get("filename").getAsString());
        assertEquals("ok:{ 'result': '" + saved.getAbsolutePath() + "' }", post("update", dir.getPath(), "filename", saved.getName()));
        assertArrayEquals(Files.readAllBytes(VIIIIVA), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void versionInfoIsComparedWithTheClientsVersion() throws Exception {
        String url = server.baseUrl() + "/firmware/viiiiva/versioninfo";
        Call older = Call.send("GET", url, null, "prodid", "7", "firmwareversion", "2.3.9");
        assertEquals("A newer firmware is available.", older.get("message"));
        assertEquals("2004001", older.get("versioncode"));
        assertEquals("The firmware is up to date.", Call.send("GET", url, null, "firmwareversion", "2.4.1").get("message"));
        assertArrayEquals(Files.readAllBytes(VIIIIVA), Call.send("GET", server.baseUrl() + "/firmware/7/download", null, "firmwareversion", "2.3.9").body);
    }
}
