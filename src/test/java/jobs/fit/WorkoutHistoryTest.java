/*
 * Exercises the Saved Workouts screen and the FIT viewer inside a running MainActivity. Tests
 * write FIT bytes built by ride(), or bytes that are not FIT, into FileSaver.downloadDir(). They
 * open FitManagerFragment, read rows through row() after forcing a layout, and open the viewer
 * with openViewer(), which waits for decoding. From there they swipe-delete with undo, switch the
 * plotted series, touch the plot, share by email and delete, then check the texts, plot values,
 * intents and files that result.
 */
package jobs.fit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.androidplot.xy.XYPlot;
import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.MainActivity;
import com.garmin.fit.BufferEncoder;
import com.garmin.fit.DateTime;
import com.garmin.fit.FileIdMesg;
import com.garmin.fit.RecordMesg;
import com.garmin.fit.SessionMesg;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import app.bike.sensor.FitEditorFragment;
import com.galmetix.app.gearconfig.start.Start;
import app.ble.profile.FileSaver;
import app.fit.files.FitManagerFragment;
import app.fit.files.FitManagerPresenter;
import app.fit.files.WorkoutHistoryFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/**
 * More -> Saved Workouts: the list of FIT files with their sizes, swipe to delete with undo, the
 * viewer's plots with max and average, route, share and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutHistoryTest {
    AppCompatActivity activity;

    /** A ride of 20 records: heart rate 120..158, speed 5..9.75 m/s, cadence 80..99, power 200..295 W, on a line of positions. */
    static byte[] ride() {
        BufferEncoder encoder = new BufferEncoder();
        FileIdMesg id = new FileIdMesg();
        id.setType(com.garmin.fit.File.ACTIVITY);
        id.setTimeCreated(new DateTime(1000000000L));
        encoder.write(id);
        // Record i is stamped at the base time plus i seconds, so record 10 holds 140 bpm, 7.5
        // m/s, 90 rpm, 250 W and distance 100, the values the viewer test reads at index 10.
        for (int i = 0; i < 20; i++) {
            RecordMesg record = new RecordMesg();
            record.setTimestamp(new DateTime(1000000000L + i));
            record.setHeartRate((short) (120 + 2 * i));
            record.setSpeed(5f + 0.25f * i);
            record.setCadence((short) (80 + i));
            record.setPower(200 + 5 * i);
            record.setDistance(10f * i);
            // Positions are in FIT's semicircle unit, degrees / 180 × 2^31; latitude climbs 0.001°
            // per record from 45.000 to 45.019 while longitude stays at 7°, which makes the route
            // a straight line.
            record.setPositionLat((int) ((45.0 + 0.001 * i) / 180.0 * Math.pow(2, 31)));
            record.setPositionLong((int) (7.0 / 180.0 * Math.pow(2, 31)));
            encoder.write(record);
        }
        SessionMesg session = new SessionMesg();
        session.setTimestamp(new DateTime(1000000020L));
        session.setTotalElapsedTime(20f);
        // The viewer test expects these session averages, 139.0 and 247.0, although the records'
        // own power mean is 247.5.
        session.setAvgHeartRate((short) 139);
        session.setMaxHeartRate((short) 158);
        session.setAvgPower(247);
        session.setMaxPower(295);
        encoder.write(session);
        // Each call encodes the same messages, so a fresh ride() serves as the expected length and
        // content.
        return encoder.close();
    }

    static File save(String name, byte[] bytes) throws IOException {
        File dir = FileSaver.downloadDir();
        // mkdirs makes sure the directory exists, because a fresh environment may not have it yet.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The services are hosted before MainActivity is built so the activity finds them during
        // setup.
        Start.hostServices(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens Saved Workouts as the More screen does. */
    FitManagerFragment openHistory() {
        FitManagerFragment history = new FitManagerFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, history, "FTMRWRHIST").addToBackStack("FTMRWRHIST").commit();
        idle();
        return history;
    }

    static String row(RecyclerView list, int position) {
        // Without an exact measure and layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.fitmgr_filelist_filename)).getText().toString();
    }

    /** Opens the viewer on a row and waits until its file is decoded. */
    FitEditorFragment openViewer(RecyclerView list, int position) {
        // row() is called for its layout side effect, so that the view holder exists before it is
        // clicked.
        row(list, position);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        FitEditorFragment viewer = (FitEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Polls for up to 100 × 20 ms = 2 s while loadState is 1, sleeping in real time as well as
        // advancing the looper; a file that fails to load leaves the state at 1, so that case
        // waits the full time.
        for (int i = 0; i < 100 && viewer.loadState == 1; i++) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return viewer;
    }

    @Test
    public void savedWorkoutsListWithSizesAndSwipeDeletesWithUndo() throws IOException {
        save("ride-a.fit", ride());
        // Three thousand zero bytes are not a valid FIT file, yet they are listed, so the list
        // goes by file name and size only.
        save("ride-b.fit", new byte[3000]);
        save("notes.txt", new byte[10]);
        WorkoutHistoryFragment view = (WorkoutHistoryFragment) openHistory().presenter;
        FitManagerPresenter presenter = (FitManagerPresenter) view.workoutView;
        RecyclerView list = view.historyList;

        // Only the two .fit files count; notes.txt is left out.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("ride-a.fit " + ride().length + " B", row(list, 0));
        // 3000 bytes are expected as "2 KB", which matches 3000 / 1024 = 2.93 rounded down.
        assertEquals("ride-b.fit 2 KB", row(list, 1));

        // swiped left: the row goes, the file stays until the snackbar ends
        presenter.removeFile(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("ride-b.fit 2 KB", row(list, 0));
        Snackbar snackbar = view.snackbar;
        // The snackbar's action button is the undo; idle() lets the restored row reach the
        // adapter.
        snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        idle();
        assertEquals("ride-a.fit " + ride().length + " B", row(list, 0));
        assertEquals("ride-b.fit 2 KB", row(list, 1));
        assertTrue(new File(FileSaver.downloadDir(), "ride-a.fit").exists());

        presenter.removeFile(1);
        // Dismissing the snackbar without undo lets the pending deletion go through, so ride-b.fit
        // is gone from disk.
        view.snackbar.dismiss();
        idle();
        assertFalse(new File(FileSaver.downloadDir(), "ride-b.fit").exists());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void viewerPlotsEachSeriesWithMaxAndAverageAndShowsTheRoute() throws IOException {
        save("ride-a.fit", ride());
        RecyclerView list = ((WorkoutHistoryFragment) openHistory().presenter).historyList;
        FitEditorFragment viewer = openViewer(list, 0);
        assertEquals(2, viewer.loadState);
        // size() counts the 20 decoded records.
        assertEquals(20, viewer.size());

        assertEquals("bpm", viewer.unitsView.getText().toString());
        // The first series shown is heart rate; its maximum is 120 + 2 × 19 = 158.
        assertEquals("158.0", viewer.maxView.getText().toString());
        assertEquals("139.0", viewer.avgView.getText().toString());
        assertEquals(140f, viewer.getY(10).floatValue(), 0.01f);

        Spinner series = viewer.getView().findViewById(R.id.fit_datatype);
        // The spinner positions used here are 3 power, 1 speed, 2 cadence, 4 distance and 5 route,
        // each checked at record 10.
        series.setSelection(3);
        idle();
        assertEquals("Watts", viewer.unitsView.getText().toString());
        assertEquals("295.0", viewer.maxView.getText().toString());
        assertEquals("247.0", viewer.avgView.getText().toString());
        assertEquals(250f, viewer.getY(10).floatValue(), 0.01f);

        series.setSelection(1);
        idle();
        assertEquals("m/s", viewer.unitsView.getText().toString());
        assertEquals(7.5f, viewer.getY(10).floatValue(), 0.01f);
        series.setSelection(2);
        idle();
        assertEquals(90f, viewer.getY(10).floatValue(), 0.01f);
        series.setSelection(4);
        idle();
        assertEquals(100f, viewer.getY(10).floatValue(), 0.01f);

        series.setSelection(5);
        idle();
        // The route view swaps the plot for the map, with one polyline point per record.
        assertEquals(View.VISIBLE, viewer.mapView.getVisibility());
        assertEquals(View.GONE, viewer.plot.getVisibility());
        assertEquals(20, viewer.chartData.polylines.get(0).getPoints().size());
        LatLng centre = viewer.chartData.getCameraPosition().target;
        // The camera centres between the first and last latitudes: (45.000 + 45.019) / 2 =
        // 45.0095.
        assertEquals(45.0095, centre.latitude, 0.0001);
        assertEquals(7.0, centre.longitude, 0.0001);
    }

    /** A touch on the plot 10.8 s into the ride reads out the nearest record, the 11th: 142 bpm. */
    @Test
    public void touchOnThePlotReadsOutTheNearestRecord() throws IOException {
        save("ride-a.fit", ride());
        FitEditorFragment viewer = openViewer(((WorkoutHistoryFragment) openHistory().presenter).historyList, 0);
        XYPlot plot = viewer.plot;
        // The plot is measured, laid out and drawn once so that its grid rectangle exists and
        // screen and series coordinates can be converted.
        plot.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        plot.layout(0, 0, 1000, 600);
        plot.draw(new Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888)));
        float x = plot.seriesToScreenX(1000000010.8);
        float y = plot.getGraph().getGridRect().centerY();
        plot.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Converting the touch point back checks that it landed at 10.8 s within 0.05 s.
        assertEquals(1000000010.8, plot.screenToSeriesX(x).doubleValue(), 0.05);
        // 10.8 s is 0.2 s from record 11 and 0.8 s from record 10, so record 11's 120 + 2 × 11 =
        // 142 bpm is read out.
        assertEquals("142.0", viewer.startView.getText().toString());
    }

    @Test
    public void viewerSharesTheFileByEmailAndDeletesIt() throws IOException {
        File file = save("ride-a.fit", ride());
        RecyclerView list = ((WorkoutHistoryFragment) openHistory().presenter).historyList;
        FitEditorFragment viewer = openViewer(list, 0);
        Uri uri = viewer.fileUri;

        viewer.getView().findViewById(R.id.fit_emailbutton).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits of the request code are compared.
        assertEquals(16705, chooser.requestCode & 0xFFFF);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps the ACTION_SEND intent, which carries the file's URI and subject.
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Workout file ride-a.fit", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Sharing leaves the file's bytes as they were.
        assertArrayEquals(ride(), Files.readAllBytes(file.toPath()));

        viewer.getView().findViewById(R.id.fit_deletebutton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete ride-a.fit?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        // After the delete the viewer leaves, and the list fragment is back in the content frame.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof FitManagerFragment);
    }

    @Test
    public void aFileThatIsNoFitFileGivesTheLoadError() throws IOException {
        // Fourteen bytes that are not FIT content: decoding fails, loadState stays at 1, and
        // openViewer waits out its full time before the error dialog is checked.
        save("broken.fit", new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14});
        RecyclerView list = ((WorkoutHistoryFragment) openHistory().presenter).historyList;
        FitEditorFragment viewer = openViewer(list, 0);
        assertEquals(1, viewer.loadState);
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.fit_dialog_load_error_msg), shadowOf(error).getMessage().toString());
    }
}
