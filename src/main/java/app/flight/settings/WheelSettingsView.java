/*
 * Actions the wheel settings screen invokes on its handler, on top of the lifecycle callbacks from
 * RequestCallbacks.
 */
package app.flight.settings;

import app.permissions.RequestCallbacks;

public interface WheelSettingsView extends RequestCallbacks {

    void showProgress();
    void showName(String newName);
    void showFailure();
    void setCircumference(int rimDiameter);

}
