package app.find.ui;

import app.permissions.RequestCallbacks;

/**
 * Declarations for the 'find' feature
 */
public interface FindContract extends RequestCallbacks {

    /**
     * Flips the LOST/FOUND state of the device whose serial matches.
     */
    void toggleDevice(String serial);
}
