/*
 * Callback interface for progress percentages, per-device information, and completion with or
 * without a status code.
 */
package app.auth;

public interface EventListener {

    void onProgress(int percent);

    void onDeviceInfo(int deviceNo, String deviceId, String default_name, String modelNumber, String serialNumber, String firmwareRevision, int battery);

    void onComplete();

    void onCompleteWithCode(int statusCode);
}
