/*
 * Brings up a trainer over three BLE objects that share one connection-state callback, then reads
 * device info and publishes status to preferences and a listener. connect registers the callback
 * with serviceTwo first. Each successful connect event sets the next readiness flag and registers
 * the same callback with the next object, so the flags are set in a fixed order. Once all three
 * are set the status is published, and while info is not yet requested each callback issues three
 * characteristic reads. A disconnect event clears every flag and counter and publishes the reset
 * state.
 */
package app.trainer.ble;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;

import app.util.PacketCodec;
import app.ble.profile.CyclingPowerService;
import app.ble.profile.DataListener;
import app.ble.profile.FitnessMachineDevice;
import app.ble.profile.MonitorClient;
import app.ble.profile.MultiServiceDevice;
import app.ble.profile.ResultListener;
import app.ble.profile.ScanCallback2;
import app.devices.DeviceManager;
import app.ble.gatt.bridge.CharacteristicBridge;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Connects the trainer's three services and publishes the flight device status
 * once all of them are connected.
 */
public class TrainerConnector {
    /**
     * Set in sequence by successive success-and-connected events: A on the first (which then
     * registers serviceOne), B on the second (which registers connection), C on the third.
     */
    public boolean serviceAReady = false;
    public boolean serviceBReady = false;

    public boolean serviceCReady = false;
    /**
     * Gates both publishStatus and the info reads; it is set only after four non-null
     * publishStatus calls and is cleared on disconnect.
     */
    public boolean infoRequested = false;
    public int retryCount = 0;

    /**
     * Always cast to DeviceManager in this class, so any other Sensor2 makes these casts throw
     * ClassCastException.
     */
    public Sensor2 controller = null;
    /**
     * Passed to addListener only when each object is first created, so assigning it after connect
     * does not reach existing objects.
     */
    public DeviceInfo flightData = null;

    public MultiServiceDevice connection = null;
    public CyclingPowerService serviceOne = null;
    public FitnessMachineDevice serviceTwo = null;

    public ResultListener stateCallback = null;
    public DataListener statusListener = null;

    public void publishStatus(String msg) {
        // A null message always publishes. Non-null messages only count until infoRequested is
        // set, and their text is never used.
        if ( infoRequested || msg == null )
        {
            DeviceManager dmgr = ((DeviceManager)controller);
            Activity act = dmgr.activity;
            // With no activity, preferences and the query are skipped, but the controller is still
            // told to save state.
            if ( act != null ) {
                SharedPreferences.Editor prefs = PacketCodec.getEditor(act);
                if ( prefs != null ) {
                    // A null name is stored as an empty string; the MAC is stored as is.
                    prefs.putString("FLIGHTDEVNAME", (DeviceManager.FlightDeviceInfo.deviceName != null) ? DeviceManager.FlightDeviceInfo.deviceName : "");
                    prefs.putString("FLIGHTDEVMAC", DeviceManager.FlightDeviceInfo.deviceMac);

                    if ( dmgr.sensorDetails != null ) {
                        prefs.putString("FLIGHTDEVBATTERY", String.valueOf(dmgr.sensorDetails.level));
                        prefs.putString("FLIGHTDEVMVPV", String.valueOf(dmgr.sensorDetails.mvpv));
                        prefs.putString("FLIGHTDEVWHEEL", String.valueOf(dmgr.sensorDetails.wheelRevs));

                        // The static FlightDeviceInfo copies keep the last values, so the query
                        // below reuses stale values when sensorDetails or sensor is null.
                        DeviceManager.FlightDeviceInfo.wheelSize = String.valueOf(dmgr.sensorDetails.wheelRevs);
                        DeviceManager.FlightDeviceInfo.mvpv = String.valueOf(dmgr.sensorDetails.mvpv);
                        DeviceManager.FlightDeviceInfo.battery = String.valueOf(dmgr.sensorDetails.level);
                    }

                    if ( dmgr.sensor != null ) {
                        // The state comes from the DeviceManager's own sensor flag, not from this
                        // instance's serviceCReady.
                        prefs.putString("FLIGHTDEVSTATE", (dmgr.sensor.serviceCReady == true ? "CONNECTED" : "DISCONNECTED"));
                        DeviceManager.FlightDeviceInfo.state = (dmgr.sensor.serviceCReady == true) ? "CONNECTED" : "DISCONNECTED";
                    }

                    // commit writes synchronously, so the values are on disk before the listener
                    // is queried.
                    prefs.commit();
                }

                if ( dmgr.listener != null ) {
                    dmgr.listener.sendQuery(DeviceManager.FlightDeviceInfo.deviceName,
                            DeviceManager.FlightDeviceInfo.antennaId,
                            ScanCallback2.DeviceType.STACTRAINER,
                            DeviceManager.FlightDeviceInfo.state,
                            DeviceManager.FlightDeviceInfo.battery,
                            DeviceManager.FlightDeviceInfo.deviceMac);
                }
            }

            notifyControllerUpdate();
        }
        else
        // After four status messages, mark the info as requested and publish it.
        if ( ++retryCount == 4 ) {
            infoRequested = true;
            retryCount = 0;

            publishStatus(null);
            notifyControllerUpdate();
        }
    }
    public void sendInitCommand() {
        if ( connection != null ) {
            // Four zero bytes written to the standard Fitness Machine service (0x1826) and its
            // Control Point characteristic (0x2AD9).
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(0);
            byte[] data = buffer.array();
            connection.gatt.writeCharacteristic( connection, data,
                    "00001826-0000-1000-8000-00805f9b34fb",
                    "00002ad9-0000-1000-8000-00805f9b34fb" );
        }
    }
    private void notifyControllerUpdate() {
        ((DeviceManager)controller).saveFlightState();
    }

