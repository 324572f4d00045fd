package standin.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.firmware.update.FirmwareClient;
import app.firmware.update.FirmwareListener;
import app.net.ApiClient;
import app.store.FileReceiver;
import app.store.FirmwareUpdater;
import app.store.api.ApiRequest;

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
    static final Path PRECISION = Paths.get("stubs/standin/server/firmware/precision-1.9.3.bin");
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
        ApiRequest.baseUrlOverride = null;
    }

    /** Posts through the app's client, pointed at the server by its override, and gives the outcome. */
    String post(String which, String outputDir, String... fields) {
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
        return outcome(() -> client.post("newest".equals(which) ? client.newestUrl : client.updateUrl, form, outputDir));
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

    /** Runs one request of a client and gives the outcome that its listener got. */
    String outcome(Runnable request) {
        outcome.setLength(0);
        request.run();
        shadowOf(Looper.getMainLooper()).idle();
        return outcome.toString();
    }

    @Test
    public void theFirmwareClientComparesTheDevicesVersionThenDownloads() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FirmwareClient client = new FirmwareClient(server.baseUrl(), new FirmwareListener() {
            @Override public void onSuccess(String message) { outcome.append(message); }
            @Override public void onError(String message) { outcome.append("error:").append(message); }
        });
        client.setDeviceType(FirmwareClient.DeviceType.DEVICE_PG3);
        HashMap<String, String> params = new HashMap<>();
        params.put("firmwareversion", "1.9.2");
        assertEquals("A newer firmware is available.", JsonParser.parseString(outcome(() -> client.fetch(params)))
                .getAsJsonObject().get("message").getAsString());
        params.put("firmwareversion", "1.9.3");
        assertEquals("The firmware is up to date.", JsonParser.parseString(outcome(() -> client.fetch(params)))
                .getAsJsonObject().get("message").getAsString());
        params.put("firmwareversion", "1.9.x");
        assertEquals("{\"firmwareversion\":[\"Enter a valid version.\"]}", outcome(() -> client.fetch(params)));

        File dir = Files.createTempDirectory("fw").toFile();
        File saved = new File(dir, "precision-1.9.3.bin");
        assertEquals("{ 'status': '" + saved.getAbsolutePath() + "' }",
                outcome(() -> client.sendRequest("GET", String.format(client.downloadUrl, "precision"), new HashMap<>(), dir.getPath())));
        assertArrayEquals(Files.readAllBytes(PRECISION), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void theUpdaterAsksThePortalForTheProductsVersionThenDownloadsIt() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ApiRequest.baseUrlOverride = server.baseUrl();
        FirmwareUpdater updater = new FirmwareUpdater(false);
        updater.serialNumber = "SN-1";
        updater.productId = 12;
        updater.updateState = 5;
        updater.advanceStep();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.9.3", updater.pendingReleaseNotes.name);
        assertEquals(1009003, updater.pendingReleaseNotes.timestamp);
        updater.productId = 99;
        updater.updateState = 5;
        updater.advanceStep();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(updater.pendingReleaseNotes);

        File[] received = new File[1];
        updater.transferCallback = new FileReceiver() {
            @Override public void onFile(File file) { received[0] = file; }
            @Override public void onComplete() { }
        };
        updater.serialNumber = "SN-1";
        updater.productId = 7;
        updater.cacheDirectory = Files.createTempDirectory("fw").toString();
        updater.fileTransferRequested = true;
        updater.dlState = 5;
        updater.advanceDownloadStep();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(Files.readAllBytes(VIIIIVA), Files.readAllBytes(received[0].toPath()));
    }
}
