/*
 * Bridges a callback dispatcher to one of two BLE link types, a DeviceSession or a
 * TrainerConnector, depending on which constructor was used. Each constructor registers this
 * object as the dispatcher's delegate and as listener on the chosen link. The send methods forward
 * characteristic values to the dispatcher's transport listeners, but only for UUIDs in a static
 * allow list and only when the target listener exists; otherwise the value is dropped silently.
 * The handle methods turn requests into MonitorClient reads and writes on whichever link is set,
 * checking the DeviceSession first.
 */
package app.ble.gatt.bridge;

import android.os.Handler;

import app.ble.profile.DataListener;
import app.ble.profile.MonitorClient;
import app.device.calibration.DeviceSession;
import app.device.sync.FirmwareUploader;
import app.devices.DeviceManager;
import app.devices.TimedDispatcher;
import app.motion.device.ByteUtils;
import app.store.CallbackDispatcher;
import app.store.ChannelListener;
import app.trainer.ble.TrainerConnector;

import java.util.ArrayList;
import java.util.List;

public class CharacteristicBridge implements ChannelListener, DataListener {

    /**
     * The constructors set exactly one of connection and gattClient; the methods test connection
     * first, so it wins if both are assigned later.
     */
    public DeviceSession connection = null;
    public TrainerConnector gattClient = null;
    public MonitorClient requestSender = null;
    public CallbackDispatcher session = null;
    /**
     * Static, public and non-final, so it is shared by every instance and can be changed from
     * outside; the entries are lower-case, which is what the lower-cased lookup in isAllowedUuid
     * matches against.
     */
    public static List<String> allowedUuids;
    /**
     * Assigned only by getSessionId, so it is null until that method runs.
     */
    public String version = null;

    static {
        allowedUuids = new ArrayList<>();
        allowedUuids.add("4ee50b52-5564-48ad-b41b-e4d5836b7628");
        allowedUuids.add("4ee50b51-5564-48ad-b41b-e4d5836b7628");
        allowedUuids.add("4ee50b5f-5564-48ad-b41b-e4d5836b7628");
        allowedUuids.add("00002ac5-0000-1000-8000-00805f9b34fb");
        allowedUuids.add("00002ac6-0000-1000-8000-00805f9b34fb");
        allowedUuids.add("00002abf-0000-1000-8000-00805f9b34fb");
        allowedUuids.add("00002ac0-0000-1000-8000-00805f9b34fb");
        allowedUuids.add("00002a19-0000-1000-8000-00805f9b34fb");/*BATTERY_LEVEL*/
    }

    public CharacteristicBridge(DeviceSession bleConnection, MonitorClient bleService, CallbackDispatcher session) {
        this.connection = bleConnection;
        this.requestSender = bleService;
        this.session = session;
        // The delegate is set first so the dispatcher can call back into this bridge; the
        // no-argument Handler binds to the calling thread's Looper and throws if that thread has
        // none.
        this.session.delegate = this;
        this.session.handler = new Handler();
        // Hooks this bridge into the session's link and status callbacks; a null bleConnection
        // throws NullPointerException here.
        this.connection.bleConnection.listener3 = this;
        this.connection.statusListener = this;
    }

    public CharacteristicBridge(TrainerConnector bleConnection, MonitorClient bleService, CallbackDispatcher session) {
        this.gattClient = bleConnection;
        this.requestSender = bleService;
        this.session = session;
        this.session.delegate = this;
        this.session.handler = new Handler();
        // Same hookup for the trainer path; a null gattClient.connection throws
        // NullPointerException.
        this.gattClient.connection.listener2 = this;
        this.gattClient.statusListener = this;
    }

    /**
     * Example: "00002A19-0000-1000-8000-00805F9B34FB" fails the exact lookup, lower-cases to the
     * listed battery entry and returns true.
     */
    public final Boolean isAllowedUuid(String uuid) {
        // Accepts the exact string or its lower-cased form. A null uuid throws
        // NullPointerException from toLowerCase.
        return allowedUuids.contains(uuid) || allowedUuids.contains(uuid.toLowerCase());
    }

