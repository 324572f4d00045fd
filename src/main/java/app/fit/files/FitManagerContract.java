package app.fit.files;

/**
 * Other uses cast it to WorkoutHistoryFragment.
 */
public interface FitManagerContract {

    void onDestroyView();
}
