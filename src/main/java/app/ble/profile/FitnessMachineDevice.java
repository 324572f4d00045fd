/*
 * Describes a BLE device with one service and one characteristic. MonitorClient's handler routes
 * matching changes to onData, which stores them through storeAndNotify, and getDefaultResult
 * parses the latest stored bytes into an IndoorBikeData.
 */
package app.ble.profile;

import app.motion.protocol.DataSource;
import app.motion.protocol.IndoorBikeData;

import java.util.HashMap;

public class FitnessMachineDevice extends BleService implements DataCallback{

    public FitnessMachineDevice(MonitorClient client, String address, String alias) {
        super(client, address, alias);
        // Registers itself as the data listener, so MonitorClient calls onData and onError here
        // for each matching characteristic.
        this.listener = this;
    }

    @Override
    public void onData(byte[] data, String key) {
        storeAndNotify(data, key);
    }

    @Override
    public void onError(String key, int error) {

    }

    @Override
    public DataSource getDefaultResult() {
        if (this.pendingData == null) return null;
        IndoorBikeData data = new IndoorBikeData();
        data.update(this.pendingData);
        return data;
    }

    @Override
    public void initUuids() {
        serviceCharacteristics = new HashMap<>();
        serviceCharacteristics.put("00001826-0000-1000-8000-00805f9b34fb",
                new String[] {
                        "00002ad2-0000-1000-8000-00805f9b34fb"
                });

    }
}
