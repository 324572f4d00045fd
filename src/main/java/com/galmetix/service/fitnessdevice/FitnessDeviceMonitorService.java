/*
 * Runs Bluetooth LE scans and GATT connections for client processes that talk to it through
 * Messenger messages, and reports results, data and state changes back to them. Incoming messages
 * reach dispatchMessage through ServiceHandler. Client registrations are kept in the static
 * clients array, and connection requests in requests under the key the client sends in arg2. One
 * DeviceConnection per device address is shared by all requests through a reference count.
 * GattCallback moves requests from connecting to connected, feeds the descriptor-write queue that
 * enables notifications, and forwards reads, writes and notifications to clients through
 * sendToClient. Radio operations are handed to GattQueue. startScan2 starts scans and a posted
 * timeout task ends them.
 */
package com.galmetix.service.fitnessdevice;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.util.SparseArray;

import bluetooth.scan.DelayedConnectTask;
import bluetooth.scan.DeviceConnectTask;
import bluetooth.scan.DeviceScanCallback;
import bluetooth.scan.GattQueue;
import bluetooth.scan.MonitorResetTask;
import bluetooth.scan.DeviceTracker;
import bluetooth.scan.ScanStopTask;
import app.motion.device.ByteUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The device, client and request tables are static, so they outlive any one service instance and
 * are reachable from the static helpers, which receive the service as a parameter.
 */
public class FitnessDeviceMonitorService extends Service {
    /**
     * Holds a client's reply Messenger. dispatchMessage stores it in clients under the id the
     * client sent in arg1 of its registration message.
     */
    public static class ClientInfo {
        public Messenger messenger = null;
    }

    /**
     * Holds the RSSI and advertisement bytes for one scanned address. The constructor clones the
     * array, so later changes to the caller's array do not show in the stored result.
     */
    public static class ScanResult2 {
        public int rssi = 0;
        public byte[] data = null;

        public ScanResult2(int rssi, byte[] data) {
            this.rssi = rssi;
            this.data = data != null ? data.clone() : null;
        }
    }

    /**
     * One entry per remote address in deviceConnections. refCount counts the requests sharing the
     * GATT link, and releaseConnection closes the link only when the count drops to zero or the
     * release is forced. refreshNeeded makes that release invoke refresh by reflection before
     * closing. discoveryTask is the timeout posted by scheduleServiceDiscovery and cancelled when
     * services arrive. priorityRequested is set once a high-priority request is accepted and
     * cleared on every connection state change.
     */
    public static class DeviceConnection {
        public BluetoothGatt gatt = null;
        public BluetoothDevice device = null;
        public int refCount = 0;
        public boolean servicesDiscovered = false;
        public boolean autoConnect = false;
        public boolean refreshNeeded = false;
        public boolean priorityRequested = false;
        public Runnable discoveryTask = null;
    }

    /**
     * A client's request for one device, stored in requests under the arg2 key of the client's
     * message. state holds BluetoothProfile values, plus 4, which updateConnectionState turns into
     * connected when the reason is 6. address starts as either a MAC or a device name, and
     * matchKnownDevices replaces a matching name with the MAC. serviceFilters maps a service UUID,
     * full or as its first 8 characters, to the characteristic UUIDs to subscribe.
     */
    public static class DeviceRequest {
        public int state = 0;
        public int clientId = 0;
        public String address = null;
        public boolean autoConnect = false;
        public HashMap<String, String[]> serviceFilters = null;
    }

    public static final String logTag = FitnessDeviceMonitorService.class.getSimpleName();
    /**
     * Keyed by device address. Entries are created in connectDevice and removed in
     * releaseConnection.
     */
    public static HashMap<String, DeviceConnection> deviceConnections = new HashMap<>();
    /**
     * Keyed by the client id from arg1. sendToClient and removeClients drop entries whose
     * messenger fails.
     */
    public static SparseArray<ClientInfo> clients = new SparseArray<>();
    /**
     * Keyed by the arg2 request id. Loops walk it by index with valueAt and recover the
     * client-facing key with keyAt, which differs from the index.
     */
    public static SparseArray<DeviceRequest> requests = new SparseArray<>();
    /**
     * The number of failed writes the head of descriptorWriteQueue may have before
     * processDescriptorQueue drops it. With 2, the head is sent, fails (count 1), is resent, fails
     * again (count 2), and is then removed.
     */
    public static int maxWriteRetries = 2;

    public BluetoothAdapter bluetoothAdapter;
    public GattQueue gattManager = null;
    /**
     * Address to device, sent to clients by sendScanResults. startScan2 seeds it with known
     * connections and requested MACs, and later with the devices the system reports as
     * GATT-connected.
     */
    public HashMap<String, BluetoothDevice> discoveredDevices = new HashMap<>();
    /**
     * Per-address RSSI and advertisement data for discoveredDevices. Entries for devices added
     * without a scan hit carry rssi 0xFFFFFFFF and null data.
     */
    public HashMap<String, ScanResult2> scanResults = new HashMap<>();
    public HashMap<String, BluetoothDevice> pendingDevices = new HashMap<>();
    public BluetoothManager bluetoothManager = null;
    public GattCallback gattCallback = null;
    public BluetoothAdapter.LeScanCallback leScanCallback = null;
    public ScanCallback scanCallback = null;
    /**
     * ScanStopTask ends a scan. Every path that posts it removes the earlier posting first, so at
     * most one is waiting.
     */
    public Runnable scanTimeoutTask = null;
    public boolean scanToggle = false;
    /**
     * Set while a scan runs. startScan2 returns at once while it is true, and case 4 clears it
     * before running the stop task.
     */
    public boolean scanning = false;
    public boolean scanProgress = false;
    /**
     * Scan length in milliseconds. A targeted scan waits three times this value before timing out.
     */
    public int scanPeriod = 5000;
    public boolean scanStarted = false;
    /**
     * True when the scan serves connection requests (case 2) rather than a client's device listing
     * (case 1). It triples the timeout, makes startScan2 try matchKnownDevices first, and keeps
     * case 4 from stopping the scan.
     */
    public boolean targetedScan = false;
    public Handler handler = null;
    public Messenger messenger = null;
    /**
     * Address to pending writes for the notification change started by case 0, keyed by
     * characteristic UUID followed by descriptor UUID. Writes go out one at a time: each
     * onDescriptorWrite removes the finished one and starts the next, and an empty map triggers
     * reply 7.
     */
    public Map<String, Map<String, DescriptorWrite>> pendingNotifications = new ConcurrentHashMap<>();
    /**
     * Subscription writes queued by subscribeToServices. The head stays queued until a write
     * succeeds or its retries run out.
     */
    public ConcurrentLinkedQueue<DescriptorWrite> descriptorWriteQueue = new ConcurrentLinkedQueue<>();
    /**
     * The request whose case-0 notification change is in progress. Case 0 replaces it, and
     * onDescriptorWrite clears it after the last write.
     */
    public DeviceRequest notifyingRequest = null;
    /**
     * Runs on its own HandlerThread. processDescriptorQueue posts MonitorResetTask to it 1.5 s
     * after issuing a write.
     */
    public Handler descriptorTimeoutHandler = null;
    public Runnable descriptorTimeoutTask = null;
    /**
     * Consecutive failures of the current head write. A success resets it to zero, and so does
     * dropping the head.
     */
    public int descriptorFailures = 0;
    private HandlerThread descriptorTimeoutThread = null;

    /**
     * Inner class, so it is created with service.new. It ties a descriptor whose value has already
     * been set to its GATT link and to the request it serves.
     */
    public class DescriptorWrite {
        public BluetoothGatt gatt = null;
        public BluetoothGattDescriptor descriptor = null;
        public DeviceRequest request = null;

