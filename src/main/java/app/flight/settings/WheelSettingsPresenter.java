/*
 * Marker type with no members; the fragment and handler store a FlightSettingsView in it and cast
 * back.
 */
package app.flight.settings;

public interface WheelSettingsPresenter {

}
