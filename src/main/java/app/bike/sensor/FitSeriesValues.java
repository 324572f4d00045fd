/*
 * Heart-rate SeriesProvider reading fragment.workout at every call. A workout must be set before
 * any method runs, because none of them checks it.
 */
package app.bike.sensor;

public class FitSeriesValues
        implements FitEditorFragment.SeriesProvider {

    public final FitEditorFragment fragment;

    public FitSeriesValues(FitEditorFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public float getValueAt(int i) {
        float val;

        // With no records the value is 0. An index outside the list, a null record, or a record
        // without heart rate throws IndexOutOfBoundsException, which getY turns into null.
        if ((fragment.workout.records != null) &&
                (fragment.workout.records.size() != 0)) {
            if ((i >= fragment.workout.records.size()) || (i < 0) ||
                    (fragment.workout.records.get(i) == null))
                throw new IndexOutOfBoundsException();
            if (fragment.workout.records.get(i).getHeartRate() == null)
                throw new IndexOutOfBoundsException();
            val = fragment.workout.records.get(i).getHeartRate().floatValue();
        } else
            val = 0;

        return val;
    }

    @Override
    public float getRangeMin() {
        // A NaN minimum is reported as 0.
        float min = fragment.workout.minHeartRate;
        return Float.isNaN(min) ? 0 : min;
    }

    @Override
    public float getRangeMax() {
        // The minimum is taken as 0 when NaN. For min 60 and max 180 the top is 120 × 0.05 + 180 =
        // 186. With a NaN min and max 180 it is 189.
        float max = fragment.workout.maxHeartRate;
        float min = Float.isNaN(fragment.workout.minHeartRate) ? 0 : fragment.workout.minHeartRate;
        // leave 5% of the range as headroom above the maximum
        return (max - min) * 0.05F + max;
    }

    @Override
    public float getAvg() {
        // Returned as stored. refreshPlot blanks the average when it is 0 or below.
        float val = fragment.workout.avgHeartRate;
        return val;
    }

    @Override
    public float getMax() {
        float val = fragment.workout.maxHeartRate;
        return val;
    }

    @Override
    public String getUnitLabel() {
        // Fixed label shown in the units view for this series.
        String units = "bpm";
        return units;
    }

}
