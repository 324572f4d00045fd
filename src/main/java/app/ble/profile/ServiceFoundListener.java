package app.ble.profile;

/**
 * Receives the two service-found flags that MonitorClient forwards for a device, and sends a
 * device's chunks and reconnects it through the device's own client.
 */
public interface ServiceFoundListener {
    public void setIdle(Boolean state);
    public void setAwakeState(Boolean awake);

    /**
     * Registers the device with the monitor service again, e.g. once it has restarted.
     */
    public default void onProfileReady(BleService device) {
        device.gatt.addDevice(device);
    }

    public default void writeChunk(BleService device, byte[] data, String service, String characteristic) {
        device.gatt.writeCharacteristic(device, data, service, characteristic);
    }

    public default void writeChunkNoResponse(BleService device, byte[] data, String service, String characteristic) {
        device.gatt.writeWithoutResponse(device, data, service, characteristic);
    }
}
