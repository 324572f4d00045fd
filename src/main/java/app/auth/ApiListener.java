package app.auth;

/**
 * Failures of the find-device requests that ApiClient reports, each with the server's or the
 * client's message.
 */
public interface ApiListener {
    void onRegisterFailed(String message);

    void onUnregisterFailed(String message);

    void onDevicesLoadFailed(String message);
}
