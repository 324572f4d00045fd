/*
 * Receives an integer type and value; BleService.register keeps one, which getValueListener
 * returns.
 */
package app.ble.profile;

public interface ResultListener {

    void onValues(int type, int value);

}
