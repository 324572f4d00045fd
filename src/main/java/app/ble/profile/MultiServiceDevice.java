/*
 * Describes a device that registers characteristics from three GATT services and serves as its own
 * data, error, sender and status listener. MonitorClient routes changes, read errors and write
 * results to onData, onError and onFailure, and each of these forwards to listener2 as a
 * CharacteristicBridge when one is set. The service-found flags arrive through setIdle and
 * setAwakeState. getDefaultResult parses the latest stored bytes into a HeartRateData.
 */
package app.ble.profile;

import app.ble.gatt.bridge.CharacteristicBridge;
import app.motion.protocol.DataSource;
import app.motion.protocol.HeartRateData;

import java.util.HashMap;

public class MultiServiceDevice extends BleService implements DataCallback, ServiceFoundListener, ErrorListener, StatusCallback {

    public Boolean connected2 = false;
    public DataListener listener2 = null;
    public ServiceCallback dataHolder = null;

    public MultiServiceDevice() {
        super();
        // Sets only the data listener, unlike the three-argument constructor, which also wires the
        // error, sender and status roles.
        this.listener = this;
    }

    public MultiServiceDevice(MonitorClient client, String address, String alias) {
        super(client, address, alias);
        this.listener = this;
        this.errorListener = this;
        // As sender it receives the flags MonitorClient forwards; as statusListener it gives the
        // wheel-connect message its dataHolder.
        this.sender = this;
        this.statusListener = this;
    }

    @Override
    public DataSource getDefaultResult() {
        if (this.pendingData == null) return null;
        HeartRateData data = new HeartRateData();
        data.update(this.pendingData);
        return data;
    }


    @Override
    public void enableBattery(){
        // Asks the service to read 4333 in the 2ebe1234 service. MonitorClient emits changes of
        // this characteristic under stacfecinfo rather than through onData.
        this.gatt.readCharacteristic(this,
                "2ebe1234-20f5-ec8e-374e-fc1900003c16",
                "2ebe4333-20f5-ec8e-374e-fc1900003c16");
    }

    @Override
    public void enableGap(){
        // Reads 4324 in the same service; its changes are emitted under nameinfo.
        this.gatt.readCharacteristic(this,
                "2ebe1234-20f5-ec8e-374e-fc1900003c16",
                "2ebe4324-20f5-ec8e-374e-fc1900003c16");
    }

    // Characteristics of interest, keyed by GATT service UUID.
    @Override
    public void initUuids() {
        // Keys are service UUIDs that MonitorClient matches as prefixes of an incoming service,
        // and values are the characteristics it accepts. Changes from the first service go through
        // emitData, so only the other two reach onData.
        serviceCharacteristics = new HashMap<>();

        serviceCharacteristics.put("2ebe1234-20f5-ec8e-374e-fc1900003c16",
                new String[]{
                        "2ebe4321-20f5-ec8e-374e-fc1900003c16",
                        "2ebe4324-20f5-ec8e-374e-fc1900003c16",
                        "2ebe4325-20f5-ec8e-374e-fc1900003c16",
                        "2ebe4326-20f5-ec8e-374e-fc1900003c16",
                        "2ebe4328-20f5-ec8e-374e-fc1900003c16",
                        "2ebe4333-20f5-ec8e-374e-fc1900003c16",
                        "2ebe4337-20f5-ec8e-374e-fc1900003c16",
                        "2ebe4338-20f5-ec8e-374e-fc1900003c16",
                        "2ebe4339-20f5-ec8e-374e-fc1900003c16",
                        "2ebe4340-20f5-ec8e-374e-fc1900003c16",
                        "2ebe4341-20f5-ec8e-374e-fc1900003c16",
                        "2ebe4343-20f5-ec8e-374e-fc1900003c16"});
        serviceCharacteristics.put("0000fddc-0000-1000-8000-00805f9b34fb",
                new String[]{
                        "4ee50b52-5564-48ad-b41b-e4d5836b7628",
                        "4ee50b51-5564-48ad-b41b-e4d5836b7628",
                        "4ee50b5f-5564-48ad-b41b-e4d5836b7628"});
        serviceCharacteristics.put("00001825-0000-1000-8000-00805f9b34fb",
                new String[] {
                        "00002ac5-0000-1000-8000-00805f9b34fb",
                        "00002ac6-0000-1000-8000-00805f9b34fb",
                        "00002abf-0000-1000-8000-00805f9b34fb",
                        "00002ac0-0000-1000-8000-00805f9b34fb"});

    }

    @Override
    public void onError(String key, int error) {
        // listener2 must be a CharacteristicBridge, or this cast throws.
        if (this.listener2 != null){
            ((CharacteristicBridge)listener2).sendIntToSession(key, error);
        }
    }

    @Override
    public void onData(byte[] data, String key) {
        // Stores and notifies first, then sends the same array to the bridge.
        this.storeAndNotify(data, key);
        if (this.listener2 != null){
            ((CharacteristicBridge)listener2).sendBytes(key, data);
        }
    }

    @Override
    public void setIdle(Boolean state) {

    }

    @Override
    public void setAwakeState(Boolean awake) {
        // connected2 mirrors the OBVIOUS_SERVICE_FOUND flag from MonitorClient.
        this.connected2 = awake;
    }

    @Override
    public void onFailure(String characteristic, int result){
        // Receives the write status that MonitorClient reads from WRITE_STATUS and forwards it to
        // the bridge.
        if (this.listener2 != null){
            ((CharacteristicBridge)listener2).sendIntValue(characteristic, result);
        }
    }
}
