package app.bike.sensor;

/**
 * Chart series for power in watts. Values are never converted by the unit setting.
 */
public class PowerSource implements FitEditorFragment.SeriesProvider {

    public final FitEditorFragment activity;

    /**
     * Constructor
     * @param activity parent editor fragment
     */
    public PowerSource(FitEditorFragment activity) {
        this.activity = activity;
    }

    /**
     * Get power at i'th index for chart plotting
     * @param i index
     * @return power at i'th index
     */
    @Override
    public float getValueAt(int i) {
        // With no records at all, every index plots as zero instead of throwing.
        float power = 0.0F;
        if (activity.workout.records != null && activity.workout.records.size() != 0) {
            if (i > activity.workout.records.size() || i < 0 || activity.workout.records.get(i) == null) {
                throw new IndexOutOfBoundsException();
            }

            // A record without power throws rather than plotting zero.
            if (activity.workout.records.get(i).getPower() == null) {
                throw new IndexOutOfBoundsException();
            }

            power = activity.workout.records.get(i).getPower().floatValue();
        }

        return power;
    }

    /**
     * Get minimum power from activity
     * @return minimum power
     */
    @Override
    public float getRangeMin() {
        // minPower stays NaN until some record carries power. Zero is returned then so the chart
        // range stays finite.
        return Float.isNaN(activity.workout.minPower) ? 0.0F : activity.workout.minPower;
    }

    /**
     * Get maximum power plus 5% of the power range, as chart upper bound
     * @return padded maximum power
     */
    @Override
    public float getRangeMax() {
        float min = Float.isNaN(activity.workout.minPower) ? 0.0F : activity.workout.minPower;
        float max = activity.workout.maxPower;
        // For example, min 100 and max 300 give 300 + 200 * 0.05 = 310.
        return max + (max - min) * 0.05F;
    }

    /**
     * Get average power data
     * @return average power data
     */
    @Override
    public float getAvg() {
        return activity.workout.avgPower;
    }

    /**
     * Get maximum power data
     * @return maximum power data
     */
    @Override
    public float getMax() {
        return activity.workout.maxPower;
    }

    /**
     * Get unit string from activity
     * @return unit string
     */
    @Override
    public String getUnitLabel() {
        return "Watts";
    }
}
