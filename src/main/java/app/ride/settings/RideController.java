/*
 * Commands the settings screen sends to the trainer, plus the request callbacks that the fragment
 * uses as lifecycle hooks.
 */
package app.ride.settings;

import app.permissions.RequestCallbacks;

public interface RideController extends RequestCallbacks {

    public abstract void setResistance(int level);
    public abstract void setTargetPower(int targetPower);

    public abstract void setDialogMode(boolean dialog);

}
