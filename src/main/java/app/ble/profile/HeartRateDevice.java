/*
 * BleService that acts as its own data callback: received data is stored through storeAndNotify,
 * and getDefaultResult turns the stored bytes into a HeartRateData, or returns null before any
 * data arrives.
 */
package app.ble.profile;

import app.motion.protocol.DataSource;
import app.motion.protocol.HeartRateData;

import java.util.HashMap;

public class HeartRateDevice extends BleService implements DataCallback {

    public HeartRateDevice ( MonitorClient connection , String serviceName , String characteristicName ) {
        super ( connection , serviceName , characteristicName );
        // Sets the inherited listener to this object, making it its own DataCallback.
        this.listener = this;
    }

    @Override
    public void onData ( byte[] data , String characteristicUuid ) {
        storeAndNotify ( data , characteristicUuid );
    }

    @Override
    public void onError ( String errorMessage , int errorCode ) {
    }

    @Override
    public DataSource getDefaultResult () {
        if ( pendingData == null ) {
            return null;
        }
        HeartRateData data = new HeartRateData();
        data . update ( pendingData );
        return data;
    }

    @Override
    public void initUuids () {
        // One service UUID maps to a one-element array of characteristic UUIDs.
        serviceCharacteristics = new HashMap< String , String [] > ();
        String [] chars = { "00002a37-0000-1000-8000-00805f9b34fb" };
        serviceCharacteristics . put ( "0000180d-0000-1000-8000-00805f9b34fb" , chars );
    }
}
