/*
 * Adds open, close and recenter commands to RequestCallbacks, whose callbacks the fragment drives.
 */
package app.flight.settings.diagnostic;

import app.permissions.RequestCallbacks;

public interface FlightControl extends RequestCallbacks {

    void open();

    void close();

    void recenter();
}
