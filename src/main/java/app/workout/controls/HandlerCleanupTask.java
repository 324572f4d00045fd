/*
 * Cancels the model's pending distance timeout when both its handler and task are set, drops both
 * and clears distanceActive; a repeat run only clears the fields again.
 */
package app.workout.controls;

import com.galmetix.app.gearconfig.main.workout.WorkoutRetainModel;

public class HandlerCleanupTask implements Runnable {

    public final WorkoutRetainModel model;

    public HandlerCleanupTask(WorkoutRetainModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        if (model.distanceHandler != null && model.distanceTimeoutTask != null) {
            model.distanceHandler.removeCallbacks(model.distanceTimeoutTask);
        }
        model.distanceHandler = null;
        model.distanceTimeoutTask = null;
        model.distanceActive = false;
    }
}
