/*
 * Each fix in a result is folded into the shared WorkoutRetainModel in order. The callback stores
 * position and altitude, keeps the last two fixes, and adds the distance between them. It derives
 * the current speed from the distance and timestamp changes and feeds the speed statistics. It
 * then pushes speed and location status to the presenter and the view holder.
 */
package app.workout.controls;

import android.location.Location;

import com.galmetix.app.gearconfig.main.workout.WorkoutRetainModel;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public class WorkoutLocationCallback extends LocationCallback {

    public final WorkoutRetainModel model;

    public WorkoutLocationCallback(WorkoutRetainModel model) {
        this.model = model;
    }

    @Override
    public void onLocationResult(LocationResult result) {

        for(Location location: result.getLocations()) {

            model.latitude = location.getLatitude();
            model.longitude = location.getLongitude();

            // Altitude is 0 when the fix has none.
            model.altitude = location.hasAltitude() ? location.getAltitude() : 0d;
            model.locationState = WorkoutRetainModel.LocationState.LOCATION_UPDATED;

            // Shifts the pair: lastLocation takes the older fix and previousLocation the newest.
            model.lastLocation = model.previousLocation;
            model.previousLocation = location;

            // Skipped only when locationPaused and speedUnavailable are both true.
            if(model.locationPaused == false || model.speedUnavailable == false) {

                double sensorDistance = 0d;
                if (model.lastLocation != null) {
                    if (model.previousLocation != null) {
                        // distanceTo gives meters; on the first fix lastLocation is null, so 0 is
                        // added.
                        sensorDistance = model.previousLocation.distanceTo(model.lastLocation);
                    }
                }
                model.distance += sensorDistance;
                // A zero timestamp skips the resume scheduling and speed update but still sets the
                // baseline below.
                if (model.timestamp != 0L) {

                    model.scheduleResume(3500);

                    // Distance since the last update over the timestamp change: 20 m over 4 gives
                    // 5. A zero change is skipped and leaves the speed values as they are.
                    if (model.timestamp != model.startTime) {
                        model.currentSpeed = (model.distance - model.rawSpeedA) / (model.timestamp - model.startTime);
                        model.maxSpeed = Math.max(model.maxSpeed, model.currentSpeed);

                        model.speedStat.addSample(model.currentSpeed);
                        model.peakSpeed = Math.max(model.peakSpeed, model.currentSpeed);
                        model.speedRunStat.addSample(model.currentSpeed);
                    }
                }
                // The current distance and timestamp become the baseline for the next fix's speed.
                model.rawSpeedA = model.distance;
                model.startTime = model.timestamp;

                // emit the basic properties
                if (model.view != null) {
                    ((WorkoutControlsPresenter) model.view).showSpeed(0.001 * model.rawSpeedA);
                    // showSpeed above received the distance scaled by 0.001; the holder gets the
                    // current speed times 3.6 with source 4, so 5 becomes 18.
                    WorkoutViewContract workoutView = ((WorkoutControlsPresenter) model.view).view;
                    if (workoutView != null) {
                        ((WorkoutControlsFragment) workoutView).updateSpeed(3.6 * model.currentSpeed, 4);
                    }
                }
            }

            if(model.view != null) {

                ((WorkoutControlsPresenter) model.view).showLocationStatus(WorkoutRetainModel.LocationState.LOCATION_UPDATED);
            }
        }
    }
};
