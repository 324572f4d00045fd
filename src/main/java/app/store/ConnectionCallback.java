/*
 * Single-method callback that is handed a ConnectionInfo through onConnected.
 */
package app.store;

public interface ConnectionCallback {
    void onConnected(ConnectionInfo info);
}
