/*
 * Cancels the model's pending speed timeout if both handler and task are set, drops both and
 * clears speedUnavailable, which lets WorkoutLocationCallback add distance again even while
 * locationPaused.
 */
package app.workout.controls;

import com.galmetix.app.gearconfig.main.workout.WorkoutRetainModel;

public class ClearTickTask implements Runnable {

    public final WorkoutRetainModel model;

    public ClearTickTask(WorkoutRetainModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        if (model.speedHandler != null && model.speedTimeoutTask != null) {
            model.speedHandler.removeCallbacks(model.speedTimeoutTask);
        }
        model.speedHandler = null;
        model.speedTimeoutTask = null;
        model.speedUnavailable = false;
    }

};
