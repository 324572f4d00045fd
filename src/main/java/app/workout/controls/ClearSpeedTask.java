/*
 * Cancels the model's pending power timeout if both handler and task are set, drops both and
 * zeroes power, then posts a ResetDisplayTask to the main looper so the display reset runs on the
 * UI thread.
 */
package app.workout.controls;

import android.os.Handler;
import android.os.Looper;

import com.galmetix.app.gearconfig.main.workout.WorkoutRetainModel;

public class ClearSpeedTask implements Runnable {

    public final WorkoutRetainModel model;

    public ClearSpeedTask(WorkoutRetainModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        if (model.powerHandler != null && model.powerTimeoutTask != null) {
            model.powerHandler.removeCallbacks(model.powerTimeoutTask);
        }
        model.powerHandler = null;
        model.powerTimeoutTask = null;

        model.power = 0d;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ResetDisplayTask(model));
    }

};
