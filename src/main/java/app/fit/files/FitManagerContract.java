package app.fit.files;

/**
 * Has no methods; every use casts it to WorkoutHistoryFragment.
 */
public interface FitManagerContract {

}
