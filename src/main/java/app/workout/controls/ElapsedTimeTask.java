/*
 * Each timer tick recomputes the shared static elapsedSeconds from startMillis on the timer
 * thread, then posts onTick to the main looper for the UI; a null listener is skipped.
 */
package app.workout.controls;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

public class ElapsedTimeTask extends TimerTask {

    public final TimerController controller;

    public ElapsedTimeTask(TimerController activity) {
        this.controller = activity;
    }

    @Override
    public void run() {
        // Truncates to whole seconds: 4,999 ms gives 4.
        TimerController.elapsedSeconds = (int) ((System.currentTimeMillis() - TimerController.startMillis) / 1000.0);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if(controller.listener != null) {
                    controller.listener.onTick();
                }
            }
        });
    }
}
