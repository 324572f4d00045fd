package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.firmware.update.FirmwareListener;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    HttpServer server;
    final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    final StringBuilder outcome = new StringBuilder();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/updates/newest.php", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] reply = "{\"version\":\"1.2\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.createContext("/updates/update.php", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"fw.bin\"");
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    ApiClient client() {
        // The request runs at once on the calling thread; its result is then posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return new ApiClient("http://127.0.0.1:" + server.getAddress().getPort(), new FirmwareListener() {
            @Override public void onSuccess(String message) { outcome.append("ok:").append(message); }
            @Override public void onError(String message) { outcome.append("error:").append(message); }
        });
    }

    void await() throws InterruptedException {
        for (int i = 0; i < 100 && outcome.length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void formPostReportsTheResponse() throws Exception {
        ApiClient client = client();
        HashMap<String, String> form = new HashMap<>();
        form.put("serial", "A 1");
        client.post(client.newestUrl, form, null);
        await();
        assertEquals("serial=A+1", bodies.poll(5, TimeUnit.SECONDS));
        assertEquals("ok:{\"version\":\"1.2\"}", outcome.toString());
    }

    @Test
    public void binaryResponseIsSavedUnderItsName() throws Exception {
        File dir = Files.createTempDirectory("fw").toFile();
        ApiClient client = client();
        client.post(client.updateUrl, new HashMap<>(), dir.getPath());
        await();
        File saved = new File(dir, "fw.bin");
        assertEquals("ok:{ 'result': '" + saved.getAbsolutePath() + "' }", outcome.toString());
        assertEquals(3, saved.length());
    }

    @Test
    public void failedRequestReportsAnError() throws Exception {
        ApiClient client = client();
        client.post(client.cmacUrl, new HashMap<>(), null);
        await();
        assertTrue(outcome.toString(), outcome.toString().startsWith("error:"));
    }
}
