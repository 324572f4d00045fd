/*
 * Reports a failure for one device, given by its address string, with an integer status code.
 */
package app.ble.profile;

public interface ErrorListener {

    void onFailure(String address, int status);

}
