/*
 * Empty marker type; its holders cast it to RideSettingsView to reach that class's methods.
 */
package app.ride.settings;

public interface RideView {
}