    /**
     * Forwards only when the UUID is allowed and every link in session.transport.receiver is
     * non-null; receive takes the value first and the UUID second.
     */
    public void sendBytes(String charUUID, byte[] value) {
        if (isAllowedUuid(charUUID) && session != null && session.transport != null && session.transport.receiver != null) {
            session.transport.receiver.receive(value, charUUID);
        }
    }

    /**
     * Same guard as sendBytes but aimed at the value listener, with the UUID passed first.
     */
    public void sendIntValue(String charUUID, int value) {
        if (isAllowedUuid(charUUID) && session != null && session.transport != null && session.transport.valueListener != null) {
            session.transport.valueListener.onValue(charUUID, value);
        }
    }

    /**
     * The marker is cast to FirmwareUploader, so a marker of any other type throws
     * ClassCastException.
     */
    public void sendIntToSession(String charUUID, int value) {
        if (isAllowedUuid(charUUID) && session != null && session.transport != null && session.transport.marker != null) {
            ((FirmwareUploader)session.transport.marker).handleEvent(charUUID, value);
        }
    }

    /**
     * No UUID check here; the pair is forwarded only when a result listener is present.
     */
    public void forwardIntPair(int code, int id) {
        if (session != null && session.transport != null && session.transport.getResultListener() != null) {
            session.transport.getResultListener().onResult(code, id);
        }
    }

    @Override
    public boolean handleBinary(String service, String characteristic, byte[] value) {
        // Needs a sender and at least one link; the ternary then writes on
        // connection.bleConnection when connection is set, else on gattClient.connection.
        if (requestSender != null && (connection != null || gattClient != null)) {
            String.format("----- Request char write to service: %s, char : %s -----", new Object[] {service, characteristic});
            ByteUtils.toHex(value);
            requestSender.writeCharacteristic(this.connection != null ? this.connection.bleConnection: this.gattClient.connection, value, service, characteristic);
            return true;
        }
        return false;

    }

    @Override
    public boolean handleMessage(String service, String characteristic) {
        // With no sender or no link, returns false so the caller knows no read was issued.
        if (requestSender != null && connection != null) {
            requestSender.readCharacteristic(this.connection.bleConnection, service, characteristic);
            String.format("Request char read to service: %s, char : %s", new Object[] {service, characteristic});
            return true;
        } else if (requestSender != null && gattClient != null) {
            requestSender.readCharacteristic(this.gattClient.connection, service, characteristic);
            String.format("Request char read to service: %s, char : %s", new Object[] {service, characteristic});
            return true;
        }
        return false;
    }

    @Override
    public boolean handleData(String service, String characteristic, byte[] value) {
        // Uses the same link preference as handleMessage, but writes without response, unlike the
        // acknowledged write in handleBinary.
        if (requestSender != null && connection != null) {
            requestSender.writeWithoutResponse(connection.bleConnection, value, service, characteristic);
            String.format("Request char write without response to service: %s, char : %s", new Object[] {service, characteristic});
            return true;
        } else if (requestSender != null && gattClient != null) {
            requestSender.writeWithoutResponse(gattClient.connection, value, service, characteristic);
            String.format("Request char write without response to service: %s, char : %s", new Object[] {service, characteristic});
            return true;
        }
        return false;
    }

    @Override
    public String getSessionId() {
        // Device type "10" gives "130", "7" gives "132", any other type gives "146", and a trainer
        // link gives "146"; with neither link set, the earlier value, or null, is returned.
        if (connection != null) {
            if (connection.deviceInfo.deviceType.equals("10")) {
                this.version = "130";
            } else if (connection.deviceInfo.deviceType.equals("7")) {
                this.version = "132";
            } else {
                this.version = "146";
            }
        } else if (gattClient != null) {
            this.version = "146";
        }
        return this.version;
    }

    @Override
    public void disconnect() {
        // Acts only when a link is down, by reconnecting the session to its stored address with
        // the same sender.
        if (connection != null && !connection.connected) {
            if (requestSender != null && connection.bleConnection.address != null) {
                connection.connect(requestSender, connection.bleConnection.address);
            }
        } else if (gattClient != null && !gattClient.serviceCReady && requestSender != null && gattClient.connection.address != null){
            TimedDispatcher.schedulePrimary(DeviceManager.getInstance().getBluetoothManager(), DeviceManager.FlightDeviceInfo.deviceMac);
        }
    }
}
