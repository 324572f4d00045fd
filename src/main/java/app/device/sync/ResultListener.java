/*
 * Callback that reports a result as two integers; ResultRelay forwards both unchanged.
 */
package app.device.sync;

public interface ResultListener {
    void onResult(int status, int code);
}
