package app.device.calibration;

/**
 * Told by a DeviceInfoHandler when its power meter's details or zero offset result change.
 */
public interface DeviceListener {
    void onDeviceStatus(String deviceMac);

    void applyBcpFlag(String devicePrantID, String anId, String deviceMac);
}
