package app.workout.controls;

/**
 * Marker interface with no methods to implement.
 */
public interface WorkoutListener {
}
