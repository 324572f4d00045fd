/*
 * Callback that gives an integer result for a key; FileTransferSession treats 0 as success.
 */
package app.device.sync;

public interface ValueListener {
    void onValue(final String key, int value);
}
