/*
 * Describes a device with one service and one characteristic, built without an alias.
 * MonitorClient's handler routes matching changes to onData, which stores them, and
 * getDefaultResult parses the latest stored bytes into a RunningSpeedData.
 */
package app.ble.profile;

import app.motion.protocol.DataSource;
import app.motion.protocol.RunningSpeedData;

import java.util.HashMap;

public class RunningSpeedDevice extends BleService implements DataCallback{

    public RunningSpeedDevice(MonitorClient client, String address) {
        super(client, address);
        // Registers itself as the data listener. Read errors reaching onError are ignored.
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
        RunningSpeedData data = new RunningSpeedData();
        data.update(this.pendingData);
        return data;
    }

    @Override
    public void initUuids() {
        serviceCharacteristics = new HashMap<>();
        serviceCharacteristics.put("00001814-0000-1000-8000-00805f9b34fb",
                new String[] {
                        "00002a53-0000-1000-8000-00805f9b34fb"
                });
    }
}
