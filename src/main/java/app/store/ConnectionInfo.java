/*
 * The constructor takes five strings and stores none of them, so instances hold no state.
 */
package app.store;

public final class ConnectionInfo {
    public ConnectionInfo(String config, String session, String frames, String watchdog, String reset) {
    }
}
