package app.util;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

/**
 * Small helpers that the app's classes share: joining text, building request fields, and short
 * messages to the user.
 */
public final class MapBuilder {

    /**
     * Appends each part to builder and returns the whole text, e.g. a base URL and a path.
     */
    public static String concat(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    public static String concat(String... parts) {
        return concat(new StringBuilder(), parts);
    }

    /**
     * A map of the given keys and values, taken in pairs: mapOf("email", e, "password", p).
     */
    public static HashMap<String, String> mapOf(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Shows text in a snackbar under view for the given Snackbar duration.
     */
    public static void showMessage(View view, CharSequence text, int duration) {
        Snackbar.make(view, text, duration).show();
    }

    public static void showMessage(View view, int textId, int duration) {
        Snackbar.make(view, textId, duration).show();
    }

    public static void showToast(Context context, int textId, int duration) {
        Toast.makeText(context, textId, duration).show();
    }
}
