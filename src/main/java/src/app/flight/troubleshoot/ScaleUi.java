/*
 * A marker type for the scale screen's UI; it declares no methods.
 */
package app.flight.troubleshoot;

public interface ScaleUi 
{
}
