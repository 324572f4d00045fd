/*
 * Posted by ClearSpeedTask; sets the heart-rate display to 0 through the model's view, cast to
 * WorkoutControlsPresenter, when that view is set.
 */
package app.workout.controls;

import com.galmetix.app.gearconfig.main.workout.WorkoutRetainModel;

public class ResetDisplayTask implements Runnable {

    public final WorkoutRetainModel model;

    public ResetDisplayTask(WorkoutRetainModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        if(model.view != null) {
            ((WorkoutControlsPresenter)model.view).showHeartRate(0);
        }
    }

};
