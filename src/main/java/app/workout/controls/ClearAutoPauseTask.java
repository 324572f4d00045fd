/*
 * Cancels the model's pending cadence timeout when both its handler and task are set, then drops
 * both and clears cadenceActive; a second run finds both null and only clears again.
 */
package app.workout.controls;

import com.galmetix.app.gearconfig.main.workout.WorkoutRetainModel;

public class ClearAutoPauseTask implements Runnable {

    public final WorkoutRetainModel model;

    public ClearAutoPauseTask(WorkoutRetainModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        if (model.cadenceHandler != null && model.cadenceTimeoutTask != null) {
            model.cadenceHandler.removeCallbacks(model.cadenceTimeoutTask);
        }
        model.cadenceHandler = null;
        model.cadenceTimeoutTask = null;
        model.cadenceActive = false;
    }

};
