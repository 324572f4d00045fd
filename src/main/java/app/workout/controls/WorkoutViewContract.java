package app.workout.controls;

/**
 * Declares no methods; callers cast to WorkoutControlsFragment to use it.
 */
public interface WorkoutViewContract {

};
