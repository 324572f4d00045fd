package app.device.ui;

import app.ble.profile.ScanCallback2;

/**
 * Commands addressed to a device by uuid. sendCommand, sendQuery, sendRequest and sendNotify share
 * one parameter list, a device's stored name, antenna id, type, state, battery and address, and
 * differ only by name.
 */
public interface DeviceCommands {
    void setFlag(String uuid, Boolean value);

    void sendCommand(String deviceName, String antennaId, ScanCallback2.DeviceType deviceType, String state, String battery, String deviceMac);

    void sendText(String deviceAddress, String latestVersion, String releaseNotes, String firmwareFile, String details);

    void sendFloats(String uuid, float[] values);

    void sendFloatsTimed(String uuid, float[] values, float scale, long timeout);

    void sendQuery(String deviceName, String antennaId, ScanCallback2.DeviceType deviceType, String state, String battery, String deviceMac);

    void sendRequest(String deviceName, String antennaId, ScanCallback2.DeviceType deviceType, String state, String battery, String deviceMac);

    void sendNotify(String deviceName, String antennaId, ScanCallback2.DeviceType deviceType, String state, String battery, String deviceMac);
}
