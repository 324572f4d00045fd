/*
 * Receives request outcomes as response or error text, posted on the main thread.
 */
package app.firmware.update;

public interface FirmwareListener {
    void onSuccess(String message);
    void onError(String message);
}
