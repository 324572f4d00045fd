/*
 * Cycling power profile over one service with four characteristics. onData routes control-point
 * replies starting with 0x20 to a one-off BcpStatus and stores everything else in pendingData.
 * getResult turns the two tags 2a5d and 2a65 into a one-off BikeSensorData and removes them, while
 * every other tag refreshes and returns the shared cache object. Because that cache instance is
 * reused, all listeners of a notification receive the same object, which the next default result
 * updates again.
 */
package app.ble.profile;

import app.motion.protocol.BcpStatus;
import app.motion.protocol.BikeSensorData;
import app.motion.protocol.DataSource;

import java.util.HashMap;

public class CyclingPowerService extends BleService implements DataCallback {

    /**
     * Created after initUuids has already run in the superclass constructor; reused for every
     * default result.
     */
    public BikeSensorData cache = new BikeSensorData();

    public CyclingPowerService(MonitorClient client, String address) {
        super(client, address);

        this.listener = this;
    }


    public CyclingPowerService(MonitorClient client, String address, String deviceName) {
        super(client, address, deviceName);

        this.listener = this;
    }

    @Override
    public void initUuids() {
        serviceCharacteristics = new HashMap<String, String[]>();
        serviceCharacteristics.put("00001818-0000-1000-8000-00805f9b34fb",

                new String[]{

                        "00002a63-0000-1000-8000-00805f9b34fb",
                        "00002a66-0000-1000-8000-00805f9b34fb",
                        "00002a5d-0000-1000-8000-00805f9b34fb",
                        "00002a65-0000-1000-8000-00805f9b34fb"

                });
    }


    /**
     * 2a65 is one of the two tags getResult reports as a one-off BikeSensorData instead of through
     * the cache.
     */
    public void enableCyclingPower() {

        gatt.readCharacteristic(this, "00001818-0000-1000-8000-00805f9b34fb", "00002a65-0000-1000-8000-00805f9b34fb");

    }


    /**
     * Writes the single byte 0x0c to the 2a66 characteristic; 2a66 data starting with 0x20 is
     * handled by onData as BcpStatus.
     */
    public void enableFeatureNotify() {

        gatt.writeCharacteristic(this, new byte[]{(byte) 0x0c}, "00001818-0000-1000-8000-00805f9b34fb", "00002a66-0000-1000-8000-00805f9b34fb");

    }


    @Override
    public void onData(byte[] data, String uuid) {

        boolean stored = false;

        if ("00002a66-0000-1000-8000-00805f9b34fb".equals(uuid)) {
            // At least two bytes and a first byte of 0x20 are needed; shorter or other 2a66 data
            // falls through to storeAndNotify like any other characteristic.
            if (data.length >= 2) {
                if (data[0] == (byte) 0x20) {
                    HashMap<String, byte[]> tmpData = new HashMap<String, byte[]>();
                    tmpData.put("00002a66-0000-1000-8000-00805f9b34fb", data);

                    BcpStatus bcpStatus = new BcpStatus();
                    bcpStatus.parseBcpCharacteristic(tmpData);
                    notifyListeners(bcpStatus);

                    stored = true;
                }
            }
        }

        if (!stored) {
            storeAndNotify(data, uuid);
        }

    }


    @Override
    public DataSource getResult(String type) {
        if ("00002a5d-0000-1000-8000-00805f9b34fb".equals(type)) {
            HashMap<String, byte[]> tmpData = new HashMap<String, byte[]>();
            // pendingData is non-null here because storeAndNotify creates it before calling
            // getResult; the value is removed so it is reported once and not folded into later
            // default results.
            tmpData.put("00002a5d-0000-1000-8000-00805f9b34fb", pendingData.get("00002a5d-0000-1000-8000-00805f9b34fb"));
            pendingData.remove("00002a5d-0000-1000-8000-00805f9b34fb");

            BikeSensorData sensorData = new BikeSensorData();
            sensorData.update(tmpData);
            return sensorData;
        } else if ("00002a65-0000-1000-8000-00805f9b34fb".equals(type)) {
            HashMap<String, byte[]> tmpData = new HashMap<String, byte[]>();
            tmpData.put("00002a65-0000-1000-8000-00805f9b34fb", pendingData.get("00002a65-0000-1000-8000-00805f9b34fb"));
            pendingData.remove("00002a65-0000-1000-8000-00805f9b34fb");

            BikeSensorData sensorData = new BikeSensorData();
            sensorData.update(tmpData);
            return sensorData;
        }

        return getDefaultResult();
    }

    @Override
    public DataSource getDefaultResult() {

        if (pendingData == null) {
            return null;
        }

        cache.update(pendingData);

        return cache;
    }

    @Override
    public void onError(String message, int status) {

    }
}
