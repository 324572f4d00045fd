package app.bike.sensor;

/**
 * Chart series for speed, read from the editor fragment's workout. Unit 0 plots metres per second;
 * any other unit value plots feet per second.
 */
public class SpeedSource implements FitEditorFragment.SeriesProvider {
    public final FitEditorFragment activity;

    /**
     * Constructor
     * @param activity parent editor fragment
     */
    public SpeedSource(FitEditorFragment activity) {
        this.activity = activity;
    }

    /**
     * Get speed at i'th index for chart plotting
     * @param i index
     * @return speed at i'th index
     */
    @Override
    public float getValueAt(int i) {
        // 3.28084 converts metres to feet, so 10 m/s plots as about 32.8 ft/s.
        return activity.unit == 0? activity.workout.speedAt(i) : (float)(activity.workout.speedAt(i) * 3.28084);
    }

    /**
     * Get minimum speed from activity
     * @return minimum speed
     */
    @Override
    public float getRangeMin() {
        return activity.unit == 0?activity.workout.getMinSpeed() : (float)(activity.workout.getMinSpeed() * 3.28084);
    }

    /**
     * Get unit string from activity
     * @return unit string
     */
    @Override
    public String getUnitLabel() {
        return activity.unit == 0? "m/s" : "ft/s";
    }

    /**
     * Get maximum speed plus 5% of the speed range, as chart upper bound
     * @return padded maximum speed
     */
    @Override
    public float getRangeMax() {
        float peak = activity.workout.maxSpeed;
        // The 5% headroom is added before any unit conversion, so both units get the same relative
        // padding. For example, max 12 and min 2 give 12 + 10 * 0.05 = 12.5.
        peak = peak + (peak - (float)activity.workout.getMinSpeed()) * 0.05F;
        return activity.unit == 0? peak : (float)(peak * 3.28084);
    }

    /**
     * Get average speed from activity
     * @return average speed
     */
    @Override
    public float getAvg() {
        return activity.unit == 0? activity.workout.avgSpeed : (float)(activity.workout.avgSpeed * 3.28084);
    }

    /**
     * Get maximum speed from activity
     * @return maximum speed
     */
    @Override
    public float getMax() {
        return activity.unit == 0? activity.workout.maxSpeed : (float)(activity.workout.maxSpeed * 3.28084);
    }
}
