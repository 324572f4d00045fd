/*
 * Shows one workout file, which onResume loads into a FitWorkout from a content Uri or from
 * FileSaver.downloadDir() while a progress dialog is up. The fragment is itself the XYSeries the
 * plot draws. getX reads field 253 of each record, and getY asks the SeriesProvider picked by the
 * spinner. One spinner position swaps the plot for a map of lap positions. Touching the plot finds
 * the record nearest the touched x and moves a marker there. The email and delete buttons act on
 * the same fileName and fileUri, and every dialog path that leaves the editor goes through
 * popBackStack.
 */
package app.bike.sensor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.androidplot.ui.VerticalPosition;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.XValueMarker;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.galmetix.app.gearconfig.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import app.ble.profile.FileSaver;
import app.util.PacketCodec;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * fragment class for FitWorkout instance
 */
public class FitEditorFragment extends Fragment
        implements XYSeries, FitWorkout.FitHost, OnMapReadyCallback {

    public static final String TAG = FitEditorFragment.class.getSimpleName();

    /**
     * callback interface for series data
     */
    public interface SeriesProvider {
        /**
         * @param i x-index in series
         * @return y-value
         */
        float getValueAt(int i);

        float getRangeMin();

        float getRangeMax();

        float getAvg();

        float getMax();

        String getUnitLabel();
    }

    public ProgressDialog loadingDialog = null;

    public XYPlot plot = null;
    public XValueMarker baseMarker = null;
    /**
     * Starts as null, so move events do nothing until an ACTION_DOWN points it at baseMarker.
     */
    public XValueMarker activeMarker = null;
    public MapView mapView = null;
    public AppCompatActivity activity = null;
    public FitWorkout workout = null;
    /**
     * Spinner position used as the index into mSeriesProvider. The map position (5) leaves it
     * unchanged.
     */
    public int selectedIndex = 0;
    /**
     * Built lazily by getSeriesProvider and kept for the fragment's lifetime.
     */
    public SeriesProvider mSeriesProvider[] = null;

    public TextView startView = null;
    public TextView endView = null;
    public TextView unitsView = null;
    public TextView maxView = null;
    public TextView avgView = null;

    /**
     * fileName names the file in FileSaver.downloadDir(). When fileUri is set, onResume reads from
     * the Uri instead.
     */
    public String fileName = null;
    public Uri fileUri = null;
    /**
     * onResume loads only when this is 0 and then sets it to 1. When it is 2 and a plot exists,
     * onResume just redraws. onCreateView resets it to 0.
     */
    public int loadState = 0;

    public GoogleMap chartData = null;

    /**
     * Read from WorkoutUnitPrefs in onStart. It keeps its previous value when no prefs instance is
     * returned.
     */
    public int unit = 0;

    public FitEditorFragment() {
    }

    /**
     * Draws the lap positions as one red line and centres the camera on their mean position; a
     * workout without positions leaves the map as it is.
     */
    @Override
    public void onMapReady(GoogleMap chartData) {
        float avgLatitude = 0;
        float avgLongitude = 0;
        this.chartData = chartData;
        if (workout != null && workout.laps != null && !workout.laps.isEmpty()) {
            PolylineOptions lineOptions = new PolylineOptions();
            lineOptions.geodesic(true);
            lineOptions.color(Color.RED);
            lineOptions.width(5);
            for (int i = 0; i < workout.laps.size(); i++) {
                Float latitude = workout.laps.get(i).get("latitude");
                Float longitude = workout.laps.get(i).get("longitude");
                avgLatitude += latitude;
                avgLongitude += longitude;
                LatLng position = new LatLng(latitude, longitude);
                lineOptions.add(position);
            }
            chartData.addPolyline(lineOptions);
            // Zoom 16 becomes the floor, and the camera below uses the same level.
            chartData.setMinZoomPreference(16);

            // Mean of all lap positions. For example, laps at latitudes 10 and 12 give 11.
            LatLng avgPosition = new LatLng(avgLatitude / workout.laps.size(),
                    avgLongitude / workout.laps.size());
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(avgPosition, 16);
            chartData.moveCamera(cameraUpdate);
        }
        // The map view is resumed whether or not any laps were drawn.
        mapView.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // View references are dropped here. The map is destroyed and the GoogleMap cleared, so
        // nothing outlives the destroyed view hierarchy.
        this.startView = null;
        this.endView = null;
        this.unitsView = null;
        this.maxView = null;
        this.avgView = null;
        if (mapView != null) {
            mapView.removeAllViews();
            mapView.onDestroy();
            mapView = null;
        }
        if (chartData != null) {
            chartData.setMyLocationEnabled(false);
            chartData.clear();
            chartData = null;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // activity is null from here on, so popBackStack and the dialogs that use it need the
        // fragment to be attached.
        this.activity = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity)
            this.activity = (AppCompatActivity) context;
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // 16705 is the request code the email chooser is started with. On return, whichever of
        // plot or map is visible is redrawn.
        if (reqCode == 16705) {
            if ((plot != null) && (plot.getVisibility() == View.VISIBLE)) {
                plot.invalidate();
            } else if ((mapView != null) && (mapView.getVisibility() == View.VISIBLE)) {
                mapView.invalidate();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        WorkoutUnitPrefs prefs = WorkoutUnitPrefs.getInstance(this.getActivity());
        if (prefs != null)
            unit = prefs.getUnit();
    }

    /**
     * on resume, request a load task for the workout data
     */
    @Override
    public void onResume() {
        super.onResume();

        if (fileName != null && (loadState == 0)) {
            // The progress dialog is indeterminate and cannot be cancelled. It stays up after a
            // successful start of the load, since only the failure path below dismisses it here.
            loadingDialog = ProgressDialog.show(activity, null,
                    getString(R.string.fit_loadfile), true, false);
            loadingDialog.show();

            boolean ret = false;
            try {
                // A content Uri takes precedence over a file in the download directory.
                if (fileUri != null) {
                    workout = new FitWorkout(activity.getContentResolver().openInputStream(fileUri));
                } else {
                    workout = new FitWorkout(new File(FileSaver.downloadDir(), fileName));
                }
                // host is set before the load task starts, so the workout reports to this fragment
                // through FitHost.
                workout.host = this;
                new FitWorkout.FitLoadTask(workout, null).execute();
                ret = true;
            } catch (FileNotFoundException fx) {
                fx.printStackTrace();
                ret = false;
                workout = null;
            }

            // On failure, the error dialog's dismiss listener pops the back stack, and loadState
            // stays 0.
            if (!ret) {
                loadingDialog.dismiss();
                loadingDialog = null;
                AlertDialog.Builder adbldr = new AlertDialog.Builder(
                        new ContextThemeWrapper(activity,
                                R.style.Dialog4iiiiCustom));
                adbldr.setTitle(this.getText(R.string.fit_dialog_title))
                        .setMessage(this.getText(R.string.fit_dialog_load_error_msg))
                        .setCancelable(true)
                        .setOnDismissListener(new DismissRedrawListener(this));

                adbldr.show();
                loadState = 0;

            } else
                loadState = 1;
        } else if ((plot != null) && (loadState == 2))
            plot.redraw();
    }

    /**
     * redraws the plot for the currently selected data series
     */
    public final void refreshPlot() {
        // Does nothing until both a plot and a loaded workout exist.
        if ((plot == null) || (workout == null))
            return;

        if (workout != null)
            plot.setTitle(getTitle());

        // All figures come from the provider for selectedIndex. An out-of-range index yields the
        // empty provider, so every figure is 0 and the unit label is blank.
        float min = getSeriesProvider(selectedIndex).getRangeMin();
        float max = getSeriesProvider(selectedIndex).getRangeMax();
        float max2 = getSeriesProvider(selectedIndex).getMax();
        float avg = getSeriesProvider(selectedIndex).getAvg();
        String units = getSeriesProvider(selectedIndex).getUnitLabel();

        LineAndPointFormatter sf;
        sf = new LineAndPointFormatter();
        sf.setPointLabelFormatter(new PointLabelFormatter());
        sf.configure(activity,
                R.xml.fit_lineformatother);

        // This fragment is the only series, drawn with the range fixed to the provider's min and
        // max.
        plot.clear();
        plot.addSeries(this, sf);
        plot.setRangeBoundaries(min, max, BoundaryMode.FIXED);
        plot.redraw();

        if (unitsView != null)
            unitsView.setText(units);

        // A maximum of 0 or below shows as blank instead of a number. Average is treated the same
        // way below.
        if (maxView != null) {
            if (max2 > 0)
                maxView.setText(String.format(Locale.getDefault(),
                        "%1.1f", max2));
            else
                maxView.setText(activity.getString(R.string.blank));
        }

        if (avgView != null) {
            if (avg > 0)
                avgView.setText(String.format(Locale.getDefault(),
                        "%1.1f", avg));
            else
                avgView.setText(activity.getString(R.string.blank));
        }

        // Clears the value that touch selection writes into startView.
        if (startView != null)
            startView.setText(activity.getString(R.string.blank));

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fit_editor, container, false);

        Button email = (Button) view.findViewById(R.id.fit_emailbutton);

        if (email != null)
            email.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent emailIntent = null;
                    String errmsg = null;
                    // EMAIL defaults to an empty string. If the prefs lookup returns null, the
                    // recipient entry is null.
                    SharedPreferences prefs = PacketCodec.getPreferences(FitEditorFragment.this.activity);
                    String emailAddress = null;
                    if (prefs != null)
                        emailAddress = prefs.getString("EMAIL", "");

                    // Without a fileName, no intent is built and the no-selection message is
                    // shown.
                    if (fileName != null) {
                        emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
                        File file = new File(FileSaver.downloadDir(), fileName);
                        // Existence is checked on the download-directory file, even when fileUri
                        // will be attached.
                        if (file.exists()) {
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                                    String.format(getString(R.string.filesave_send_subject), fileName));
                            emailIntent.putExtra(Intent.EXTRA_TEXT,
                                    String.format(getString(R.string.filesave_send_body),
                                            fileName, SimpleDateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis()))));
                            // Below N a file Uri is attached. From Q the stored fileUri, when
                            // set, is attached as is. Otherwise a FileProvider Uri is built, whose
                            // authority must match a provider declared under packageName +
                            // ".provider".
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fileUri != null)
                                emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                            else {
                                String auth = activity.getApplicationContext().getPackageName() + ".provider";
                                Uri fileURI = FileProvider.getUriForFile(activity, auth, file);
                                emailIntent.putExtra(Intent.EXTRA_STREAM, fileURI);
                            }
                            errmsg = null;
                        } else {
                            errmsg = getString(R.string.fitmgr_dialog_missing);
                            emailIntent = null;
                        }

                    } else
                        errmsg = getString(R.string.fitmgr_dialog_noselection);

                    if (emailIntent != null) {
                        emailIntent.setType(getString(R.string.filesave_send_type));
                        // The read grant lets the receiving app open the attached content Uri.
                        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Started with request code 16705, which onActivityResult uses to redraw
                        // the visible view.
                        startActivityForResult(Intent.createChooser(emailIntent,
                                getText(R.string.filesave_send_chooser)),
                                16705);
                    }

                    // errmsg is set only on the paths that built no intent, so at most one of
                    // these blocks runs.
                    if (errmsg != null) {
                        AlertDialog.Builder adbldr = new AlertDialog.Builder(
                                new ContextThemeWrapper(activity,
                                        R.style.Dialog4iiiiCustom));
                        adbldr.setTitle(FitEditorFragment.this.getString(R.string.fitmgr_dialog_title))
                                .setMessage(errmsg)
                                .setCancelable(true);

                        adbldr.show();
                    }

                }

            });

        Button delete = (Button) view.findViewById(R.id.fit_deletebutton);
        if (delete != null)
            delete.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    String errmsg = null;

                    // The delete target is always the download-directory file. Only
                    // DeleteConfirmListener uses fileUri.
                    File file = fileName != null ? new File(FileSaver.downloadDir(), fileName) : null;
                    if (file != null && file.exists()) {
                        // Not cancelable, so only the confirm or cancel button closes it.
                        AlertDialog.Builder adbldr = new AlertDialog.Builder(activity);
                        adbldr.setTitle(getString(R.string.fitmgr_dialog_title))
                                .setMessage(String.format(Locale.getDefault(),
                                        getString(R.string.fitmgr_dialog_delete_msg),
                                        fileName))
                                .setCancelable(false);

                        adbldr.setPositiveButton(FitEditorFragment.this.getText(R.string.fitmgr_dialog_continue),
                                new DeleteConfirmListener(FitEditorFragment.this, file));

                        adbldr.setNegativeButton(FitEditorFragment.this.getText(R.string.fitmgr_dialog_cancel),
                                new CancelDialogListener(FitEditorFragment.this));

                        AlertDialog dbox = adbldr.show();
                        // The message view is looked up after show() and centred when the dialog
                        // exposes one.
                        TextView txview = (TextView) dbox.findViewById(android.R.id.message);
                        if (txview != null) {
                            txview.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            txview.setGravity(android.view.Gravity.CENTER);
                        }
                        dbox.show();

                    } else
                        errmsg = getString(R.string.fitmgr_dialog_missing);

                    if (errmsg != null) {
                        AlertDialog.Builder adbldr = new AlertDialog.Builder(
                                new ContextThemeWrapper(activity,
                                        R.style.Dialog4iiiiCustom));
                        adbldr.setTitle(FitEditorFragment.this.getString(R.string.fitmgr_dialog_title))
                                .setMessage(errmsg)
                                .setCancelable(true);

                        adbldr.show();
                    }

                }
            });

        plot = (XYPlot) view.findViewById(R.id.fit_dataplot);
        if (plot != null) {
            // Vertical marker at x 0 with an empty label, placed at the top and drawn in the
            // accent colour. The touch handler moves it.
            baseMarker = new XValueMarker(0, "",
                    new VerticalPosition(0.0f,
                            VerticalPositioning.RELATIVE_TO_TOP),
                    getResources().getColor(R.color.colorAccentDark),
                    getResources().getColor(R.color.colorAccentDark));
            Paint paint = baseMarker.getTextPaint();
            paint.setTextSize(50.0f);
            paint = baseMarker.getLinePaint();
            paint.setStrokeWidth(3f);
            plot.addMarker(baseMarker);

            // Titles are removed from the layout, the legend is hidden, and the backgrounds are
            // made transparent, leaving only the graph.
            plot.getLayoutManager().remove(plot.getTitle());
            plot.getLayoutManager().remove(plot.getDomainTitle());
            plot.getLayoutManager().remove(plot.getRangeTitle());
            plot.getLegend().setVisible(false);
            plot.setBackgroundPaint(null);
            plot.getGraph().setBackgroundPaint(null);
            plot.getGraph().getGridBackgroundPaint().setColor(Color.TRANSPARENT);

            plot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only press and drag are handled. Other actions return false and are not
                    // consumed.
                    if ((event.getAction() != MotionEvent.ACTION_DOWN) &&
                            (event.getAction() != MotionEvent.ACTION_MOVE))
                        return false;

                    float x = event.getX();
                    float y = event.getY();
                    int act = event.getAction();

                    // Touches outside the grid area, or with no records, are consumed without
                    // effect.
                    RectF rect = plot.getGraph().getGridRect();
                    if ((plot == null) || !rect.contains(x, y))
                        return true;

                    if (workout == null || workout.getRecordCount() == 0)
                        return true;

                    PointF pointf = new PointF(x, y);
                    // Converts the touch position into a value on the plot's x axis.
                    Number xval = plot.screentoSeries(pointf).x;
                    // quick and dirty binary search for the nearest X-time offset
                    int lo = 0;
                    int hi = workout.getRecordCount() - 1;
                    int match = -1;
                    // Requires getX to rise with the record index. An exact match stops the loop
                    // with match at that index.
                    while (lo <= hi) {
                        match = (lo + hi) / 2;
                        if (xval.doubleValue() == getX(match).doubleValue())
                            break;
                        else if (xval.doubleValue() > getX(match).doubleValue())
                            lo = match + 1;
                        else
                            hi = match - 1;
                    }
                    // With no exact match, lo is the first index past xval and hi the last before
                    // it. Both are clamped, and the closer one wins, lo on a tie. With x values 0,
                    // 10, 20 and xval 14, lo=2 and hi=1, so d1=6 and d2=4 pick index 1.
                    if (lo > hi) {
                        int m2 = Math.max(0, hi);
                        double d1 = Math.abs(getX(Math.min(lo, workout.getRecordCount() - 1)).doubleValue() - xval.doubleValue());
                        double d2 = Math.abs(getX(m2).doubleValue() - xval.doubleValue());
                        match = d1 <= d2 ? Math.min(lo, workout.getRecordCount() - 1) : m2;
                    }
                    // null when the provider throws for this record, in which case nothing is
                    // updated.
                    Number yval = getY(match);
                    if (act == MotionEvent.ACTION_DOWN)
                        activeMarker = baseMarker;
                    if (yval != null) {
                        // The text shows the matched record's value to one decimal place. The
                        // marker moves to the touched x, not the record's own x.
                        startView.setText(String.format(Locale.getDefault(), "%1.1f", yval.floatValue()));
                        if (activeMarker != null)
                            activeMarker.setValue(xval);
                        if (!plot.isDirty())
                            plot.invalidate();
                    }

                    return true;
                }
            });

        }

        mapView = (MapView) view.findViewById(R.id.fit_mapview);
        // Saved state is handed to the map view. Plot starts visible, map hidden, and getMapAsync
        // later calls onMapReady.
        mapView.onCreate(savedInstanceState);
        plot.setVisibility(View.VISIBLE);
        mapView.setVisibility(View.GONE);
        mapView.getMapAsync(this);

        Spinner ditem = (Spinner) view.findViewById(R.id.fit_datatype);
        if (ditem != null) {
            ArrayAdapter<String> list = new ArrayAdapter<String>(view.getContext(),
                    android.R.layout.simple_list_item_1,
                    getResources().getStringArray(R.array.fit_datatype));
            ditem.setAdapter(list);
            ditem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 5 switches to the map. Positions 0 to 4 select the matching
                    // provider and redraw. Any other position returns the empty provider.
                    if (position == 5) {
                        plot.setVisibility(View.GONE);
                        mapView.setVisibility(View.VISIBLE);
                    } else {
                        selectedIndex = position;
                        plot.setVisibility(View.VISIBLE);
                        mapView.setVisibility(View.GONE);
                        refreshPlot();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        startView = (TextView) view.findViewById(R.id.fit_startdata);
        if (startView != null)
            startView.setTextColor(getResources().getColor(R.color.colorAccentDark));
        endView = (TextView) view.findViewById(R.id.fit_enddata);
        if (endView != null)
            endView.setTextColor(getResources().getColor(R.color.colorAccentDark));
        unitsView = (TextView) view.findViewById(R.id.fit_units);
        if (unitsView != null)
            unitsView.setText("");
        maxView = (TextView) view.findViewById(R.id.fit_maxdata);
        if (maxView != null)
            maxView.setText("");
        avgView = (TextView) view.findViewById(R.id.fit_avgdata);
        if (avgView != null)
            avgView.setText("");

        // A new view always starts unloaded, so the following onResume reads the file again.
        loadState = 0;
        return view;
    }

    /**
     * @param num index of data series being requested
     * @return SeriesProvider with desired data
     */
    public final SeriesProvider getSeriesProvider(int num) {
        // Fallback returning 0 and an empty label, used for any index outside the provider array.
        SeriesProvider emptyProvider = new SeriesProvider() {

            @Override
            public float getRangeMin() {
                return 0;
            }

            @Override
            public float getRangeMax() {
                return 0;
            }

            @Override
            public String getUnitLabel() {
                return "";
            }

            @Override
            public float getValueAt(int i) {
                return 0;
            }

            @Override
            public float getAvg() {
                return 0;
            }

            @Override
            public float getMax() {
                return 0;
            }

        };

        // Created once. The indices are 0 FitSeriesValues (heart rate), 1 SpeedSource, 2
        // CadenceSource, 3 PowerSource, 4 DistanceSource.
        if (mSeriesProvider == null) {
            if (mSeriesProvider == null)
                mSeriesProvider = new SeriesProvider[]{
                        new FitSeriesValues(this),
                        new SpeedSource(this),
                        new CadenceSource(this),
                        new PowerSource(this),
                        new DistanceSource(this)
                };

            if (mSeriesProvider == null)
                num = -1;
        }
        if ((num >= 0) && (num < mSeriesProvider.length))
            return mSeriesProvider[num];
        else
            return emptyProvider;
    }

    @Override
    public String getTitle() {
        // Title is the workout's timeText, or null without a workout.
        return workout != null ? workout.timeText : null;
    }

    @Override
    public Number getX(int arg0) {
        // null without a workout and 0 with no records. Otherwise the integer value of field 253
        // of the record at arg0, widened to long.
        if (workout == null)
            return null;

        if ((workout.records == null) ||
                (workout.records.size() == 0))
            return 0L;

        int val = arg0 <= workout.records.size() ?
                workout.records.get(arg0).getField(253).getIntegerValue(0, null) :
                0;

        return (long) val;
    }

    @Override
    public Number getY(int arg0) {
        if (workout == null)
            return null;
        // Any IndexOutOfBoundsException from the provider becomes null, which the touch handler
        // treats as no value.
        SeriesProvider provider = getSeriesProvider(selectedIndex);
        try {
            return provider.getValueAt(arg0);
        } catch (IndexOutOfBoundsException iboob) {
            return null;
        }
    }

    @Override
    public int size() {
        // Series length is the workout's record count, 0 without a workout.
        return workout == null ? 0 : workout.getRecordCount();
    }

    /**
     * returns to the previous entry on the activity's fragment back stack
     */
    public static void popBackStack(FitEditorFragment fragment) {
        // activity is null after onDetach, so callers must run while the fragment is attached.
        fragment.activity.getSupportFragmentManager().popBackStack();
    }


}
