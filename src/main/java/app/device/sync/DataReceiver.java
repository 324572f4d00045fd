/*
 * Callback that hands a session raw bytes received under a key.
 */
package app.device.sync;

public interface DataReceiver {
    void receive(final byte[] value, final String key);
}
