/*
 * Drives FileSaver over a DeviceSession2 against a PowerMeter holding three files: activity files
 * 5 and 7, and file 6 of another subtype. start() hosts the monitor, binds MonitorClient and
 * powers the meter on. Each test calls download() with a mode, which connects a session, wires the
 * saver to it and starts the directory read. The test then waits on the saver's flags, the files
 * in Download/viiiiva, the meter's file map and the dialogs. Modes 0 to 3 differ in whether files
 * are saved, erased or both, and mode 1 asks through dialogs that click() answers.
 */
package jobs.fit;

import static jobs.sensors.StandInLinks.await;
import static jobs.sensors.StandInLinks.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Environment;

import app.ble.profile.DeviceSession2;
import app.ble.profile.FileSaver;
import app.ble.profile.MonitorClient;
import app.bike.sensor.StringIds;

import jobs.sensors.StandInLinks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.sensors.PowerMeter;

/**
 * Activity files downloaded from the power meter stand-in through FileSaver over DeviceSession2,
 * started as the device settings' download starts it: the directory is read, each activity file
 * (data type 0x80, subtype 4) is saved to Download/viiiiva and, by mode, erased from the meter.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    Application app;
    Activity activity;
    MonitorClient client;
    PowerMeter meter;
    final byte[] first = bytes(40, 3);
    final byte[] second = bytes(20, 5);
    final byte[] other = bytes(12, 9);

    /**
     * Byte i is i*step cut to a byte, so the three contents differ and a file saved under the
     * wrong number fails assertArrayEquals.
     */
    static byte[] bytes(int length, int step) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) b[i] = (byte) (i * step);
        return b;
    }

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        StandInLinks.hostMonitor(app);
        client = MonitorClient.getInstance(app);
        run(100);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        meter = new PowerMeter("00:11:22:33:44:01", "Crank R", -60, true);
        meter.addFile(5, first);
        // Subtype 5 is not the activity subtype 4, so every test expects file 6 to stay on the
        // meter and never to be saved.
        meter.addFile(6, 0x80, 5, other);
        meter.addFile(7, second);
        meter.powerOn(app);
    }

    /** The session on the meter's own frame service (its UUIDs, blank in the app, given here). */
    DeviceSession2 session() {
        DeviceSession2 session = StandInLinks.ownService(new DeviceSession2(client, meter.address, null));
        List<int[]> states = new ArrayList<>();
        session.register((status, state) -> states.add(new int[]{status, state}));
        // Returns only once the listener has reported status 0 with state 2; await treats the null
        // from orElse as not yet.
        await(() -> states.stream().filter(s -> s[0] == 0 && s[1] == 2).findFirst().orElse(null));
        return session;
    }

    /** A saver registered and the directory read started, as SettingsPresenterImpl.showDownloadPrompt does. */
    FileSaver download(int mode, boolean confirmFirst) {
        DeviceSession2 session = session();
        FileSaver saver = new FileSaver(activity, session);
        saver.resourceClass = StringIds.class;
        saver.mode = (byte) mode;
        saver.confirmFirst = confirmFirst;
        // The saver joins the result listeners before beginTransfer(0) so that it receives the
        // directory reply; the index and data are reset so no earlier directory is reused.
        session.resultListeners.add(saver);
        session.directoryIndex = -1;
        session.directoryData = null;
        session.beginTransfer(0);
        saver.timestamp = System.currentTimeMillis();
        saver.onFinished = () -> { };
        return saver;
    }

    static File[] saved() {
        // listFiles returns null when the directory does not exist yet, which is turned into an
        // empty array so callers can count files.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "viiiiva").listFiles();
        return files == null ? new File[0] : files;
    }

    static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
    }

    @Test
    public void modeZeroSavesEachActivityFileAndKeepsThemOnTheMeter() throws Exception {
        FileSaver saver = download(0, false);
        // Conditions return true or null because await keeps polling until it gets a non-null
        // result.
        await(() -> saver.downloadedCount == 2 && !saver.running ? true : null);
        assertTrue(saver.completed);
        File[] files = saved();
        assertEquals(2, files.length);
        // listFiles gives no order; sorting by name puts file 5's file before file 7's, which the
        // two byte comparisons rely on.
        Arrays.sort(files);
        assertTrue(files[0].getName().endsWith("-0005.fit"));
        assertArrayEquals(first, Files.readAllBytes(files[0].toPath()));
        assertArrayEquals(second, Files.readAllBytes(files[1].toPath()));
        // Mode 0 erases nothing, so all three files, including file 6, remain.
        assertEquals(3, meter.files.size());
    }

    /** Mode 1 asks before the download and before each erase; a file kept stays on the meter. */
    @Test
    public void modeOneErasesOnlyTheFilesConfirmed() {
        FileSaver saver = download(1, true);
        await(() -> ShadowAlertDialog.getLatestAlertDialog());
        // The count of 2 leaves out file 6, so only subtype-4 files are offered.
        assertEquals("2 activity files to download.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        // The erase prompt for file 5 is only read once the download dialog is gone and the file
        // is on disk.
        await(() -> saver.dialog == null && saved().length == 1 ? ShadowAlertDialog.getLatestAlertDialog() : null);
        assertEquals("Erase file 5 from the device?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        await(() -> saved().length == 2 && !meter.files.containsKey(5) ? true : null);
        // Gives the saver time to move on and put up file 7's erase prompt, which the next
        // assertion reads.
        run(500);
        assertEquals("Erase file 7 from the device?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        await(() -> saver.running ? null : true);
        assertTrue(saver.completed);
        // File 5 was erased after the yes, file 7 was kept after the no, and file 6 was never
        // offered.
        assertEquals(Arrays.asList(6, 7), new ArrayList<>(meter.files.keySet()));
    }

    /** Mode 2 downloads and erases each activity file without asking. */
    @Test
    public void modeTwoDownloadsAndErasesSilently() {
        FileSaver saver = download(2, false);
        // One file left means both activity files were erased and only file 6 remains.
        await(() -> meter.files.size() == 1 && !saver.running ? true : null);
        assertTrue(saver.completed);
        assertEquals(2, saved().length);
        assertTrue(meter.files.containsKey(6));
    }

    /** Mode 3 erases the activity files and reads none. */
    @Test
    public void modeThreeErasesWithoutDownloading() {
        FileSaver saver = download(3, false);
        await(() -> meter.files.size() == 1 && !saver.running ? true : null);
        assertTrue(saver.completed);
        // Nothing reaches the download directory in mode 3, even though the meter's files are
        // erased.
        assertEquals(0, saved().length);
        assertTrue(meter.files.containsKey(6));
    }

    /** A listed file the meter can't read (0xC1): the run stops with the start error, nothing erased. */
    @Test
    public void aFileTheMeterCannotReadEndsTheRunWithAnError() {
        meter.files.remove(5);
        FileSaver saver = download(2, false);
        // ProgressDialog extends AlertDialog, so the instanceof check skips the progress dialog
        // and waits for the error dialog.
        await(() -> saver.dialog == null && ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog) ? true : null);
        assertEquals("File 5 could not be downloaded. The device did not start the transfer.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(saver.completed);
        assertFalse(saver.running);
        // Files 6 and 7 are the two left, so the failure on file 5 also kept file 7 from being
        // erased.
        assertEquals(2, meter.files.size());
    }
}
