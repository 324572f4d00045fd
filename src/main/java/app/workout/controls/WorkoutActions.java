package app.workout.controls;

import app.permissions.RequestCallbacks;

/**
 * Called by WorkoutControlsFragment; the request callbacks come from RequestCallbacks.
 */
public interface WorkoutActions extends RequestCallbacks {
    void
    onStartClicked();
    void
    onFinishClicked();
    void
    onControlsClicked();
    void
    onMetricChanged(int metricId);
    void
    onDisclosureAccepted();
    void
    onDisclosureRejected();
    void
    onDisclosureDismissed();
}
