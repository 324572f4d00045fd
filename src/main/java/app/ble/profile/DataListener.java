/*
 * Empty marker interface; it declares no methods.
 */
package app.ble.profile;

public interface DataListener {
}
