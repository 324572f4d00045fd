package app.bike.sensor;

/**
 * The stored power-meter pair as read from the preferences: each side's MAC, name, serial,
 * firmware, bootloader and SoftDevice versions, model and ANT id, and the pairing id.
 */
public class DeviceConfigStore {

    public DeviceConfig config = null;

    public static class DeviceConfig {
        public String deviceMac;
        public String deviceName;
        public String deviceSerial;
        public String deviceFirmware;
        public String deviceBluetooth;
        public String deviceSd;
        public String deviceModel;
        public long deviceAntId;
        public String otherDeviceMac;
        public String otherDeviceName;
        public String otherDeviceSerial;
        public String otherDeviceFirmware;
        public String otherDeviceBluetooth;
        public String otherDeviceSd;
        public String otherDeviceModel;
        public long otherDeviceAntId;
        public long pairId;
    }
}