        public DescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, DeviceRequest request) {
            this.gatt = gatt;
            this.descriptor = descriptor;
            this.request = request;
        }
    }

    /**
     * Holds the service weakly. If the service has been collected, messages fall through to the
     * default Handler handling and are dropped.
     */
    public static class ServiceHandler extends Handler {
        public final WeakReference<FitnessDeviceMonitorService> serviceRef;

        public ServiceHandler(FitnessDeviceMonitorService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            if (serviceRef == null || serviceRef.get() == null) {
                super.handleMessage(msg);
                return;
            }

            FitnessDeviceMonitorService.dispatchMessage(serviceRef.get(), msg);
        }
    }

    /**
     * A single instance is created lazily by connectDevice and shared by every device. Each
     * callback finds its state from the device address.
     */
    public class GattCallback extends BluetoothGattCallback {
        public GattCallback() {
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            String statusStr = String.valueOf(status == 0);
            String address = gatt.getDevice().getAddress();
            DeviceConnection deviceConnection = deviceConnections.get(address);
            // Refreshes the stored GATT and device and clears priorityRequested, so the next
            // no-response write asks for high priority again.
            if (deviceConnection != null) {
                deviceConnection.gatt = gatt;
                deviceConnection.device = gatt.getDevice();
                deviceConnections.put(address, deviceConnection);
                deviceConnection.priorityRequested = false;
            }

            // Teardown branch. It covers a clean disconnect (status 0), statuses 8, 22 or 19 with
            // a disconnected state, 257 with a connected state, and 133 in any state. Any other
            // state change that is not a successful connect is ignored.
            if ((status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED)
                    || (status == 8 && newState == BluetoothProfile.STATE_DISCONNECTED)
                    || (status == 22 && newState == BluetoothProfile.STATE_DISCONNECTED)
                    || (status == 19 && newState == BluetoothProfile.STATE_DISCONNECTED)
                    || (status == 257 && newState == BluetoothProfile.STATE_CONNECTED)
                    || status == 133) {
                // Reports these three disconnect statuses to clients as 0. For example, status 8
                // reaches updateConnectionState as (0, disconnected).
                if (status == 8 || status == 22 || status == 19) {
                    status = 0;
                }

                // Notifies the matching requests and removes them when the new state is
                // disconnected or the status is 133 or 257.
                updateConnectionState(gatt, status, newState);

                // Marks the connection so releaseConnection invokes refresh by reflection before
                // closing it.
                if (status == 257 || status == 133) {
                    if (deviceConnection != null) {
                        deviceConnection.refreshNeeded = true;
                    }
                }
                // A forced release closes the GATT link even if other requests still hold
                // references. onConnectFinished then reports the connect as done to the queue.
                disconnectDevice(address, true);
                gattManager.onConnectFinished();
            } else {
                // After a successful connect, service discovery starts 300 ms later on the service
                // handler rather than from this callback thread.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scheduleServiceDiscovery(FitnessDeviceMonitorService.this, gatt);
                        }
                    }, 300);
                }
            }
        }

        /**
         * On success, marks services discovered, cancels the 5 s discovery timeout and posts
         * subscribeToServices to the handler. On failure, reports status 257 with a disconnected
         * state: updateConnectionState passes that only to requests already connected, since 257
         * clears requests only with a connected state. It then flags a refresh and forces the
         * release. Both paths end by calling onConnectFinished.
         */
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            List<BluetoothGattService> services = gatt.getServices();
            String address = gatt.getDevice().getAddress();
            DeviceConnection thisConnection = deviceConnections.get(address);

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (deviceConnections.containsKey(address) && thisConnection != null) {
                    thisConnection.servicesDiscovered = true;
                }

                if (thisConnection != null) {
                    Runnable discoveryTask = thisConnection.discoveryTask;
                    if (discoveryTask != null) {
                        handler.removeCallbacks(thisConnection.discoveryTask);
                        thisConnection.discoveryTask = null;
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        subscribeToServices(FitnessDeviceMonitorService.this, gatt);
                    }
                });
            } else {
                updateConnectionState(gatt, 257, BluetoothProfile.STATE_DISCONNECTED);
                if (thisConnection != null) {
                    thisConnection.refreshNeeded = true;
                }
                disconnectDevice(address, true);
            }

            gattManager.onConnectFinished();
        }

        /**
         * Only reports the operation as finished. The value read is not used.
         */
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            String debug = "++ descriptor read ++ " + descriptor.getUuid();
            gattManager.onOpFinished();
        }

        /**
         * Serves two separate flows. One advances a case-0 notification change; the other advances
         * the subscription queue filled by subscribeToServices, and marks the matching request
         * connected when nothing of its own remains queued.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            descriptor.getUuid().toString();
            String debug = "++ descriptor write ++ " + descriptor.getUuid();
            // Reports the operation as finished before any new descriptor write is enqueued below.
            gattManager.onOpFinished();

            String gattAddress = gatt.getDevice().getAddress();
            // Applies only when the write came from the device of the notification change now in
            // progress.
            if (notifyingRequest != null && gattAddress.equals(notifyingRequest.address) && pendingNotifications.containsKey(gattAddress)) {
                Map<String, DescriptorWrite> pendingWrites = pendingNotifications.get(gattAddress);
                // Builds the key the same way as case 0: characteristic UUID followed by
                // descriptor UUID.
                pendingWrites.remove(descriptor.getCharacteristic().getUuid().toString() + descriptor.getUuid().toString());
                boolean notifiesPending = false;
                // The loop stops at the first remaining entry. The map is a HashMap, so the order
                // of the writes is not defined.
                for (Map.Entry<String, DescriptorWrite> descriptorOp : pendingWrites.entrySet()) {
                    // Kick off the first pending descriptor write
                    DescriptorWrite write = descriptorOp.getValue();
                    gattManager.enqueueDescriptorOp(3, write.descriptor, write.gatt);
                    notifiesPending = true;
                    break;
                }
                // No writes are left. Replies 7 with the client id in arg1 and the request key in
                // arg2 (arg2 stays 0 if the request is no longer registered), then ends the
                // change.
                if (!notifiesPending) {
                    int clientId = notifyingRequest.clientId;
                    Message msg = Message.obtain(null, 7);
                    msg.arg1 = clientId;
                    if (requests.indexOfValue(notifyingRequest) != -1) {
                        msg.arg2 = requests.keyAt(requests.indexOfValue(notifyingRequest));
                    }
                    pendingNotifications.remove(notifyingRequest.address);
                    notifyingRequest = null;
                    sendToClient(clientId, msg);
                }
            }
            boolean processed = false;
            String charUUID = descriptor.getCharacteristic().getUuid().toString();
            // Finds a request on this device whose filters list the characteristic, by full UUID,
            // first 8 characters, or upper case. The break leaves only the inner loop, so if
            // several requests match, the last one wins.
            DeviceRequest listeningRequest = null;
            for (int i = 0; i < requests.size(); i++) {
                DeviceRequest request = requests.valueAt(i);
                if (request == null || request.address == null || !request.address.equals(gattAddress)) {
                    continue;
                }
                for (String[] charUuids : request.serviceFilters.values()) {
                    List<String> values = Arrays.asList(charUuids);
                    if (values.contains(charUUID) || values.contains(charUUID.substring(0, 8)) || values.contains(charUUID.toUpperCase())) {
                        listeningRequest = request;
                        break;
                    }
                }
            }
            // On success the head write is dropped if it is the one written, and the failure
            // count reset. On failure the head stays queued, so processDescriptorQueue resends it
            // until maxWriteRetries is reached.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                descriptorFailures = 0;
                DescriptorWrite head = descriptorWriteQueue.peek();
                // Compares by identity. A write from the case-0 flow does not pop the subscription
                // queue head unless it is the same descriptor object.
                if (head != null && head.descriptor == descriptor) {
                    descriptorWriteQueue.poll();
                }
            } else {
                descriptorFailures++;
            }
            // processed becomes true when a write still queued belongs to a request whose service
            // keys cover all of the listening request's keys. That request still has subscription
            // work left, so it stays connecting.
            for (DescriptorWrite entry : descriptorWriteQueue.toArray(new DescriptorWrite[0])) {
                if (entry != null && entry.request != null && listeningRequest != null) {
                    if (entry.request.serviceFilters.keySet().containsAll(listeningRequest.serviceFilters.keySet())) {
                        processed = true;
                        break;
                    }
                }
            }
            // With nothing left for it, the request becomes connected (2). The connected-state
            // report then reaches every connected request on that device, because reason 0 is not
            // 6.
            if (!processed && listeningRequest != null) {
                listeningRequest.state = 2;
                updateConnectionState(deviceConnections.get(listeningRequest.address).gatt, BluetoothGatt.GATT_SUCCESS, 2);
            }
            // Sends the next head, or resends the same head after a failure.
            processDescriptorQueue();
        }

        /**
         * On success, the value goes to each connected request on the device as message 2. On
         * failure, message 6 carries the status.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            String uuidSVR = characteristic.getService().getUuid().toString();
            String uuidChr = characteristic.getUuid().toString();
            if (status == BluetoothGatt.GATT_SUCCESS) {
                forwardCharacteristicData(FitnessDeviceMonitorService.this, gatt, characteristic);
            } else {
                forwardReadError(FitnessDeviceMonitorService.this, gatt, characteristic, status);
            }
            gattManager.onOpFinished();
        }

        /**
         * The write status goes to each connected request on the device as message 4.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            String uuidSVR = characteristic.getService().getUuid().toString();
            String uuidChr = characteristic.getUuid().toString();
            forwardWriteResult(gatt, characteristic, status);
            gattManager.onOpFinished();
        }

        /**
         * Notifications and indications are forwarded like reads. They are not queued operations,
         * so no onOpFinished is called.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            String uuidSVR = characteristic.getService().getUuid().toString();
            String uuidChr = characteristic.getUuid().toString();
            ByteUtils.toHex(characteristic.getValue());
            forwardCharacteristicData(FitnessDeviceMonitorService.this, gatt, characteristic);
        }
    }

    /**
     * Routes client messages by msg.what: arg1 is the client id and arg2 the request key. 65535
     * reads or writes a characteristic, 43690 registers a client, 21845 unregisters it, 0 changes
     * notifications, 2 requests a connection, 3 disconnects it, 1 starts a listing scan, and 4
     * stops a listing scan.
     */
    public static void dispatchMessage(FitnessDeviceMonitorService service, Message msg) {
        final Bundle data = msg.getData();
        switch(msg.what) {
            // Writes when the bundle has "senddata" and reads when it does not. The service,
            // characteristic and request must all resolve, or the message does nothing.
            case 65535:
                if (data != null) {
                    byte[] sendData = data.getByteArray("senddata");
                    String sendSVR = data.getString("sendsvr");
                    String sendCHR = data.getString("sendchar");
                    // "sendwrsp" defaults to true, which gives the default write type. false
                    // selects no-response writes and asks once for high connection priority;
                    // priorityRequested is set only if the request is accepted.
                    boolean sendWriteResponse = data.getBoolean("sendwrsp", true);
                    BluetoothGattCharacteristic gattChar = null;

                    if (sendSVR != null && sendCHR != null) {
                        DeviceRequest targetRequest = requests.get(msg.arg2, null);
                        if (targetRequest != null) {
                            DeviceConnection targetDevice = deviceConnections.get(targetRequest.address);
                            if (targetDevice != null && targetDevice.gatt != null) {
                                BluetoothGattService gattSVR = targetDevice.gatt.getService(UUID.fromString(sendSVR));
                                if (gattSVR != null) {
                                    gattChar = gattSVR.getCharacteristic(UUID.fromString(sendCHR));
                                    if (gattChar != null) {
                                        if (sendData != null) {
                                            if (!sendWriteResponse) {
                                                gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                                if (targetDevice.gatt != null && !targetDevice.priorityRequested) {
                                                    if (targetDevice.gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)) {
                                                        targetDevice.priorityRequested = true;
                                                    }
                                                }
                                            } else {
                                                gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                                            }
                                            gattChar.setValue(sendData);
                                            GattQueue queue = service.gattManager;
                                            // Operation 1 carries the value set above, and
                                            // operation 0 is used when no data was sent.
                                            // scheduleNextOp is called right after adding each
                                            // one.
                                            queue.pendingOps.add(queue.new GattOperation(1, gattChar, targetDevice.gatt));
                                            queue.scheduleNextOp();
                                        } else {
                                            GattQueue queue = service.gattManager;
                                            queue.pendingOps.add(queue.new GattOperation(0, gattChar, targetDevice.gatt));
                                            queue.scheduleNextOp();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // Registers the reply messenger under arg1. A second registration with the same id
            // replaces the first.
            case 43690:
                if (msg.replyTo != null) {
                    ClientInfo newClient = new ClientInfo();
                    newClient.messenger = msg.replyTo;
                    clients.put(msg.arg1, newClient);
                }
                break;
            // Requires replyTo even though only arg1 is used. The client's requests are not
            // touched here, unlike in removeClients.
            case 21845:
                if (msg.replyTo != null) {
                    clients.delete(msg.arg1);
                }
                break;
            // Turns notifications on or off for the listed characteristics of one service. Any
            // change already in progress is dropped, so only one runs at a time. Writes are
            // collected first and only one is enqueued here; onDescriptorWrite starts the rest and
            // sends reply 7 when none remain.
            case 0:
                service.pendingNotifications.clear();
                service.notifyingRequest = null;
                if (data != null) {
                    boolean isEnabled = data.getBoolean("changenoti");
                    String sendSVR = data.getString("sendsvr");
                    String[] sendCHR = data.getStringArray("sendchar");

                    if (sendSVR != null && sendCHR != null) {
                        List<String> chrUUIDs = Arrays.asList(sendCHR);
                        DeviceRequest targetRequest = requests.get(msg.arg2, null);
                        if (targetRequest != null && targetRequest.address != null) {
                            DeviceConnection targetDevice;
                            service.notifyingRequest = targetRequest;
                            service.pendingNotifications.put(targetRequest.address, new HashMap<String, DescriptorWrite>());
                            targetDevice = deviceConnections.get(targetRequest.address);
                            if (targetDevice != null && targetDevice.gatt != null) {
                                BluetoothGattService gattSVR = targetDevice.gatt.getService(UUID.fromString(sendSVR));
                                if (gattSVR != null) {
                                    for (BluetoothGattCharacteristic gattChar : gattSVR.getCharacteristics()) {
                                        if (chrUUIDs.contains(gattChar.getUuid().toString())) {
                                            String debug = String.format("Got characteristic matching %s", gattChar.getUuid().toString());
                                            for (BluetoothGattDescriptor desc : gattChar.getDescriptors()) {
                                                // Only descriptors whose UUID begins with 00002902
                                                // take part, and only on characteristics with the
                                                // 0x10 property bit. This path never writes
                                                // indication values and never calls
                                                // setCharacteristicNotification.
                                                if (desc != null && desc.getUuid().toString().startsWith("00002902")) {
                                                    if ((gattChar.getProperties() & 0x10) != 0) {
                                                        desc.setValue(isEnabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                                                        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                                        DescriptorWrite pending = service.new DescriptorWrite(targetDevice.gatt, desc, targetRequest);
                                                        service.pendingNotifications.get(targetRequest.address).put(gattChar.getUuid().toString() + desc.getUuid().toString(), pending);
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The map was just added, so this test always passes. When no
                                    // characteristic qualified, the inner map is empty, nothing is
                                    // written and no reply 7 is sent.
                                    if (!service.pendingNotifications.isEmpty()) {
                                        Map.Entry<String, Map<String, DescriptorWrite>> pendingDescriptors = service.pendingNotifications.entrySet().iterator().next();
                                        if (!pendingDescriptors.getValue().isEmpty()) {
                                            Map.Entry<String, DescriptorWrite> descWrite = pendingDescriptors.getValue().entrySet().iterator().next();
                                            DescriptorWrite pending = descWrite.getValue();
                                            service.gattManager.enqueueDescriptorOp(3, pending.descriptor, pending.gatt);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // Registers a connection request the first time an arg2 key is seen. "bledevname"
            // becomes the address, which may be a MAC or a device name. "bleservice" lists service
            // UUIDs, and each one is also a key to its characteristic list. A new request needs
            // the bundle and its bleservice array.
            case 2: {
                DeviceRequest targetRequest = requests.get(msg.arg2);
                if (targetRequest == null) {
                    Bundle scanResult = data;
                    String mac = scanResult.getString("bledevname");
                    String realMac = scanResult.getString("bledevalias");
                    boolean autoconnect = scanResult.getBoolean("bledevauto", false);
                    HashMap<String, String[]> serviceFilters = new HashMap<>();
                    String[] filters = scanResult.getStringArray("bleservice");
                    for (String serviceFilter : filters) {
                        String[] chars = scanResult.getStringArray(serviceFilter);
                        serviceFilters.put(serviceFilter, chars);
                    }
                    // Register the connection requests with defined attributes
                    targetRequest = new DeviceRequest();
                    targetRequest.state = BluetoothProfile.STATE_DISCONNECTED;
                    targetRequest.clientId = msg.arg1;
                    targetRequest.address = mac;
                    targetRequest.autoConnect = autoconnect;
                    targetRequest.serviceFilters = serviceFilters;
                    requests.put(msg.arg2, targetRequest);
                } else {
                    // A repeat request that is already connected gets its connected state sent
                    // again. One still connecting gets a delayed reconnect if a connection entry
                    // exists.
                    if (targetRequest.state == BluetoothProfile.STATE_CONNECTED && deviceConnections.get(targetRequest.address) != null) {
                        service.updateConnectionState(deviceConnections.get(targetRequest.address).gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                    } else {
                        if (targetRequest.state == BluetoothProfile.STATE_CONNECTING) {
                            if (targetRequest.address != null && deviceConnections.get(targetRequest.address) != null) {
                                // Delay the reconnect for 1.5 seconds
                                service.handler.postDelayed(new DelayedConnectTask(service, targetRequest), 1500);
                            }
                        }
                    }
                }

                // Every newly registered request is disconnected, so it starts a targeted scan.
                // "scanperiod" defaults to 5000, which gives a 15000 ms targeted timeout.
                if (targetRequest.state == BluetoothProfile.STATE_DISCONNECTED) {
                    // Check for matching devices now
                    service.targetedScan = true;
                    service.scanProgress = false;
                    service.scanPeriod = data.getInt("scanperiod", 5000);
                    UUID[] knownSVRs = new UUID[targetRequest.serviceFilters.keySet().size()];
                    int serviceIndex = 0;
                    for (String service2 : targetRequest.serviceFilters.keySet()) {
                        try {
                            knownSVRs[serviceIndex] = UUID.fromString(service2);
                            serviceIndex++;
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                    service.startScan2(null);
                }
                break;
            }
            // Clears autoConnect on both the request and the connection. The release is forced
            // only while the request is still connecting; otherwise one reference is dropped. The
            // request is deleted before the client is told it is disconnected with status success.
            case 3: {
                DeviceRequest targetRequest = requests.get(msg.arg2);
                if (targetRequest != null) {
                    targetRequest.autoConnect = false;
                    DeviceConnection deviceInfo = deviceConnections.get(targetRequest.address);
                    if (deviceInfo != null) {
                        deviceInfo.autoConnect = false;
                    }
                    service.disconnectDevice(targetRequest.address, targetRequest.state == BluetoothProfile.STATE_CONNECTING);
                    requests.delete(msg.arg2);
                    // Tell the client about the state change
                    Message newMessage = Message.obtain(null, 3);
                    newMessage.arg1 = targetRequest.clientId;
                    newMessage.arg2 = msg.arg2;
                    Bundle newData = new Bundle();
                    newData.putInt("CHANGE_STATE_STATUS", BluetoothGatt.GATT_SUCCESS);
                    newData.putInt("CHANGE_STATE_NEWSTATE", BluetoothProfile.STATE_DISCONNECTED);
                    newMessage.setData(newData);
                    service.sendToClient(targetRequest.clientId, newMessage);
                    if (service.gattManager != null) {
                        // A connect still in progress for this address, or for a device whose name
                        // equals the address (the address may still be a name), has its GATT link
                        // closed and is reported finished to the queue.
                        if (targetRequest.state == BluetoothProfile.STATE_CONNECTING) {
                            String address = targetRequest.address;
                            GattQueue.ConnectRequest inProgressConn = service.gattManager.currentConnect;
                            if (inProgressConn != null && inProgressConn.device != null) {
                                if (inProgressConn.device.getAddress().equals(address) || (service.gattManager.currentConnect.device.getName() != null && service.gattManager.currentConnect.device.getName().equals(address))) {
                                    try {
                                        service.gattManager.currentConnect.gatt.disconnect();
                                        service.gattManager.currentConnect.gatt.close();
                                    } catch (NullPointerException ex) {
                                        ex.printStackTrace();
                                    }
                                    service.gattManager.onConnectFinished();
                                }
                            }
                        }
                    }
                    targetRequest.state = BluetoothProfile.STATE_DISCONNECTED;
                }
                break;
            }
            // Starts a listing scan and resets the scan options to their defaults before reading
            // the bundle. Entries in "scanfilter" that fail to parse as UUIDs are skipped, and a
            // missing list gives an unfiltered scan.
            case 1:
                service.targetedScan = false;
                service.scanStarted = true;
                service.scanProgress = false;
                service.scanPeriod = 5000;
                ArrayList<ParcelUuid> scanFilter = null;
                if (data != null) {
                    service.scanProgress = data.getBoolean("scanprogress");
                    service.scanPeriod = data.getInt("scanperiod", 5000);
                    service.scanToggle = data.getBoolean("scantoggle", false);
                    String[] mScanFilter = data.getStringArray("scanfilter");
                    if (mScanFilter != null) {
                        scanFilter = new ArrayList<>();
                        for (String mSUuid : mScanFilter) {
                            try {
                                ParcelUuid mPUuid = ParcelUuid.fromString(mSUuid);
                                scanFilter.add(mPUuid);
                            } catch (NullPointerException | IllegalArgumentException ignored) {}
                        }
                    }
                }
                service.startScan2(scanFilter);
                break;
            // Stops only a listing scan that is running: it clears scanning and runs the stop task
            // now instead of at its timeout. Targeted scans end through their own timeout or
            // through matchKnownDevices.
            case 4:
                if (service.scanning && !service.targetedScan) {
                    service.scanning = false;
                    service.handler.removeCallbacks(service.scanTimeoutTask);
                    service.handler.post(service.scanTimeoutTask);
                }
                break;
        }
    }

    /**
     * For each connecting request on this device, finds the services named in its filters and
     * queues the descriptor writes that enable updates. It then reports the service-found flags to
     * the client as message 5 and starts the queue. A request that needs no writes is marked
     * connected at once; the others wait for onDescriptorWrite.
     */
    public static void subscribeToServices(FitnessDeviceMonitorService service, BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt.getServices();
        String gattAddress = gatt.getDevice().getAddress();
        boolean obviousService = false;
        boolean fourService = false;

        for (int requestIndex = 0; requestIndex < requests.size(); requestIndex++) {
            DeviceRequest request = requests.valueAt(requestIndex);
            // A request with a null address matches any device. It takes this device's address
            // once one of its characteristics passes the filter.
            if (request == null || request.state != BluetoothProfile.STATE_CONNECTING) continue;
            if (request.address != null && !request.address.equals(gattAddress)) continue;
            int pending = 0;
            for (BluetoothGattService gattSVC : services) {
                BluetoothGattCharacteristic chr;
                String svcUUID = gattSVC.getUuid().toString();
                String svcUUIDSW = svcUUID.substring(0, 8);
                // Matches by full UUID or first 8 characters. Service 00001801 always passes.
                if (!request.serviceFilters.containsKey(svcUUIDSW) && !request.serviceFilters.containsKey(svcUUID) && !svcUUID.equals(/* UUID_GATT_SERVICE */"00001801-0000-1000-8000-00805f9b34fb")) continue;
                String debug = gattSVC.getUuid().toString();
                if (svcUUID.equals("5b774111-d526-7b9a-4ae7-e59d015d79ed")) {
                    fourService = true;
                } else if (svcUUID.equals("0000fddc-0000-1000-8000-00805f9b34fb")) {
                    obviousService = true;
                }
                // The characteristic list is looked up by full UUID only. A service matched by its
                // 8-character key, or 00001801 without its own entry, gets an empty list, so none
                // of its characteristics are subscribed.
                String[] chrFilters = request.serviceFilters.get(svcUUID);
                if (chrFilters == null) {
                    chrFilters = new String[0];
                }
                List<String> chrMask = Arrays.asList(chrFilters);
                for (Iterator<BluetoothGattCharacteristic> iterator = gattSVC.getCharacteristics().iterator(); iterator.hasNext(); ) {
                    chr = iterator.next();
                    // This check runs before the characteristic filter, so it also flags a refresh
                    // when the 00002a05 characteristic sits in a service whose characteristics are
                    // otherwise skipped.
                    if (chr.getUuid().toString().equals("00002a05-0000-1000-8000-00805f9b34fb")) {
                        if (deviceConnections.get(request.address) != null) {
                            deviceConnections.get(request.address).refreshNeeded = true;
                        }
                    }

                    if (!chrMask.contains(chr.getUuid().toString().substring(0, 8))
                            && !chrMask.contains(chr.getUuid().toString())
                            && !chrMask.contains(chr.getUuid().toString().toUpperCase())) {
                        continue;
                    }

                    // Enables local delivery first. The descriptor writes queued below enable
                    // sending on the device side.
                    gatt.setCharacteristicNotification(chr, true);
                    for (BluetoothGattDescriptor desc : chr.getDescriptors()) {
                        if (desc == null || !desc.getUuid().toString().startsWith("00002902")) {
                            continue;
                        }

                        // The 0x10 property bit queues a notification write and 0x20 an indication
                        // write. A characteristic with both bits queues two writes on the same
                        // descriptor object.
                        if ((chr.getProperties() & 0x10) != 0) {
                            desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            DescriptorWrite write = service.new DescriptorWrite(gatt, desc, request);
                            service.descriptorWriteQueue.add(write);
                            pending++;
                        }

                        if ((chr.getProperties() & 0x20) != 0) {
                            desc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            DescriptorWrite write = service.new DescriptorWrite(gatt, desc, request);
                            service.descriptorWriteQueue.add(write);
                            pending++;
                        }
                    }
                    request.address = gattAddress;
                }
            }
            String address = request.address;
            // No writes were queued, so the request is connected now and its state is reported.
            // Otherwise it stays connecting until the queue finishes.
            if (pending == 0) {
                request.state = BluetoothProfile.STATE_CONNECTED;
                DeviceConnection connection = deviceConnections.get(address);
                if (connection != null) {
                    service.updateConnectionState(connection.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                }
            }
            // fourService and obviousService are not reset between requests. Once set in this
            // pass, they are reported to every later request as well.
            int clientId = request.clientId;
            Message msg = Message.obtain(null, 5);
            msg.arg1 = clientId;
            msg.arg2 = requests.keyAt(requests.indexOfValue(request));
            Bundle returnData = new Bundle();
            returnData.putBoolean("4IIII_SERVICE_FOUND", fourService);
            returnData.putBoolean("OBVIOUS_SERVICE_FOUND", obviousService);
            msg.setData(returnData);
            service.sendToClient(clientId, msg);
        }
        // Runs once after all requests, so the first queued write goes out and the timeout is
        // armed.
        service.processDescriptorQueue();
    }

    /**
     * Every client binds to the same Messenger, so all their messages arrive on ServiceHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * The handler must exist before the Messenger and the GattQueue, which both take it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new ServiceHandler(this);
        messenger = new Messenger(handler);
        gattManager = new GattQueue(handler, this);
    }

    /**
     * Force-releases every connection, then stops the descriptor-timeout thread if one was
     * started.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnectDevice(null, true);
        if (descriptorTimeoutThread != null) {
            descriptorTimeoutThread.quit();
        }
    }

    /**
     * Sends the head of descriptorWriteQueue, or drops it once it has failed maxWriteRetries times
     * and sends the next one. The first call starts a HandlerThread and posts MonitorResetTask
     * after 1500 ms. Later calls remove and re-post it, so it fires 1.5 s after the latest call
     * that found the queue non-empty. An empty queue does nothing and leaves the timeout as it is.
     */
    public final void processDescriptorQueue() {
        if (!descriptorWriteQueue.isEmpty()) {
            DescriptorWrite descTask = descriptorWriteQueue.peek();
            // If dropping the head empties the queue, nothing is sent, but the timeout is still
            // re-armed below.
            if (descriptorFailures >= maxWriteRetries) {
                descriptorFailures = 0;
                descriptorWriteQueue.poll();
                descTask = descriptorWriteQueue.peek();
            }
            if (descTask != null) {
                gattManager.enqueueDescriptorOp(3, descTask.descriptor, descTask.gatt);
            }

            if (descriptorTimeoutHandler == null || descriptorTimeoutTask == null) {
                descriptorTimeoutTask = new MonitorResetTask(this);
                if (descriptorTimeoutThread != null) {
                    descriptorTimeoutThread.quit();
                }
                HandlerThread timeoutThread = new HandlerThread("descriptorWriteTimeout");
                timeoutThread.start();
                descriptorTimeoutThread = timeoutThread;
                descriptorTimeoutHandler = new Handler(timeoutThread.getLooper());
                descriptorTimeoutHandler.postDelayed(descriptorTimeoutTask, 1500);
            } else {
                descriptorTimeoutHandler.removeCallbacks(descriptorTimeoutTask);
                descriptorTimeoutHandler.postDelayed(descriptorTimeoutTask, 1500);
            }
        }
    }

    /**
     * Ignored while a scan runs. On first use it fetches the adapter and creates the scan
     * callbacks and stop task. A targeted scan first tries to satisfy every disconnected request
     * from known devices. If that fails, it starts from the system's GATT-connected devices and
     * then runs a low-latency scan with a timeout.
     */
    @TargetApi(23)
    public final void startScan2(ArrayList<ParcelUuid> scanFilter) {
        if (scanning) return;

        // Set up the adapter and the scan callbacks on first use
        if (bluetoothAdapter == null) {
            // When the adapter is missing or off, this asks the user to enable Bluetooth through a
            // new-task activity and ends the call. A targeted scan reports and drops each
            // disconnected request; a listing scan sends whatever is in discoveredDevices.
            this.bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            this.bluetoothAdapter = bluetoothManager.getAdapter();
            boolean adapterEnabled = true;
            if (this.bluetoothAdapter != null) {
                adapterEnabled = bluetoothAdapter.isEnabled();
            }
            if (this.bluetoothAdapter == null || !this.bluetoothAdapter.isEnabled()) {
                // request bluetooth be turned on
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplication().startActivity(intent);
                adapterEnabled = false;
            }
            this.leScanCallback = new DeviceScanCallback(this);
            this.scanCallback = new DeviceTracker(this);
            this.scanTimeoutTask = new ScanStopTask(this);
            if (!adapterEnabled) {
                scanning = false;
                scanStarted = false;
                if (targetedScan) {
                    for (int i = 0; i < requests.size(); i++) {
                        DeviceRequest request = requests.valueAt(i);
                        if (request != null && request.state == BluetoothProfile.STATE_DISCONNECTED) {
                            sendRequestState(request);
                            // removeAt shifts later entries down, so the index is stepped back to
                            // avoid skipping one.
                            requests.removeAt(i);
                            i--;
                        }
                    }
                } else {
                    sendScanResults(discoveredDevices);
                }
                targetedScan = false;
                return;
            }
        }

        // Add known connections and requested MAC addresses to the discovered devices
        if (targetedScan) {
            // Seeds candidates from existing connections and from requests that hold a valid MAC
            // and do not use autoConnect. The rssi value 0xFFFFFFFF marks them as not seen by a
            // scan.
            for (String deviceAddress : deviceConnections.keySet()) {
                if (!discoveredDevices.containsKey(deviceAddress)) {
                    discoveredDevices.put(deviceAddress, deviceConnections.get(deviceAddress).gatt != null ? deviceConnections.get(deviceAddress).gatt.getDevice() : deviceConnections.get(deviceAddress).device);
                    scanResults.put(deviceAddress, new ScanResult2(0xFFFFFFFF, null));
                }
            }
            for (int i = 0; i < requests.size(); i++) {
                if (requests.valueAt(i) == null || requests.valueAt(i).state != BluetoothProfile.STATE_DISCONNECTED) continue;
                if (!requests.valueAt(i).autoConnect) {
                    String mac = requests.valueAt(i).address;
                    if (BluetoothAdapter.checkBluetoothAddress(mac) && !discoveredDevices.containsKey(mac)) {
                        discoveredDevices.put(mac, bluetoothAdapter.getRemoteDevice(mac));
                        scanResults.put(mac, new ScanResult2(0xFFFFFFFF, null));
                    }
                }
            }
            // If every disconnected request is already known, matchKnownDevices has posted the
            // stop task for 20 ms later, and no radio scan starts.
            if (matchKnownDevices()) return;
        }

        // Start over from the devices the system already has connected
        discoveredDevices.clear();
        // The seeded entries are discarded here, so the second match below only sees devices the
        // system reports as GATT-connected.
        scanResults.clear();
        pendingDevices.clear();
        for (BluetoothDevice system : bluetoothManager.getConnectedDevices(BluetoothGatt.GATT)) {
            String address = system.getAddress();
            if (!discoveredDevices.containsKey(address)) {
                discoveredDevices.put(address, system);
                scanResults.put(address, new ScanResult2(0xFFFFFFFF, null));
            }
        }

        if (targetedScan && !discoveredDevices.isEmpty()) {
            if (matchKnownDevices()) {
                return;
            }
        }

        // Start a timed scan
        scanning = true;
        handler.removeCallbacks(scanTimeoutTask);
        // For example, with scanPeriod 5000 a targeted scan times out after 15000 ms and a listing
        // scan after 5000 ms.
        handler.postDelayed(scanTimeoutTask, targetedScan ? scanPeriod * 3 : scanPeriod);
        // Both branches use the same settings. They differ only in the filter list, which is empty
        // when no UUIDs were given.
        if (scanFilter == null || scanFilter.size() == 0 ) {
            ScanSettings.Builder mBuilder = new ScanSettings.Builder();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
                mBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
            }
            mBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            mBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().startScan(new ArrayList<ScanFilter>(), mBuilder.build(), scanCallback);
            }
        } else {
            ArrayList<ScanFilter> scanFilters = new ArrayList<>();
            for (ParcelUuid uuid : scanFilter) {
                ScanFilter mFilter;
                ScanFilter.Builder mFBuilder = new ScanFilter.Builder();
                // UUIDs ending in the Bluetooth base suffix get a mask that compares only the
                // characters in the 0000ffff positions. For example,
                // 0000abcd-0000-1000-8000-00805f9b34fb matches any advertised service UUID with
                // abcd there.
                if (uuid.toString().toLowerCase().endsWith("0000-1000-8000-00805f9b34fb")) {
                    mFBuilder.setServiceUuid(uuid, ParcelUuid.fromString("0000ffff-0000-0000-0000-000000000000"));
                } else {
                    mFBuilder.setServiceUuid(uuid);
                }
                mFilter = mFBuilder.build();
                scanFilters.add(mFilter);
            }
            ScanSettings.Builder mBuilder = new ScanSettings.Builder();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
                mBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
            }
            mBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            mBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            if (bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, mBuilder.build(), scanCallback);
            }
        }
        // scanToggle from case 1 lasts for a single scan start.
        boolean oldScanToggle = scanToggle;
        scanToggle = false;
    }

    /**
     * requestIndex is an index into requests as used with valueAt, not a key, and -1 means no
     * request. For a known address, it adds a reference for a disconnected request, moves the
     * request to connecting unless it is already connected, and resubscribes on the handler if
     * services are known. For a new address, it creates the entry with one reference and queues a
     * plain or automatic connect. That path reads request.autoConnect, so it needs a request.
     */
    public final void connectDevice(BluetoothDevice device, int requestIndex) {
        if (device == null) return;
        if (gattCallback == null) {
            gattCallback = new GattCallback();
        }

        DeviceRequest request = (requestIndex != -1) ? requests.valueAt(requestIndex) : null;
        final String address = device.getAddress();
        if (deviceConnections.containsKey(address)) {
            final DeviceConnection info = deviceConnections.get(address);
            if (request != null) {
                if (request.state == BluetoothProfile.STATE_DISCONNECTED) {
                    info.refCount++;
                }
                // Don't move an already connected request back to connecting
                if (request.state != BluetoothProfile.STATE_CONNECTED) {
                    request.state = BluetoothProfile.STATE_CONNECTING;
                }
                // autoConnect on the shared connection is only ever turned on here. Case 3 turns
                // it off.
                if (request.autoConnect && !info.autoConnect) {
                    info.autoConnect = true;
                }
            }
            deviceConnections.put(address, info);
            // With no request, every connecting request on this device is resubscribed, because
            // subscribeToServices walks all requests.
            if (request == null || request.state == BluetoothProfile.STATE_CONNECTING) {
                final BluetoothGatt finalGatt = info.gatt;
                if (info.servicesDiscovered) {
                    // We already know the services, just rebind to them
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            subscribeToServices(FitnessDeviceMonitorService.this, finalGatt);
                        }
                    });
                }
            }
        } else {
            DeviceConnection info = new DeviceConnection();
            info.gatt = null;
            info.device = device;
            info.refCount = 1;
            info.servicesDiscovered = false;
            info.autoConnect = request.autoConnect;
            request.state = BluetoothProfile.STATE_CONNECTING;
            deviceConnections.put(address, info);
            // Queue the item up for processing
            if (!request.autoConnect) {
                gattManager.enqueueConnect(device, this, gattCallback);
            } else {
                gattManager.enqueueAutoConnect(device, this, gattCallback);
            }
        }
    }

    /**
     * Drops one reference. While others remain and the release is not forced, the entry is kept.
     * For example, two sharing requests go 2 → 1 (kept) and then 1 → 0 (closed). At zero, or when
     * forced, it optionally invokes refresh by reflection, then disconnects and closes the GATT
     * link and removes the entry. A null connection is ignored.
     */
    public final void releaseConnection(DeviceConnection thisConnection, String address, boolean force) {
        if (thisConnection != null) {
            thisConnection.refCount--;
            if (thisConnection.refCount > 0 && !force) {
                try {
                    deviceConnections.put(address, thisConnection);
                } catch (ConcurrentModificationException ex) {
                    ex.printStackTrace();
                }
            } else {
                // GATT reset
                if (thisConnection.refreshNeeded) {
                    try {
                        BluetoothGatt localGatt = thisConnection.gatt;
                        Method refresh = localGatt.getClass().getMethod("refresh");
                        if (refresh != null) {
                            boolean success = (Boolean) refresh.invoke(localGatt);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    thisConnection.refreshNeeded = false;
                }
                if (thisConnection.gatt != null) {
                    thisConnection.gatt.disconnect();
                    thisConnection.gatt.close();
                }
                try {
                    deviceConnections.remove(address);
                } catch (ConcurrentModificationException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * A null address releases every connection. releaseConnection's remove(null) removes nothing,
     * so the clear afterwards is what empties the map.
     */
    public final void disconnectDevice(String address, boolean force) {
        DeviceConnection thisConnection;
        if (address != null) {
            thisConnection = this.deviceConnections.get(address);
            this.releaseConnection(thisConnection, address, force);
        } else {
            for (DeviceConnection connectionItem : deviceConnections.values()) {
                this.releaseConnection(connectionItem, address, force);
            }
            try {
                deviceConnections.clear();
            } catch (ConcurrentModificationException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Starts discovery. Only if the stack accepts it is a 5 s DeviceConnectTask armed, once per
     * connection; onServicesDiscovered cancels it on success.
     */
    public static void scheduleServiceDiscovery(FitnessDeviceMonitorService service, BluetoothGatt gatt) {
        if (gatt.discoverServices()) {
            String address = gatt.getDevice().getAddress();
            DeviceConnection connection = deviceConnections.get(address);
            if (connection != null && connection.discoveryTask == null) {
                connection.discoveryTask = new DeviceConnectTask(service, address);
                service.handler.postDelayed(connection.discoveryTask, 5000);
            }
        }
    }

    /**
     * A messenger that throws RemoteException, or an id with no registration (clients.get returns
     * null), gets that client removed together with its requests. For example, an unregistered id
     * 7 raises the NullPointerException and leads to removeClients([7]).
     */
    public final void sendToClient(int clientId, Message message) {
        ArrayList<Integer> toRemove = new ArrayList<>();
        try {
            clients.get(clientId).messenger.send(message);
        } catch (RemoteException e) {
            // This is fine - but we should make note of it
            e.printStackTrace();
            toRemove.add(clientId);
        } catch (NullPointerException e) {
            // This is fine - but we should make note of it
            e.printStackTrace();
            toRemove.add(clientId);
        }
        if (toRemove.size() > 0) {
            removeClients(toRemove);
        }
    }

    /**
     * Marks each of the client's requests as disconnecting and releases one reference without
     * forcing. The requests stay in the array until updateConnectionState comes across them in
     * that state and deletes them.
     */
    public final void removeClients(ArrayList<Integer> staleClients) {
        for (Integer client : staleClients) {
            clients.delete(client);
            // Destroy any associations immediately, without unsubscribing.
            for (int i = 0; i < requests.size(); i++) {
                DeviceRequest request = requests.valueAt(i);
                if (request == null || request.clientId != client) continue;
                if (request != null) {
                    request.state = BluetoothProfile.STATE_DISCONNECTING;
                    disconnectDevice(request.address, false);
                }
            }
        }
    }

    /**
     * Tells the client, as message 3, about a request that cannot proceed. The status is the sum
     * of GATT_FAILURE and GATT_SUCCESS and the new state is connected. The request must still be
     * registered so its key can be found; startScan2 calls this before removing it.
     */
    public final void sendRequestState(DeviceRequest request) {
        if (request == null) return;
        int clientId = request.clientId;
        Message newMessage = Message.obtain(null, 3);
        newMessage.arg1 = clientId;
        newMessage.arg2 = requests.keyAt(requests.indexOfValue(request));
        Bundle newData = new Bundle();
        newData.putInt("CHANGE_STATE_STATUS", BluetoothGatt.GATT_FAILURE + BluetoothGatt.GATT_SUCCESS);
        newData.putInt("CHANGE_STATE_NEWSTATE", BluetoothProfile.STATE_CONNECTED);
        newMessage.setData(newData);
        sendToClient(clientId, newMessage);
    }

    /**
     * Sends the value to every connected request on the device as message 2, so two clients on one
     * device both receive it. The bundle carries the value, the characteristic UUID and the
     * service UUID.
     */
    public static void forwardCharacteristicData(FitnessDeviceMonitorService service, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] val = characteristic.getValue();
        for (int i = 0; i < requests.size(); i++) {
            DeviceRequest currentRequest = requests.valueAt(i);
            String address = gatt.getDevice().getAddress();
            if (currentRequest != null && currentRequest.state == BluetoothProfile.STATE_CONNECTED && currentRequest.address.equals(address)) {
                Message msg = Message.obtain(null, 2);
                msg.arg1 = currentRequest.clientId;
                msg.arg2 = requests.keyAt(i);
                Bundle data = new Bundle();
                data.putByteArray("CHANGE_DATA", val);
                data.putString("CHANGE_DATA_TYPE", characteristic.getUuid().toString());
                data.putString("CHANGE_DATA_SVR", characteristic.getService().getUuid().toString());
                msg.setData(data);
                service.sendToClient(currentRequest.clientId, msg);
            }
        }
    }

    /**
     * Same matching as forwardCharacteristicData, but sends message 6 with the failing status in
     * SERVICE_CHAR_READ_ERROR.
     */
    public static void forwardReadError(FitnessDeviceMonitorService service, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        for (int i = 0; i < requests.size(); i++) {
            DeviceRequest currentRequest = requests.valueAt(i);
            String address = gatt.getDevice().getAddress();
            if (currentRequest != null && currentRequest.state == BluetoothProfile.STATE_CONNECTED && currentRequest.address.equals(address)) {
                Message msg = Message.obtain(null, 6);
                msg.arg1 = currentRequest.clientId;
                msg.arg2 = requests.keyAt(i);
                Bundle data = new Bundle();
                data.putString("CHANGE_DATA_SVR", characteristic.getService().getUuid().toString());
                data.putString("CHANGE_DATA_TYPE", characteristic.getUuid().toString());
                data.putInt("SERVICE_CHAR_READ_ERROR", status);
                msg.setData(data);
                service.sendToClient(currentRequest.clientId, msg);
            }
        }
    }

    /**
     * Reports a state change to requests on the GATT link's device. A request matches when it is
     * connected and the reason is not 6, when it is in state 4 and the reason is 6 (it then
     * becomes connected), or when the reason is 133, or 257 with a connected state. Matched
     * requests get message 3 and are removed if the new state is disconnected or the reason is 133
     * or 257. Unmatched requests in the disconnecting state are removed. Removal waits until after
     * the loop so indices stay valid.
     */
    public final void updateConnectionState(BluetoothGatt gatt, int reason, int newState) {
        ArrayList<Integer> toRemove = new ArrayList<>();
        for (int i = 0; i < requests.size() ; i++) {
            DeviceRequest currentRequest = requests.valueAt(i);
            // With no GATT link or device nothing matches, so the call sends and removes nothing.
            if (gatt == null || gatt.getDevice() == null) continue;
            String address = gatt.getDevice().getAddress();
            if (currentRequest != null) {
                boolean newMatch = currentRequest.state == BluetoothProfile.STATE_CONNECTED && reason != 6;
                boolean reconnectFinished = currentRequest.state == 4 && reason == 6;
                boolean cleanUp = (reason == 257 && newState == BluetoothProfile.STATE_CONNECTED)
                        || reason == 133;
                if (currentRequest.address.equals(address) && (newMatch || reconnectFinished || cleanUp)) {
                    if (currentRequest.state == 4) {
                        currentRequest.state = BluetoothProfile.STATE_CONNECTED;
                    }
                    Message msg = Message.obtain(null, 3);
                    msg.arg1 = currentRequest.clientId;
                    msg.arg2 = requests.keyAt(i);
                    Bundle data = new Bundle();
                    data.putInt("CHANGE_STATE_STATUS", reason);
                    data.putInt("CHANGE_STATE_NEWSTATE", newState);
                    msg.setData(data);
                    sendToClient(currentRequest.clientId, msg);
                    if (newState == BluetoothProfile.STATE_DISCONNECTED || reason == 133 || reason == 257) {
                        toRemove.add(requests.keyAt(i));
                    }
                } else if (currentRequest.state == BluetoothProfile.STATE_DISCONNECTING) {
                    toRemove.add(requests.keyAt(i));
                }
            }
        }

        for (Integer idx : toRemove) {
            requests.delete(idx);
        }
    }

    /**
     * Sends message 4 with the write status and the characteristic and service UUIDs to every
     * connected request on the device.
     */
    public void forwardWriteResult(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        for (int i = 0; i < requests.size(); i++) {
            DeviceRequest currentRequest = requests.valueAt(i);
            String address = gatt.getDevice().getAddress();
            if (currentRequest != null && currentRequest.state == BluetoothProfile.STATE_CONNECTED && currentRequest.address.equals(address)) {
                Message msg = Message.obtain(null, 4);
                msg.arg1 = currentRequest.clientId;
                msg.arg2 = requests.keyAt(i);
                Bundle data = new Bundle();
                data.putInt("WRITE_STATUS", status);
                data.putString("WRITE_DATA_TYPE", characteristic.getUuid().toString());
                data.putString("WRITE_DATA_SVR", characteristic.getService().getUuid().toString());
                msg.setData(data);
                sendToClient(currentRequest.clientId, msg);
            }
        }
    }

    /**
     * Builds one bundle for all clients: the MAC list, a parallel list of names (falling back to
     * the MAC), RSSIs in the same order, and the advertisement bytes under "SCAN_RESULT_AD" plus
     * the address. A null argument means discoveredDevices.
     */
    public final void sendScanResults(HashMap<String, BluetoothDevice> mScanDevices) {
        if (mScanDevices == null) {
            mScanDevices = discoveredDevices;
        }
        Message msg = Message.obtain(null, 1);
        Bundle data = new Bundle();
        ArrayList<String> scanNames = new ArrayList<>();
        ArrayList<String> scanDevices = new ArrayList<>(mScanDevices.keySet());

        data.putStringArrayList("SCAN_RESULT_MAC", scanDevices);
        data.putBoolean("SCAN_RESULT_PROGRESS", scanning);

        int[] scanRSSIs = new int[scanDevices.size()];
        int rssiIndex = 0;
        for (String listItem : (ArrayList<String>) scanDevices) {
            BluetoothDevice device = mScanDevices.get(listItem);
            String name = device.getName();
            // Fall back to addresses
            if (name == null) {
                name = listItem;
            }
            scanNames.add(name);
            ScanResult2 thisResult = scanResults.get(listItem);
            if (thisResult != null) {
                scanRSSIs[rssiIndex] = thisResult.rssi;
                byte[] resultBytes = thisResult.data;
                data.putByteArray("SCAN_RESULT_AD" + listItem, resultBytes);
                rssiIndex++;
            } else {
                // An address without a scanResults entry gets rssi 0xFFFFFFFE and an empty byte
                // array.
                scanRSSIs[rssiIndex] = 0xFFFFFFFE;
                data.putByteArray("SCAN_RESULT_AD" + listItem, new byte[]{});
                rssiIndex++;
            }
        }

        data.putIntArray("SCAN_RESULT_RSSI", scanRSSIs);
        data.putStringArrayList("SCAN_RESULT", scanNames);
        msg.setData(data);
        ArrayList<Integer> toRemove = new ArrayList<>();
        try {
            int i = 0;
            // The same Message goes to every client. Clients that throw DeadObjectException are
            // removed afterwards. Any other RemoteException ends the loop, so the remaining
            // clients are skipped.
            while (i < clients.size()) {
                Messenger clientMsgr = clients.valueAt(i).messenger;
                try {
                    // Send the result
                    clientMsgr.send(msg);
                } catch (DeadObjectException ex) {
                    // Remove it - our client is not responding!
                    toRemove.add(clients.keyAt(i));
                }
                i++;
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        if (toRemove.size() > 0) {
            removeClients(toRemove);
        }
        // Once the scan has stopped, the per-scan data is cleared, but discoveredDevices is kept.
        if (!scanning) {
            scanStarted = false;
            scanResults.clear();
            pendingDevices.clear();
        }
    }

    /**
     * Counts disconnected requests and how many of them already have a device in
     * discoveredDevices. An address that is not a valid MAC is compared with device names and
     * replaced by that device's MAC on a match. When all are found and there is at least one, the
     * scan ends 20 ms later and this returns true. For example, one MAC found and one name missing
     * gives 1 of 2, so it returns false.
     */
    public final boolean matchKnownDevices() {
        int totalKnown = 0;
        int totalConnecting = 0;
        for (int i = 0; i < requests.size(); i++) {
            DeviceRequest request = requests.valueAt(i);
            if (request != null && request.state == BluetoothProfile.STATE_DISCONNECTED) {
                if (!BluetoothAdapter.checkBluetoothAddress(request.address)) {
                    // Match device names with this
                    for (BluetoothDevice pendingDevice : discoveredDevices.values()) {
                        if (request.address.equals(pendingDevice.getName())) {
                            totalKnown++;
                            request.address = pendingDevice.getAddress();
                            break;
                        }
                    }
                } else {
                    if (discoveredDevices.containsKey(request.address)) {
                        totalKnown++;
                    }
                }
                totalConnecting++;
            }
        }

        if (totalKnown > 0 && totalKnown == totalConnecting) {
            // we got all of our pending devices, so end the scan after 20ms instead of discovering
            handler.removeCallbacks(scanTimeoutTask);
            handler.postDelayed(scanTimeoutTask, 20);
            return true;
        }
        return false;
    }
}
