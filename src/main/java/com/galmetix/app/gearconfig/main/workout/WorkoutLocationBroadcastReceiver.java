package com.galmetix.app.gearconfig.main.workout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationResult;

/**
 * Receives the location updates that the workout requested with PROCESS_UPDATES and hands them to
 * the workout model's location callback.
 */
public class WorkoutLocationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WorkoutRetainModel model = WorkoutRetainModel.getInstance();
        if ("com.galmetix.app.gearconfig.main.workout.PROCESS_UPDATES".equals(intent.getAction())
                && LocationResult.hasResult(intent) && model.locationCallback != null) {
            model.locationCallback.onLocationResult(LocationResult.extractResult(intent));
        }
    }
}
