package app.bike.sensor;

/**
 * Chart series for cadence in rpm. Values are never converted by the unit setting.
 */
public class CadenceSource implements FitEditorFragment.SeriesProvider {

    public final FitEditorFragment activity;

    /**
     * Constructor
     * @param activity parent editor fragment
     */
    public CadenceSource(FitEditorFragment activity) {
        this.activity = activity;
    }

    /**
     * Get cadence at i'th index for chart plotting
     * @param i index
     * @return cadence at i'th index
     */
    @Override
    public float getValueAt(int i) {
        // With no records at all, every index plots as zero instead of throwing.
        float cadence = 0.0F;
        if (activity.workout.records != null && activity.workout.records.size() != 0) {
            if (i > activity.workout.records.size() || i < 0 || activity.workout.records.get(i) == null) {
                throw new IndexOutOfBoundsException();
            }

            // A record without cadence throws rather than plotting zero.
            if (activity.workout.records.get(i).getCadence() == null) {
                throw new IndexOutOfBoundsException();
            }

            cadence = activity.workout.records.get(i).getCadence().floatValue();
        }

        return cadence;
    }

    /**
     * Get minimum cadence from activity
     * @return minimum cadence
     */
    @Override
    public float getRangeMin() {
        // minCadence stays NaN until some record carries cadence. Zero is returned then so the
        // chart range stays finite.
        return Float.isNaN(activity.workout.minCadence) ? 0.0F : activity.workout.minCadence;
    }

    /**
     * Get maximum cadence plus 5% of the cadence range, as chart upper bound
     * @return padded maximum cadence
     */
    @Override
    public float getRangeMax() {
        float min = Float.isNaN(activity.workout.minCadence) ? 0.0F : activity.workout.minCadence;
        float max = activity.workout.maxCadence;
        // For example, min 60 and max 100 give 100 + 40 * 0.05 = 102. If no cadence was seen, both
        // min and max are zero and the bound is zero.
        return max + (max - min) * 0.05F;
    }

    /**
     * Get average cadence data
     * @return average cadence value
     */
    @Override
    public float getAvg() {
        return activity.workout.avgCadence;
    }

    /**
     * Get maximum cadence data
     * @return maximum cadence value
     */
    @Override
    public float getMax() {
        return activity.workout.maxCadence;
    }

    /**
     * Get unit string from activity
     * @return unit string
     */
    @Override
    public String getUnitLabel() {
        return "rpm";
    }
}
