package app.workout.controls;

import com.galmetix.app.gearconfig.main.workout.WorkoutRetainModel;

/**
 * Shows what the workout model measures: the model calls these as values arrive and on each tick.
 */
public interface WorkoutListener {
    void showPower(int power);

    void showHeartRate(int heartRate);

    void showCadence(int cadence, int source);

    void showSpeed(double distance);

    void showDistance(double calories);

    void showAverageSpeed(double speed);

    void showLocationStatus(WorkoutRetainModel.LocationState status);

    void updateTimeViews();
}
