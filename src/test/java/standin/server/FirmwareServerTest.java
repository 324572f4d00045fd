/*
 * Checks FirmwareUpdater against a StandInServer: the test sets the updater's public fields and
 * step state itself, calls one step, then idles the main looper for the reply. It first looks up
 * release notes for a known and an unknown product id. It then runs a download and compares the
 * received file with a fixture byte for byte.
 */
package standin.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.store.FileReceiver;
import app.store.FirmwareUpdater;
import app.store.api.ApiRequest;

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

@RunWith(RobolectricTestRunner.class)
public class FirmwareServerTest {
    /**
     * Resolved against the working directory of the test run.
     */
    static final Path VIIIIVA = Paths.get("stubs/standin/server/firmware/viiiiva-2.4.1.bin");
    StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void stop() {
        server.stop();
        // The override is static, so it is cleared for later tests.
        ApiRequest.baseUrlOverride = null;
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
        // The same step run again for product 99 leaves no pending notes.
        updater.productId = 99;
        updater.updateState = 5;
        updater.advanceStep();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(updater.pendingReleaseNotes);

        // A one-element array, so the anonymous receiver can hand back the file.
        File[] received = new File[1];
        updater.transferCallback = new FileReceiver() {
            @Override public void onFile(File file) { received[0] = file; }
            @Override public void onComplete() { }
        };
        updater.serialNumber = "SN-1";
        updater.productId = 7;
        // A fresh temporary directory each run, so no earlier file can be what is compared.
        updater.cacheDirectory = Files.createTempDirectory("fw").toString();
        updater.fileTransferRequested = true;
        updater.dlState = 5;
        updater.advanceDownloadStep();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(Files.readAllBytes(VIIIIVA), Files.readAllBytes(received[0].toPath()));
    }
}
