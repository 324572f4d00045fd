/*
 * ElapsedTimeTask calls onTick on the main looper after each elapsed-time update.
 */
package app.workout.controls;

public interface TickListener {

    public void onTick();

};
