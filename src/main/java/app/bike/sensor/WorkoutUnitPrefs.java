/*
 * Lazily created shared holder for the workout unit setting, read from the private "WorkoutUnit"
 * preferences under key "unitVal". getUnit returns 0 when the value is unset or prefs is null, and
 * unitNames labels values 0 and 1.
 */
package app.bike.sensor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class WorkoutUnitPrefs {

    public SharedPreferences prefs;

    public static WorkoutUnitPrefs instance = null;

    public static final Map<Integer, String> unitNames = new HashMap<Integer, String>() {
        {
            put(0, "Metric (km)");
            put(1, "Imperial (mi)");
        }

    };

    /**
     * Get instance
     * @param context context
     * @return instance
     */
    public static WorkoutUnitPrefs getInstance(Context context) {
        // Only the first call's context is used; later calls return the same instance and ignore
        // their argument.
        if(instance == null) {
            instance = new WorkoutUnitPrefs();

            instance.prefs =
                    context.getSharedPreferences("WorkoutUnit", Context.MODE_PRIVATE);
        }
        return instance;
    }

    /**
     * Get unit preference
     * @return unit preference
     */
    public int getUnit(){
        return this.prefs != null?
                prefs.getInt("unitVal", 0) : 0;
    }

}
