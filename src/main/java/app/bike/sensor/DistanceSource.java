package app.bike.sensor;

/**
 * Distance series. Minimum and average are fixed at zero, and the upper bound is the session total
 * with no padding.
 */
public class DistanceSource implements FitEditorFragment.SeriesProvider {

    public final FitEditorFragment activity;

    /**
     * Constructor
     * @param activity parent editor fragment
     */
    public DistanceSource(FitEditorFragment activity) {
        this.activity = activity;
    }

    /**
     * Get zero value
     * @return zero value
     */
    @Override
    public float getRangeMin() {
        return 0.0F;
    }

    /**
     * Get distance at i'th index for chart plotting
     * @param i index
     * @return distance at i'th index
     */
    @Override
    public float getValueAt(int i) {
        // Metres to feet: 1000 m plots as about 3280.8 ft.
        return activity.unit == 0? activity.workout.distanceAt(i) : (float)(activity.workout.distanceAt(i) * 3.28084);
    }

    /**
     * Get zero value
     * @return zero value
     */
    @Override
    public float getAvg() {
        return 0.0F;
    }

    /**
     * Get unit string from activity
     * @return unit string
     */
    @Override
    public String getUnitLabel() {
        return activity.unit == 0? "m" : "ft";
    }

    /**
     * Get total distance from activity
     * @return total distance
     */
    @Override
    public float getRangeMax() {
        // totalDistance stays 0 unless a session message supplied total_distance.
        return activity.unit == 0? activity.workout.totalDistance : (float)(activity.workout.totalDistance * 3.28084);
    }

    /**
     * Get total distance from activity
     * @return total distance
     */
    @Override
    public float getMax() {
        return activity.unit == 0? activity.workout.totalDistance : (float)(activity.workout.totalDistance * 3.28084);
    }
}
