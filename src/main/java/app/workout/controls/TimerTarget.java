package app.workout.controls;

/**
 * The workout clock: TimerController implements it.
 */
public interface TimerTarget {
    void start();

    void stop();

    void clear();
};
