/*
 * Receives raw bytes tagged with a characteristic UUID, or an error message with a status code.
 */
package app.ble.profile;

public interface DataCallback {

    void onData(byte[] data, String uuid);

    void onError(String message, int status);
}
