package app.device.ui;

import app.ble.profile.ScanCallback2;

/**
 * Commands addressed to a device by uuid. sendCommand, sendQuery, sendRequest and sendNotify share
 * one parameter list and differ only by name.
 */
public interface DeviceCommands {
    void setFlag(String uuid, Boolean value);

    void sendCommand(String uuid, String index, ScanCallback2.DeviceType betaType, String value, String param3, String param4);

    void sendText(String uuid, String text, String field1, String field2, String field3);

    void sendFloats(String uuid, float[] values);

    void sendFloatsTimed(String uuid, float[] values, float scale, long timeout);

    void sendQuery(String uuid, String index, ScanCallback2.DeviceType betaType, String value, String param3, String param4);

    void sendRequest(String uuid, String index, ScanCallback2.DeviceType betaType, String value, String param3, String param4);

    void sendNotify(String uuid, String index, ScanCallback2.DeviceType betaType, String value, String param3, String param4);
}
