/*
 * Cycling speed and cadence profile: it subscribes to one characteristic under one service, stores
 * every notification in pendingData under its UUID, and answers each with a fresh
 * CyclingSpeedCadenceData built from everything stored so far.
 */
package app.ble.profile;

import app.motion.protocol.CyclingSpeedCadenceData;
import app.motion.protocol.DataSource;

import java.util.HashMap;

public class CscService extends BleService implements DataCallback {

    public CscService(MonitorClient client, String address) {
        super(client, address);

        // The service is its own DataCallback, so onData below receives its notifications.
        this.listener = this;
    }

    @Override
    public void initUuids() {
        serviceCharacteristics = new HashMap<String, String[]>();
        serviceCharacteristics.put("00001816-0000-1000-8000-00805f9b34fb",

                new String[]{

                        "00002a5b-0000-1000-8000-00805f9b34fb"

                });
    }

    @Override
    public void onData(byte[] data, String uuid) {
        storeAndNotify(data, uuid);
    }


    /**
     * Return the most recently received data set
     *
     * @return the device-specific data object containing the most recent data
     */
    @Override
    public DataSource getDefaultResult() {
        // Null until the first onData call stores something.
        if (pendingData == null) {
            return null;
        }

        CyclingSpeedCadenceData cscData = new CyclingSpeedCadenceData();
        cscData.update(pendingData);

        return cscData;
    }

    @Override
    public void onError(String message, int status) {

    }
}