    /**
     * Readiness flags are cleared here but infoRequested and retryCount are not, so a reconnect
     * without a prior disconnect event may skip the info reads.
     */
    public void connect(MonitorClient client, String mac) {

        serviceAReady = false;
        serviceBReady = false;
        serviceCReady = false;

        // Existing objects are reused, so a different mac on a later call does not replace them.
        if ( connection == null ) {
            connection = new MultiServiceDevice(client, mac, null);
            connection.addListener(flightData);
        }
        connection.setBusy(true, connection.priority);

        if ( serviceOne == null ) {
            serviceOne = new CyclingPowerService(client, mac, null);
            serviceOne.addListener(flightData);
        }

        if ( serviceTwo == null ) {
            serviceTwo = new FitnessMachineDevice(client, mac, null);
            serviceTwo.addListener(flightData);
        }

        // Monitor state change
        stateCallback = new ResultListener() {
            @Override
            public void onValues(int status, int newState) {

                String.format("status = %d, state = %d", status, newState);

                // Treated as a disconnect: a clean disconnect, a failed status that reports
                // connected or disconnected, or status 133 in any state.
                if ( (status == BluetoothGatt.GATT_SUCCESS &&
                        newState == BluetoothProfile.STATE_DISCONNECTED) ||
                        (status != BluetoothGatt.GATT_SUCCESS &&
                                (newState == BluetoothProfile.STATE_CONNECTED ||
                                 newState == BluetoothProfile.STATE_DISCONNECTED)) ||
                        status == 133) {
                    String.format("\t---- Disconnected");
                    serviceAReady = false;
                    serviceBReady = false;

                    serviceCReady = false;
                    infoRequested = false;
                    retryCount = 0;
                    flightData.reset();

                    // A clean disconnect needs no extra call. Failure statuses, 133 included,
                    // force the connection closed.
                    if ( status != BluetoothGatt.GATT_SUCCESS )
                        connection.disconnect();
                    // Publishing after the reset stores DISCONNECTED state and the current device
                    // details.
                    publishStatus(null);
                    notifyControllerUpdate();
                }
                // The disconnect branch above never matches a successful connected event, so the
                // two branches never both run.
                if (status == BluetoothGatt.GATT_SUCCESS &&
                        newState == BluetoothProfile.STATE_CONNECTED) {

                    String.format("\t++++ Connected");
                    if ( serviceAReady == false ) {
                        serviceAReady = true;
                        serviceOne.register( stateCallback );
                    }
                    else
                    if ( serviceBReady == false ) {
                        serviceBReady = true;
                        connection.register( stateCallback );
                    }
                    else
                    if ( serviceCReady == false ) {
                        serviceCReady = true;
                    }

                    // Only the third success event makes this true, so status is published once
                    // per full connect.
                    if ( serviceAReady && serviceBReady && serviceCReady ) {
                        publishStatus(null);
                        notifyControllerUpdate();
                    }
                }

                // This runs on every later callback, not only connect events, until publishStatus
                // sets infoRequested, so the three reads repeat meanwhile.
                if ( serviceCReady && infoRequested == false ) {
                    String.format("\t++++ Get fliiiight info");

                    flightData.reset();

                    connection.enableGap();
                    connection.gatt.readCharacteristic( connection,
                            "2ebe1234-20f5-ec8e-374e-fc1900003c16",
                            "2ebe4328-20f5-ec8e-374e-fc1900003c16");
                    connection.gatt.readCharacteristic( connection,
                            "2ebe1234-20f5-ec8e-374e-fc1900003c16",
                            "2ebe4325-20f5-ec8e-374e-fc1900003c16");
                    connection.gatt.readCharacteristic( connection,
                            "2ebe1234-20f5-ec8e-374e-fc1900003c16",
                            "2ebe4341-20f5-ec8e-374e-fc1900003c16");
                }

                // Every callback is forwarded, including disconnects and repeated ones.
                if ( statusListener != null )
                    ((CharacteristicBridge)statusListener).forwardIntPair(status, newState);
            }
        };

        // Registering with serviceTwo starts the chain. The later registrations happen inside the
        // callback as each connect succeeds.
        serviceTwo.register(stateCallback);
    }
}
