/*
 * Drives a running activity from lines of text. run reads each line and execute acts on it; idle
 * then runs the main looper, starts or stops the services the app asked for, and moves activities
 * the app started onto others. Commands look up views by id name or text in the top window only,
 * and roots orders the windows with the newest dialog first and the activity last. While others is
 * not empty, find returns nothing. show and png walk the same window list to print the view tree
 * or draw it, and the sensor commands keep their sensors by address for the later value commands.
 */
package com.galmetix.app.gearconfig.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import standin.sensors.HeartRateMonitor;
import standin.sensors.PowerMeter;
import standin.sensors.Sensor;
import standin.sensors.SmartTrainer;

/**
 * Typed commands for a person using the app under Robolectric: tap, type, pick, back, show, png,
 * wait and quit (also at the end of input), the stand-in sensors with the values the person gives
 * them, and location fixes. Taps and typing reach the top window only: the newest showing dialog,
 * else the activity. An activity that the app starts is another app's screen: it stays on top,
 * and the app's windows take no taps or typing, until back closes it.
 */
public class Shell {
    final Activity activity;
    /**
     * Where command results, errors and the usage text go.
     */
    final PrintStream out;
    /**
     * Sensors made by the sensor command, keyed by address; a second sensor with the same address
     * takes over the key.
     */
    final Map<String, Sensor> sensors = new HashMap<>();
    /** Other apps' screens that the app started, oldest first, with their request codes. */
    public final List<IntentForResult> others = new ArrayList<>();

    public Shell(Activity activity, PrintStream out) {
        this.activity = activity;
        this.out = out;
    }

    public void run(BufferedReader in) throws IOException {
        // Idling once before the first command settles the screen that the start set up.
        idle();
        for (String line; (line = in.readLine()) != null; ) {
            // Splitting into at most three words keeps the rest of the line whole in words[2], so
            // typed text and picked items may contain spaces.
            String[] words = line.trim().split("\\s+", 3);
            String command = words[0];
            // arg is everything after the command, e.g. "png /tmp/a b.png" gives arg "/tmp/a
            // b.png".
            String arg = words.length > 1 ? line.trim().substring(command.length()).trim() : "";
            if (command.isEmpty() || command.startsWith("#")) {
                continue;
            }
            if (command.equals("quit")) {
                return;
            }
            try {
                execute(command, arg, words);
            } catch (RuntimeException e) {
                out.println("error: " + e);
            }
            // Idling after every command, failed or not, lets posted work, service starts and
            // newly started activities settle before the next line.
            idle();
        }
    }

