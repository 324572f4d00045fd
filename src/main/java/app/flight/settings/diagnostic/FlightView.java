/*
 * Marker type for the diagnostic screen view; it declares no methods.
 */
package app.flight.settings.diagnostic;

public interface FlightView {

}
