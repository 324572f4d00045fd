package app.workout.controls;

/**
 * Declares no methods; callers cast to WorkoutView to use it.
 */
public interface WorkoutViewContract {

};
