package app.workout.controls;

/**
 * Declares no methods; TimerController implements it.
 */
public interface TimerTarget {

};
