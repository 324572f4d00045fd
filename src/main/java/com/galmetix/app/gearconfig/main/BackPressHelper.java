package com.galmetix.app.gearconfig.main;

import com.galmetix.app.gearconfig.main.workout.WorkoutRetainModel;

/**
 * The back key of MainActivity: it goes back like the up button, through the FAQ page's history
 * and then the fragment back stack, and on the first screen of a tab it stays there.
 */
public final class BackPressHelper {

    public static void handle() {
        // The workout model holds the MainActivity that is shown, from onCreate to onDestroy.
        if (WorkoutRetainModel.getInstance().activity instanceof MainActivity) {
            ((MainActivity) WorkoutRetainModel.getInstance().activity).onSupportNavigateUp();
        }
    }
}