    void execute(String command, String arg, String[] words) throws IOException {
        switch (command) {
            case "tap":
                // find returns null while another app's screen is on top, so taps never reach the
                // app then.
                View view = find(arg);
                // Climbs from the matched view to the first clickable ancestor, but stops at a
                // direct child of a list so that the tap becomes an item click.
                while (view != null && !view.isClickable() && !(view.getParent() instanceof AdapterView)) {
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
                if (view != null && view.getParent() instanceof AdapterView) {
                    // A row of a list: the list reports the click on it.
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                } else if (view == null) {
                    out.println("no view to tap: " + arg);
                } else {
                    view.performClick();
                }
                break;
            case "type":
                // words[2] holds the rest of the line, so the whole text, spaces included,
                // replaces the field's content.
                View field = words.length == 3 ? find(words[1]) : null;
                if (field instanceof TextView) {
                    ((TextView) field).setText(words[2]);
                } else {
                    out.println("no text field: " + (words.length > 1 ? words[1] : ""));
                }
                break;
            case "pick":
                // pick ID TEXT: the list's dropdown or the wheel is touched at the item showing TEXT.
                View picker = words.length == 3 ? find(words[1]) : null;
                // Items are matched by String.valueOf, that is by their toString, compared
                // exactly.
                if (picker instanceof AdapterView) {
                    Adapter adapter = ((AdapterView<?>) picker).getAdapter();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (words[2].equals(String.valueOf(adapter.getItem(i)))) {
                            // A spinner is changed through setSelection; other lists get an item
                            // click with a null row view and the adapter's id for that position.
                            if (picker instanceof AbsSpinner) {
                                ((AbsSpinner) picker).setSelection(i);
                            } else {
                                ((AdapterView<?>) picker).performItemClick(null, i, adapter.getItemId(i));
                            }
                            // Returning here skips the not-found message below.
                            return;
                        }
                    }
                } else if (picker instanceof NumberPicker) {
                    NumberPicker wheel = (NumberPicker) picker;
                    // With displayed values, the text the wheel shows for a value is at index
                    // value - min: with min 1 and values {"a", "b"}, "b" means value 2.
                    String[] shown = wheel.getDisplayedValues();
                    for (int value = wheel.getMinValue(); value <= wheel.getMaxValue(); value++) {
                        if (words[2].equals(shown != null ? shown[value - wheel.getMinValue()] : String.valueOf(value))) {
                            int old = wheel.getValue();
                            // setValue does not notify the value-change listener, so the listener
                            // is called here as a touch would call it, and only when the value
                            // actually changes.
                            wheel.setValue(value);
                            NumberPicker.OnValueChangeListener listener = shadowOf(wheel).getOnValueChangeListener();
                            if (listener != null && old != value) {
                                listener.onValueChange(wheel, old, value);
                            }
                            return;
                        }
                    }
                } else {
                    out.println("no list or wheel: " + (words.length > 1 ? words[1] : ""));
                    return;
                }
                // Reached when the list or wheel holds no item with that text.
                out.println("not in " + words[1] + ": " + words[2]);
                break;
            case "back":
                // Another app's screen closes first, then the newest dialog, and only then does
                // the activity get the back press.
                Dialog dialog = topDialog();
                if (!others.isEmpty()) {
                    // Backing out of another app's screen: an activity started for a result gets "cancelled".
                    IntentForResult other = others.remove(others.size() - 1);
                    // A negative request code marks a plain start, which gets no result back.
                    if (other.requestCode >= 0) {
                        // receiveResult matches the intent to its request code and delivers
                        // RESULT_CANCELED with no data to the activity.
                        shadowOf(activity).receiveResult(other.intent, Activity.RESULT_CANCELED, null);
                    }
                } else if (dialog != null) {
                    // cancel, unlike dismiss, also runs the dialog's cancel listener, as the back
                    // key does.
                    dialog.cancel();
                } else {
                    activity.onBackPressed();
                }
                break;
            case "show":
                // Other apps are printed newest first, since the newest one is on top.
                for (int i = others.size() - 1; i >= 0; i--) {
                    out.println("[other app] " + describe(others.get(i).intent, "  "));
                }
                for (View root : roots()) {
                    out.println(root == activity.getWindow().getDecorView() ? "[screen]" : "[dialog]");
                    list(root);
                }
                // The latest toast is only read here, never cleared, so it keeps showing on later
                // show commands.
                if (ShadowToast.getTextOfLatestToast() != null) {
                    out.println("[toast] " + ShadowToast.getTextOfLatestToast());
                }
                break;
            case "png":
                // The screen, with the showing dialogs drawn over it in the middle, oldest first.
                List<View> roots = roots();
                // The last root is always the activity's window, and its size sets the bitmap
                // size.
                View screen = roots.get(roots.size() - 1);
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Walking backwards draws the activity first, then the dialogs from oldest to
                // newest, so newer dialogs end up on top.
                for (int i = roots.size() - 1; i >= 0; i--) {
                    View root = roots.get(i);
                    canvas.save();
                    // Centering: a 900-pixel-wide dialog on a 1080-pixel-wide screen is drawn from
                    // x = 90.
                    canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
                    root.draw(canvas);
                    canvas.restore();
                }
                try (FileOutputStream file = new FileOutputStream(arg)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
                }
                out.println("saved " + arg);
                break;
            case "wait":
                // Time passes for the app's clock and for the real threads (web requests) alike.
                for (long left = Long.parseLong(arg); left > 0; left -= 100) {
                    try {
                        Thread.sleep(Math.min(100, left));
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag; the looper is still advanced for this step.
                        Thread.currentThread().interrupt();
                    }
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
                    // Idling at every step lets services and newly started activities react while
                    // time passes.
                    idle();
                }
                break;
            case "fix":
                // fix LATITUDE LONGITUDE: the host's GPS provider reports this location.
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(words[1]));
                location.setLongitude(Double.parseDouble(words[2]));
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                // The fix goes through the shadow of the app's LocationManager, so the app's
                // location listeners receive it.
                shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                break;
            case "sensor":
                // sensor hrm|power|trainer ADDRESS NAME: a stand-in sensor starts advertising.
                String[] sensorArgs = arg.split("\\s+", 3);
                // Any kind other than hrm or power makes a trainer.
                Sensor sensor = sensorArgs[0].equals("hrm") ? new HeartRateMonitor(sensorArgs[1], sensorArgs[2], -60)
                        : sensorArgs[0].equals("power") ? new PowerMeter(sensorArgs[1], sensorArgs[2], -60, true)
                        : new SmartTrainer(sensorArgs[1], sensorArgs[2], -60);
                sensor.powerOn(activity.getApplication());
                sensors.put(sensorArgs[1], sensor);
                break;
            case "hr":
            case "power":
            case "ride":
                // hr ADDRESS BPM, power ADDRESS WATTS CADENCE, ride ADDRESS KMH CADENCE WATTS
                String[] values = arg.split("\\s+");
                Sensor target = sensors.get(values[0]);
                // Both the sensor kind and the command must match, so an hr command aimed at a
                // power meter reports no such sensor.
                if (target instanceof HeartRateMonitor && command.equals("hr")) {
                    ((HeartRateMonitor) target).heartRate(Integer.parseInt(values[1]));
                } else if (target instanceof PowerMeter && command.equals("power")) {
                    ((PowerMeter) target).power(Integer.parseInt(values[1]), Integer.parseInt(values[2]));
                } else if (target instanceof SmartTrainer && command.equals("ride")) {
                    ((SmartTrainer) target).ride(Double.parseDouble(values[1]), Integer.parseInt(values[2]),
                            Integer.parseInt(values[3]));
                } else {
                    out.println("no such sensor: " + values[0]);
                }
                break;
            default:
                // Printed for any unknown command.
                out.println("commands: tap ID|TEXT, type ID TEXT, pick ID TEXT, back, show, png FILE, wait MS, quit,"
                        + " sensor hrm|power|trainer ADDRESS NAME, hr ADDRESS BPM, power ADDRESS W RPM,"
                        + " ride ADDRESS KMH RPM W, fix LATITUDE LONGITUDE");
        }
    }

    /**
     * Runs the main looper, and the services that the app starts or stops, until all is done; the
     * activities that the app started meanwhile go on top as other apps' screens.
     */
    void idle() {
        // Services that start or stop can post more work, so the loop repeats until a round
        // handles none.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (Start.hostStartedServices(activity.getApplication()));
        // Activities taken out in this call go in at the same index, each ahead of those taken out
        // before it, so the batch sits after all earlier entries in the reverse of the order it
        // came out.
        int top = others.size();
        for (IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            others.add(top, started);
        }
    }

    /** An intent's action, type and data, and its extras, each on its own line. */
    String describe(Intent intent, String indent) {
        // String.valueOf gives "null" for an intent that has no action.
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getType() != null) {
            text.append(" ").append(intent.getType());
        }
        if (intent.getData() != null) {
            text.append(" ").append(intent.getData());
        }
        Bundle extras = intent.getExtras();
        // The TreeSet orders the keys, so the same intent always prints the same way.
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            Object value = extras.get(key);
            text.append("\n").append(indent).append(key).append(": ")
                    .append(value instanceof Intent ? describe((Intent) value, indent + "  ")
                            : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return text.toString();
    }

    Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The shown-dialogs list is searched from its end for the newest dialog that is still
        // showing.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** The showing dialogs' windows, newest first, then the activity's. */
    List<View> roots() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        // Added last, so roots is never empty and roots.get(0) is always the top window.
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The first shown view of the top window whose id name or text is name; none under another app. */
    View find(String name) {
        // While another app is on top, the app's views cannot be found at all.
        return others.isEmpty() ? find(roots().get(0), name) : null;
    }

    View find(View view, String name) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Id names must match exactly, while text matches ignoring case; the walk is depth-first,
        // so a parent that matches wins over its children.
        if (name.equals(idName(view))
                || (view instanceof TextView && name.equalsIgnoreCase(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void list(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Each marker prints as lat,lng with its title and snippet, and each line prints its
        // points in order.
        if (view instanceof MapView) {
            // The map stand-in draws nothing: what the app put on it.
            for (MarkerOptions marker : ((MapView) view).map.markers) {
                out.println("  marker " + point(marker.getPosition()) + " " + marker.getTitle() + " " + marker.getSnippet());
            }
            for (PolylineOptions line : ((MapView) view).map.polylines) {
                StringBuilder points = new StringBuilder("  line");
                for (LatLng position : line.getPoints()) {
                    points.append(" ").append(point(position));
                }
                out.println(points);
            }
        }
        // Empty labels are left out, but edit fields and check boxes print even when empty, so
        // they can still be found to type into or tap.
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof EditText
                || view instanceof CompoundButton)) {
            String id = idName(view);
            CharSequence text = ((TextView) view).getText();
            if (view instanceof CompoundButton) {
                text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
            }
            // An empty field with a hint shows the hint in brackets, e.g. "email: [Email]".
            out.println("  " + (id == null ? "" : id + ": ") + (text.length() > 0 || ((TextView) view).getHint() == null
                    ? text : "[" + ((TextView) view).getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                list(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    String point(LatLng position) {
        return position.latitude + "," + position.longitude;
    }

    String idName(View view) {
        try {
            // Ids missing from the app's resources make getResourceEntryName throw, and such views
            // are treated as having no id name.
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
