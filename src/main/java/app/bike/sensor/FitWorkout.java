/*
 * Reads a FIT stream into per-record samples and summary statistics. A FitLoadTask decodes the
 * stream off the main thread with a RecordListener, which hands each decoded message to
 * processMessage. processMessage sorts messages into lists, keeps running minima and maxima from
 * record messages, and takes averages, distance and the time label from session messages. When the
 * task completes it updates the FitEditorFragment stored in host, then closes and drops the input,
 * so a workout is loaded only once. speedAt and distanceAt read single records for the chart
 * sources.
 */
package app.bike.sensor;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;

import com.galmetix.app.gearconfig.R;

import app.data.records.DateTime;
import app.data.records.FitDecoder;
import app.data.records.FitRecord;
import app.data.records.FitSessionMessage;
import app.data.records.Mesg;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FitWorkout{

    public interface FitHost {}

    /**
     * Set by either constructor and consumed by FitLoadTask, which closes it and sets it to null
     * once the load finishes.
     */
    public BufferedInputStream input = null;


    /**
     * All three lists stay null until the first message reaches processMessage, so getRecordCount,
     * speedAt and distanceAt treat null as an empty workout.
     */
    public ArrayList<FitRecord> records = null;
    public ArrayList<Mesg> lapMessages = null;
    public ArrayList<Mesg> sessionMessages = null;

    // Date and time of the session, followed by its duration
    public String timeText = "";

    // Various statistics
    public float maxHeartRate = 0.0f;
    /**
     * Maxima start at 0 and only grow through Math.max, so a workout that never carries a value
     * reports 0 for it.
     */
    public float maxSpeed = 0.0f;
    public float maxCadence = 0.0f;
    public float maxPower = 0.0f;
    /**
     * Minima start as NaN so that the first record carrying the value always replaces them;
     * getMinSpeed and the chart sources map a NaN that is left behind to 0.
     */
    public float minHeartRate = Float.NaN;

    public float minSpeed = Float.NaN;
    public float minCadence = Float.NaN;
    public float minPower = Float.NaN;

    /**
     * Averages come only from a session message and are overwritten, not combined, when several
     * session messages arrive.
     */
    public float avgHeartRate = 0.0f;
    public float avgSpeed = 0.0f;
    public float avgCadence = 0.0f;
    public float avgPower = 0.0f;

    /**
     * Taken from a session's total_distance field; stays 0 when no session message carries one.
     */
    public float totalDistance = 0.0f;

    // Latitude/longitude in degrees of each record that has a position
    public List<HashMap<String, Float>> laps = new ArrayList<>();

    /**
     * onPostExecute casts host to FitEditorFragment, so any host set here must be one, or that
     * cast throws ClassCastException.
     */
    public FitHost host = null;

    /**
     * Constructor
     * @param file file object
     * @throws FileNotFoundException if the file cannot be opened
     */
    public FitWorkout(File file) throws FileNotFoundException {
        // Throws before any state is set if the file cannot be opened; the buffered stream stays
        // open until FitLoadTask closes it.
        input = new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * Constructor
     * @param stream input stream
     */
    public FitWorkout(InputStream stream) {
        input = new BufferedInputStream(stream);
    }

    /**
     * Async task to load fit file
     */
    public static class FitLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Weak, so a pending task does not keep the workout alive; if it has been collected,
         * doInBackground returns false and onPostExecute skips all work.
         */
        public WeakReference<FitWorkout> activity;

        /**
         * Constructor
         * @param context workout to load
         * @param listener ignored
         */
        public FitLoadTask(FitWorkout context, RecordListener listener){
            super();
            activity = new WeakReference<>(context);
        }

        /**
         * Asynchronously load fit file
         * @param params params
         * @return load boolean
         */
        @Override
        public Boolean doInBackground(Void... params){
            FitWorkout activity = this.activity.get();
            boolean loadSuccess = false;

            if(activity != null) {

                try {
                    // FitDecoder pushes each decoded message to a new RecordListener, which fills
                    // this workout through processMessage; any exception leaves loadSuccess false,
                    // but messages processed before it stay in the lists.
                    loadSuccess = new FitDecoder().read(activity.input,
                            new RecordListener(activity));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return loadSuccess;
        }

        /**
         * On finish, cleanup existing data
         * @param loadSuccess overall success of load
         */
        @Override
        public void onPostExecute(Boolean loadSuccess) {
            // Runs on the main thread after doInBackground, so the fragment's dialogs and views
            // can be touched here.
            FitWorkout activity = this.activity.get();

            if(activity != null){

                if(activity.host != null) {

                    FitEditorFragment fragment = (FitEditorFragment) activity.host;

                    // Dismiss loading dialog
                    if(fragment.loadingDialog != null){
                        fragment.loadingDialog.dismiss();
                        fragment.loadingDialog = null;
                    }

                    // File load failed
                    if(!loadSuccess && fragment.activity != null){

                        // A failed load shows a cancelable error dialog; its ReloadDismissListener
                        // is invoked when the dialog is dismissed.
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                new ContextThemeWrapper(
                                        fragment.activity, R.style.Dialog4iiiiCustom));

                        builder.setTitle(fragment.getText(R.string.fit_dialog_title))
                                .setMessage(fragment.getText(R.string.fit_dialog_load_error_msg))
                                .setCancelable(true)
                                .setOnDismissListener(new ReloadDismissListener(fragment));

                        builder.show();

                    // File loaded. Data is ready for plotting
                    }else if(loadSuccess && fragment.plot != null && fragment.activity != null &&
                            fragment.workout != null){

                        // Attach chart data
                        if (fragment.chartData != null) {
                            // Chart data is handed over before refreshPlot so the redraw uses it.
                            fragment.onMapReady(fragment.chartData);
                        }

                        fragment.refreshPlot();

                        // Places the base marker and the start label at the middle sample; with 9
                        // samples, size()/2 is 4. The label text is set only when that sample's y
                        // value is non-null.
                        fragment.baseMarker.setValue(fragment.getX(fragment.size()/2));
                        if(fragment.getY(fragment.size()/2) != null) {
                            fragment.startView.setText(String.format(Locale.getDefault(), "%1.1f",
                                    fragment.getY(fragment.size() / 2).floatValue()));
                        }

                        fragment.plot.redraw();
                        fragment.loadState = 2;

                    }

                    // Clearing host drops the workout's link to the fragment after both success
                    // and failure.
                    activity.host = null;
                }

                // Close input
                if(activity.input != null){
                    // The input is closed even when host was null; once it is nulled, this workout
                    // cannot read its stream again.
                    try {
                        activity.input.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                    activity.input = null;
                }

            }
        }
    }

    /**
     * Get record count
     * @return number of records in the data
     */
    public int getRecordCount() {
        return records == null? 0 : records.size();
    }

    /**
     * Process message
     * @param workout workout object to take care of processing of message
     * @param mesg mesg
     */
    public static void processMessage(FitWorkout workout, Mesg mesg) {

        // Lists are created on the first message, so an empty decode leaves them null.
        if(workout.records == null){
            workout.records = new ArrayList<>();
        }

        if(workout.lapMessages == null) {
            workout.lapMessages = new ArrayList<>();
        }

        if(workout.sessionMessages == null){
            workout.sessionMessages = new ArrayList<>();
        }

        // Messages are routed by num; any num not listed here is ignored.
        switch (mesg.num) {
            case 0:
            case 23:
                workout.lapMessages.add(mesg);
                break;
            case 20:
                // Each record updates the running extremes and is then appended, so records keep
                // decode order and an index matches a chart sample.
                FitRecord added = new FitRecord(mesg);
                if(added.getSpeed() != null &&
                        (Float.isNaN(workout.minSpeed) || added.getSpeed() < workout.minSpeed)){
                    workout.minSpeed = added.getSpeed();
                }

                if(added.getCadence() != null &&
                        (Float.isNaN(workout.minCadence) ||
                                added.getCadence().floatValue() < workout.minCadence)){
                    workout.minCadence = added.getCadence().floatValue();
                }

                if(added.getPower() != null &&
                        (Float.isNaN(workout.minPower) ||
                                added.getPower().floatValue() < workout.minPower)){
                    workout.minPower = added.getPower().floatValue();
                }

                if(added.getHeartRate() != null &&
                        (Float.isNaN(workout.minHeartRate) ||
                                added.getHeartRate().floatValue() < workout.minHeartRate)){
                    workout.minHeartRate = added.getHeartRate().floatValue();
                }

                if(added.getHeartRate() != null)
                    workout.maxHeartRate = Math.max(workout.maxHeartRate, added.getHeartRate().floatValue());

                if(added.getSpeed() != null)
                    workout.maxSpeed = Math.max(workout.maxSpeed, added.getSpeed().floatValue());

                if(added.getCadence() != null)
                    workout.maxCadence = Math.max(workout.maxCadence, added.getCadence().floatValue());
                if(added.getPower() != null)
                    workout.maxPower = Math.max(workout.maxPower, added.getPower().floatValue());

                // Positions are stored in semicircles
                if(added.getFieldIntegerValue(0, 0, 65535) != null &&
                        added.getFieldIntegerValue(1, 0, 65535) != null){
                    HashMap<String, Float> lap = new HashMap<>();
                    lap.put("latitude", (float)(added.getFieldIntegerValue(0, 0, 65535).intValue()
                            /(Math.pow(2.0, 31)) * 180.0));
                    lap.put("longitude", (float)(added.getFieldIntegerValue(1, 0, 65535).intValue()
                            /(Math.pow(2.0, 31)) * 180.0));
                    workout.laps.add(lap);
                }

                workout.records.add(added);
                break;
            case 18:
            case 19:
            case 21:
            case 34:
                workout.sessionMessages.add(mesg);

                // Only num 18 is parsed as a session; the other nums in this group are only stored
                // in sessionMessages.
                if(mesg.num == 18) {
                    Mesg session = new FitSessionMessage(mesg);

                    // Each field is checked by name and then read by number; session maxima are
                    // merged with the record-derived maxima through Math.max, while averages and
                    // distance replace earlier values.
                    if(session.getFieldByName("max_heart_rate") != null)
                        workout.maxHeartRate = Math.max(
                                workout.maxHeartRate,
                                session.getFieldShortValue(17, 0, 65535).shortValue());

                    if(session.getFieldByName("avg_heart_rate") != null)
                        workout.avgHeartRate = session.getFieldShortValue(16, 0, 65535).shortValue();

                    if(session.getFieldByName("max_speed") != null)
                        workout.maxSpeed = Math.max(workout.maxSpeed,
                                session.getFieldFloatValue(15, 0, 65535).floatValue());

                    if(session.getFieldByName("avg_speed") != null)
                        workout.avgSpeed = session.getFieldFloatValue(14, 0, 65535);

                    if(session.getFieldByName("max_cadence") != null)
                        workout.maxCadence = Math.max(workout.maxCadence,
                                session.getFieldShortValue(19, 0, 65535).shortValue());

                    if(session.getFieldByName("avg_cadence") != null)
                        workout.avgCadence = session.getFieldShortValue(18, 0, 65535).shortValue();

                    if(session.getFieldByName("max_power") != null)
                        workout.maxPower = Math.max(workout.maxPower,
                                session.getFieldIntegerValue(21, 0, 65535).intValue());

                    if(session.getFieldByName("avg_power") != null)
                        workout.avgPower = session.getFieldIntegerValue(20, 0, 65535).intValue();

                    if(session.getFieldByName("total_distance") != null)
                        workout.totalDistance = session.getFieldFloatValue(9, 0, 65535);

                    DateTime workoutTime;
                    // timeText is replaced here, so a later session message with a timestamp
                    // discards earlier text; without a timestamp the duration is appended to
                    // whatever timeText holds, which gives a leading space on the empty default.
                    if(session.getFieldByName("timestamp") != null) {
                        // Get workout time/date
                        workoutTime = new DateTime(
                                session.toDateTime(session.getFieldLongValue(253, 0, 65535)));

                        workout.timeText = workoutTime.toString();
                    }

                    // The duration picks its unit by size: 600 s gives " (600 sec)", 1500 s gives
                    // " (25.0 min)" and 9000 s gives " (2.5 hrs)"; the limits 600 and 7200 belong
                    // to the smaller unit.
                    if(session.getFieldByName("total_elapsed_time") != null){
                        // Get workout duration
                        float elapsedTime = session.getFieldFloatValue(7, 0, 65535);

                        // Show durations up to 10 minutes in secs
                        if(elapsedTime <= 600.0f)
                            workout.timeText += String.format(Locale.getDefault(), " (%1.0f sec)", elapsedTime);

                            // Show durations up to 2 hours in mins
                        else if(elapsedTime <= 3600.0f * 2)
                            workout.timeText += String.format(Locale.getDefault(), " (%1.1f min)", elapsedTime / 60.0f);

                            // Show durations over 2 hours in hours
                        else
                            workout.timeText += String.format(Locale.getDefault(), " (%1.1f hrs)", elapsedTime / 3600.0f);
                    }
                }

                break;
        }
    }

    /**
     * Get speed at i'th index
     * @param i index
     * @return speed
     */
    public float speedAt(int i){
        // An empty or never-loaded workout gives 0 for any index instead of throwing.
        if(records == null || records.size() == 0){
            return 0.0f;
        }

        // A negative index, a null record or a record without speed throws
        // IndexOutOfBoundsException, so callers must only ask for records that carry speed.
        if(i > records.size() || i < 0 || records.get(i) == null){
            throw new IndexOutOfBoundsException();
        }

        if(records.get(i).getSpeed() == null){
            throw new IndexOutOfBoundsException();
        }

        // The Float from getSpeed is unboxed, which is safe only because the null case was
        // rejected above.
        return records.get(i).getSpeed();
    }

    /**
     * Maps the NaN start value, which is left when no record carried a speed, to 0 for range
     * calculations.
     */
    public float getMinSpeed() {
        if (Float.isNaN(minSpeed)) {
            return 0.0f;
        }
        return minSpeed;
    }

    /**
     * Get distance at i'th index for plotting
     * @param i index
     * @return distance at i'th index
     */
    public float distanceAt(int i){

        if(records == null || records.size() == 0){
            return 0.0f;
        }

        if(i > records.size() || i < 0 || records.get(i) == null){
            throw new IndexOutOfBoundsException();
        }

        // Distance is read from field 5 of the record; a record without it throws
        // IndexOutOfBoundsException, the same as a missing speed in speedAt.
        if(records.get(i).getFieldFloatValue(5, 0, 65535) == null){
            throw new IndexOutOfBoundsException();
        }

        return records.get(i).getFieldFloatValue(5, 0, 65535);
    }



}
