/*
 * Client side of a Messenger link to a separate BLE monitor service. getInstance binds to the
 * service, and ServiceLink then registers a reply Messenger. Each request method sends a Message
 * with this client's hashCode in arg1 and the device's hashCode in arg2. MessageHandler receives
 * the replies and finds the device by that hash in the map that addDevice fills. It then
 * dispatches scan results, characteristic data, connection state, write results, service flags and
 * read errors to that device's listeners. The static singleton, the messenger and the bound,
 * connected and scanning flags are shared between the request methods and the handler.
 */
package app.ble.profile;

import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Toast;

import app.flight.settings.WheelConnectTask;
import app.flight.settings.WheelSettingsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MonitorClient {
    /**
     * Static, so one ServiceConnection is reused across init calls and can be unbound by
     * disconnect or after a dead-service send.
     */
    public static ServiceLink serviceLink;
    /**
     * The service-side Messenger. It is null until onServiceConnected and again after a
     * disconnect, and every request method returns without sending while it is null.
     */
    public Messenger messenger = null;
    /**
     * Created together with handler on the first successful bind. It is sent as replyTo in the
     * registration and unregister messages.
     */
    public Messenger replyMessenger = null;
    public MessageHandler handler = null;
    /**
     * Set when the service connects; cleared on disconnect, on service loss, or after a send to a
     * dead service.
     */
    public boolean bound = false;
    /**
     * startScan sets this after a successful send and stopScan clears it. The handler also updates
     * it from SCAN_RESULT_PROGRESS. While it is true, startScan only adds callbacks.
     */
    public boolean scanning = false;
    public boolean scanToggle = false;
    /**
     * A value of -1 leaves scanperiod out of the start request.
     */
    public int scanPeriod = -1;
    /**
     * Used once: it goes out with the next start request and is then reset to null.
     */
    public String[] scanFilter = null;
    /**
     * Both callback lists are emptied by the handler when a batch reports no further progress or
     * arrives while no scan is running. Access is synchronized on the list itself.
     */
    public final ArrayList<UuidListCallback> scanCallbacks = new ArrayList<>();
    public final ArrayList<ScanCallback2> scanResultCallbacks = new ArrayList<>();
    /**
     * Every outgoing message carries its type in what and this client's hashCode in arg1.
     */
    public final Message newMessage(int type) {
        Message msg = Message.obtain(null, type);
        msg.arg1 = this.hashCode();
        return msg;
    }
    /**
     * Devices keyed by their hashCode, which is the arg2 of each request and the key the handler
     * uses to route replies. addDevice fills it, and an entry is removed when a device that is not
     * busy loses its link.
     */
    public SparseArray<BleService> devices = new SparseArray<>();
    /**
     * Uses the same message type as writeCharacteristic and readCharacteristic; here the bundle
     * carries senddata with sendwrsp false. The data is cloned, so later changes by the caller do
     * not alter what is sent.
     */
    public void writeWithoutResponse(BleService device, byte[] data, String sgroup, String stype){
        Messenger messenger = this.messenger;
        if (messenger == null) return;
        Message msg = newMessage(65535);
        msg.arg2 = device.hashCode();
        Bundle cfg = new Bundle();
        cfg.putString("sendsvr", sgroup);
        cfg.putString("sendchar", stype);
        cfg.putByteArray("senddata", data.clone());
        cfg.putBoolean("sendwrsp", false);
        msg.setData(cfg);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Process-wide singleton. init sets it back to null when binding fails, so the next
     * getInstance tries again.
     */
    public static MonitorClient instance;
    /**
     * Runs after every onServiceConnected, following the registration message, so work that needs
     * a live link can be queued before binding completes. It is not cleared, so it runs again on
     * each reconnect.
     */
    public static Runnable pendingAction;

    /**
     * Creates the singleton if needed and calls bindService on every call. Returns null when the
     * bind fails.
     */
    public static MonitorClient getInstance(Context context) {
        if (instance == null) instance = new MonitorClient();
        return instance.init(context);
    }

    public MonitorClient(){

    }

    public class ServiceLink implements ServiceConnection{
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // A repeat connection keeps the existing Messenger; only a first or dropped link
            // creates a new one.
            if (!bound || messenger == null){
                messenger = new Messenger(iBinder);
                bound = true;
            }
            try {
                // The registration message carries replyTo, so the service has a Messenger to
                // answer on. connected stays false if this send fails, but pendingAction still
                // runs.
                Message msg = newMessage(43690);
                msg.replyTo = replyMessenger;
                messenger.send(msg);
                connected = true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (pendingAction != null) {
                pendingAction.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the link state but keeps replyMessenger and handler, so a reconnection reuses
            // them.
            messenger = null;
            bound = false;
            connected = false;
        }
    }

    /**
     * Binds with BIND_AUTO_CREATE. On success it records the context needed to unbind and creates
     * the reply handler once.
     */
    private MonitorClient init(Context context) {
        if (instance != null) {
            Intent intent = new Intent();
            ComponentName componentName = null;
            try {
                // Uses the service class if it can be loaded here; otherwise it names the service
                // by its package and class strings. A linkage error leaves componentName null, so
                // no bind is tried.
                componentName = new ComponentName(context, Class.forName(
                        "com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService"));
            } catch (ClassNotFoundException e) {
                componentName = new ComponentName("com.galmetix.service.fitnessdevice",
                        "com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService");
            } catch (ExceptionInInitializerError e) { e.printStackTrace();
            } catch (LinkageError e) { e.printStackTrace(); }
            boolean bind_result = false;
            if (componentName != null) {
                intent.setComponent(componentName);
                if (serviceLink == null) serviceLink = new ServiceLink();
                bind_result = context.bindService(intent, serviceLink, Context.BIND_IMPORTANT
                        | Context.BIND_AUTO_CREATE);
                if (bind_result) boundContext = context;
                if (bind_result && replyMessenger == null) {
                    handler = new MessageHandler();
                    replyMessenger = new Messenger(handler);
                }
            }
            // A failed bind drops the singleton, so this call returns null and shows the toast
            // below.
            if (!bind_result){
                instance = null;
            }
        }
        if (instance == null) {
            Toast toast = Toast.makeText(context,
                    "Unable to connect to the Example Fitness Device Monitor Service.\nPlease"
                    + " ensure that the service app is installed. This application will not function properly unless the service is available.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        return instance;
    }

    /**
     * Bound to the Looper of the thread that ran init. It reads the singleton on each message, so
     * messages that arrive after instance is cleared go to the default handling.
     */
    public static class MessageHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            final MonitorClient instance = MonitorClient.instance;
            if (instance == null) {
                super.handleMessage(msg);
                return;
            }
            // stopped reflects the state before this message. A batch is processed only if a scan
            // is running or callbacks are waiting.
            boolean stopped = !instance.scanning;
            switch (msg.what){
                case 1:
                    // When SCAN_RESULT_PROGRESS is false, no more batches follow, and each list is
                    // cleared after its callbacks run.
                    boolean continuing = msg.getData().getBoolean("SCAN_RESULT_PROGRESS");
                    if (!stopped || instance.scanCallbacks.size() != 0
                            || instance.scanResultCallbacks.size() != 0) {
                        // Only a running scan takes the progress flag, so a final batch turns
                        // scanning off.
                        if (!stopped) instance.scanning = continuing;
                        // Subscriptors are called.
                        ArrayList<String> results = msg.getData().getStringArrayList("SCAN_RESULT");
                        ArrayList<String> macResults = msg.getData().getStringArrayList("SCAN_RESULT_MAC");
                        synchronized (instance.scanCallbacks) {
                            for (UuidListCallback callback : instance.scanCallbacks) {
                                try {
                                    callback.onUuidsFound(results);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (!continuing) instance.scanCallbacks.clear();
                        }
                        if (instance.scanResultCallbacks.size() > 0) {
                            ArrayList<ScanCallback2.ScanRecord> rcdList = new ArrayList<>();
                            int icnt = 0;
                            int[] rssiList = msg.getData().getIntArray("SCAN_RESULT_RSSI");
                            // Builds one record per name, pairing it by index with the MAC list
                            // and the RSSI array (0 when that array is absent). The record also
                            // gets the bytes stored under SCAN_RESULT_AD followed by the MAC. For
                            // example, names [a,b] with MACs [m1,m2] give (a,m1,rssi[0]) and
                            // (b,m2,rssi[1]).
                            for (String nameResult : results) {
                                String macResult = macResults.get(icnt);
                                rcdList.add(new ScanCallback2.ScanRecord(nameResult, macResult,
                                        rssiList != null ? rssiList[icnt] : 0,
                                        msg.getData().getByteArray("SCAN_RESULT_AD" + macResult)));
                                icnt++;
                            }
                            synchronized (instance.scanResultCallbacks) {
                                for (ScanCallback2 scan_result_callback : instance.scanResultCallbacks) {
                                    try {
                                        scan_result_callback.onScanResults(rcdList);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (!continuing) instance.scanResultCallbacks.clear();
                            }
                        }
                        // When no scan was running, the batch is delivered once and both lists are
                        // emptied.
                        if (stopped && instance.scanCallbacks != null) instance.scanCallbacks.clear();
                        if (stopped) instance.scanResultCallbacks.clear();
                    }
                    break;
                case 2:
                    // A characteristic change for the device in arg2; messages for unknown devices
                    // are ignored.
                    BleService localDevice = instance.devices.get(msg.arg2);
                    if (localDevice == null) break;
                    String stype = msg.getData().getString("CHANGE_DATA_TYPE");
                    String sgroup = msg.getData().getString("CHANGE_DATA_SVR");
                    boolean broadcast = false;
                    // dispatchRead gets the raw array, which may be null, before any routing.
                    localDevice.dispatchRead(msg.getData().getByteArray("CHANGE_DATA"), sgroup, stype);
                    byte[] data = msg.getData().getByteArray("CHANGE_DATA");
                    // Substitutes a one-byte array so the emitData calls below always get a
                    // non-null array.
                    if (data == null) data = new byte[]{0};
                    // Every change from this service is marked broadcast and kept off the listener
                    // path. Only the seven listed characteristics are emitted, each as a copy
                    // under its own key.
                    if ("2ebe1234-20f5-ec8e-374e-fc1900003c16".equals(sgroup)) {
                        broadcast = true;
                        if ("2ebe4321-20f5-ec8e-374e-fc1900003c16".equals(stype)) {
                            localDevice.emitData(data.clone(), "staclvlbat");
                        } else if ("2ebe4324-20f5-ec8e-374e-fc1900003c16".equals(stype)) {
                            localDevice.emitData(data.clone(), "nameinfo");
                        } else if ("2ebe4328-20f5-ec8e-374e-fc1900003c16".equals(stype)) {
                            localDevice.emitData(data.clone(), "wheelinfo");
                        } else if ("2ebe4325-20f5-ec8e-374e-fc1900003c16".equals(stype)) {
                            localDevice.emitData(data.clone(), "mvpvinfo");
                        } else if ("2ebe4343-20f5-ec8e-374e-fc1900003c16".equals(stype)) {
                            localDevice.emitData(data.clone(), "stacdebuginfo");
                        } else if ("2ebe4333-20f5-ec8e-374e-fc1900003c16".equals(stype)) {
                            localDevice.emitData(data.clone(), "stacfecinfo");
                        } else if ("2ebe4341-20f5-ec8e-374e-fc1900003c16".equals(stype)) {
                            localDevice.emitData(data.clone(), "stacnwslimitinfo");
                        }
                    }
                    if (!broadcast){
                        // Takes the first registered service in map order whose UUID is a prefix
                        // of sgroup. The characteristic matches in full or by its first eight
                        // characters. The loop stops after that first prefix match, whether or not
                        // the characteristic matched.
                        for (String sstack: localDevice.serviceCharacteristics.keySet()) {
                            if (!sgroup.startsWith(sstack)) continue;
                            List<String> stypeList = Arrays.asList(
                                    localDevice.serviceCharacteristics.get(sstack));
                            if (stypeList.contains(stype.substring(0, 8)) || stypeList.contains(stype)) {
                                if (localDevice.listener != null) {
                                    try {
                                        localDevice.listener.onData(msg.getData().getByteArray("CHANGE_DATA"), stype);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            break;
                        }
                    }
                    break;
                case 3:
                    // lastConnected decides whether the value listener is told about this change.
                    // It becomes false only on a clean disconnect of a device that was not marked
                    // connected.
                    boolean lastConnected = true;
                    localDevice = instance.devices.get(msg.arg2);
                    if (localDevice == null) break;
                    int status = msg.getData().getInt("CHANGE_STATE_STATUS");
                    int newState = msg.getData().getInt("CHANGE_STATE_NEWSTATE");
                    // Treated as a dropped link: a clean disconnect, a failed connect, a
                    // disconnect with an error status, or status 133 in any state.
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_DISCONNECTED ||
                            status != BluetoothGatt.GATT_SUCCESS && (newState == BluetoothGatt.STATE_CONNECTED ||
                                    newState == BluetoothGatt.STATE_DISCONNECTED) ||
                            status == 133) {
                        // A busy device is re-registered after priority seconds, for example
                        // priority 3 gives 3000 ms. One Runnable per device hash is cached in
                        // pendingTasks, and it checks busy again when it runs. A device that is
                        // not busy is removed from devices, so later messages for it are ignored.
                        if (localDevice.busy) {
                            final BleService device = localDevice;
                            Runnable futureTask = instance.pendingTasks.get(msg.arg2);
                            if (futureTask == null) {
                                futureTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (device.busy) device.register(device.getValueListener());
                                    }
                                };
                                instance.pendingTasks.put(msg.arg2, futureTask);
                            }
                            postDelayed(futureTask, device.priority * 1000L);
                        } else {
                            instance.devices.delete(localDevice.hashCode());
                        }
                    }
                    // A connect counts as successful with GATT_SUCCESS or status 6; any disconnect
                    // clears the device's connected flag.
                    if ((status == BluetoothGatt.GATT_SUCCESS || status == 6)
                            && newState == BluetoothGatt.STATE_CONNECTED) {
                        localDevice.connected = true;
                    } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_DISCONNECTED) {
                        lastConnected = localDevice.connected;
                        localDevice.connected = false;
                    } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        localDevice.connected = false;
                    }
                    // The value listener gets the raw status and new state, and exceptions it
                    // throws are printed.
                    if (lastConnected && localDevice.getValueListener() != null) {
                        try {
                            localDevice.getValueListener().onValues(status, newState);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 4:
                    // A write result. The service and characteristic are matched as in the change
                    // case, and WRITE_STATUS, 0 when absent, goes to errorListener.onFailure.
                    localDevice = instance.devices.get(msg.arg2);
                    if (localDevice == null) break;
                    sgroup = msg.getData().getString("WRITE_DATA_SVR");
                    for (String sstack: localDevice.serviceCharacteristics.keySet()) {
                        if (!sgroup.startsWith(sstack)) continue;
                        List<String> stypeList = Arrays.asList(
                                localDevice.serviceCharacteristics.get(sstack));
                        stype = msg.getData().getString("WRITE_DATA_TYPE");
                        if (stypeList.contains(stype.substring(0, 8)) || stypeList.contains(stype)) {
                            if (localDevice.errorListener != null) {
                                try {
                                    int error = msg.getData().getInt("WRITE_STATUS", 0);
                                    localDevice.errorListener.onFailure(stype, error);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    break;
                case 5:
                    // Forwards the two service-found flags to the device's sender as idle and
                    // awake state. Missing keys read as false.
                    localDevice = instance.devices.get(msg.arg2);
                    if (localDevice == null) break;
                    Boolean stackRestored = msg.getData().getBoolean("4IIII_SERVICE_FOUND");
                    Boolean connected = msg.getData().getBoolean("OBVIOUS_SERVICE_FOUND");

                    try {
                        if (localDevice.sender != null) {
                            localDevice.sender.setIdle(stackRestored);
                            localDevice.sender.setAwakeState(connected);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    // A read error. Any data still goes to dispatchRead, and then the matched
                    // listener gets onError with SERVICE_CHAR_READ_ERROR.
                    localDevice = instance.devices.get(msg.arg2);
                    if (localDevice == null) break;
                    sgroup = msg.getData().getString("CHANGE_DATA_SVR");
                    stype = msg.getData().getString("CHANGE_DATA_TYPE");
                    int error = msg.getData().getInt("SERVICE_CHAR_READ_ERROR");
                    localDevice.dispatchRead(msg.getData().getByteArray("CHANGE_DATA"), sgroup, stype);

                    for (String sstack: localDevice.serviceCharacteristics.keySet()) {
                        if (!sgroup.startsWith(sstack)) continue;
                        List<String> stypeList = Arrays.asList(
                                localDevice.serviceCharacteristics.get(sstack));
                        if (stypeList.contains(stype.substring(0, 8)) || stypeList.contains(stype)) {
                            if (localDevice.listener != null) {
                                try {
                                    localDevice.listener.onError(stype, error);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    }
                    break;
                case 7:
                    localDevice = instance.devices.get(msg.arg2);
                    if (localDevice == null) break;
                    try {
                        // Works only when statusListener is a MultiServiceDevice whose dataHolder
                        // is a WheelSettingsHandler. Any other type throws, and the catch prints
                        // it. The connect task is posted after one second on a new Handler for
                        // this thread.
                        final WheelSettingsHandler dataHolder = (WheelSettingsHandler)((MultiServiceDevice)localDevice.statusListener).dataHolder;
                        if (dataHolder != null) {
                            new Handler().postDelayed(new WheelConnectTask(dataHolder), 1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }

        }
    }

    /**
     * Reconnect Runnables keyed by device hash, so repeated link drops for one device post the
     * same task object.
     */
    public SparseArray<Runnable> pendingTasks = new SparseArray<>();

    /**
     * Message type 0, carrying an array of characteristics and the changenoti flag. Unlike the
     * other requests, it also returns early for a null device.
     */
    public void setNotification(BleService device, boolean enable, String sgroup, String[] stype) {
        Messenger messenger = this.messenger;
        if (messenger == null || device == null) return;
        Message msg = newMessage(0);
        msg.arg2 = device.hashCode();
        Bundle cfg = new Bundle();
        cfg.putString("sendsvr", sgroup);
        cfg.putStringArray("sendchar", stype);
        cfg.putBoolean("changenoti", enable);
        msg.setData(cfg);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries no senddata and no sendwrsp, which is its only difference from the two write
     * requests.
     */
    public void readCharacteristic(BleService device, String sgroup, String stype) {
        Messenger messenger = this.messenger;
        if (messenger == null) return;
        Message msg = newMessage(65535);
        msg.arg2 = device.hashCode();
        Bundle cfg = new Bundle();
        cfg.putString("sendsvr", sgroup);
        cfg.putString("sendchar", stype);
        msg.setData(cfg);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the device's address, alias and busy flag, each service's characteristic array keyed
     * by its UUID, and the list of service UUIDs under bleservice. The device is then recorded so
     * replies can be routed. Nothing is sent or recorded while unbound.
     */
    public void addDevice(BleService device) {
        Messenger messenger = this.messenger;
        if (messenger == null) return;
        Message msg = newMessage(2);
        msg.arg2 = device.hashCode();
        messenger.hashCode();
        Bundle cfg = new Bundle();
        cfg.putString("bledevname", device.address);
        cfg.putString("bledevalias", device.deviceName);
        cfg.putBoolean("bledevauto", device.busy);
        for (String s : device.serviceCharacteristics.keySet()) {
            cfg.putStringArray(s, device.serviceCharacteristics.get(s));
        }
        cfg.putStringArray("bleservice",
                device.serviceCharacteristics.keySet().toArray(
                        new String[device.serviceCharacteristics.keySet().size()]));
        msg.setData(cfg);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The device is recorded even if the send failed.
        devices.put(device.hashCode(), device);
    }

    /**
     * Same as writeWithoutResponse except that sendwrsp is true; the data is cloned before
     * sending.
     */
    public void writeCharacteristic(BleService device, byte[] data, String sgroup, String stype){
        Messenger messenger = this.messenger;
        if (messenger == null) return;
        Message msg = newMessage(65535);
        msg.arg2 = device.hashCode();
        Bundle cfg = new Bundle();
        cfg.putString("sendsvr", sgroup);
        cfg.putString("sendchar", stype);
        cfg.putByteArray("senddata", data.clone());
        cfg.putBoolean("sendwrsp", true);
        msg.setData(cfg);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }




    /**
     * Adds the callback even when a scan is already running, and then returns true without
     * sending. On DeadObjectException it unbinds and clears all link state, including the static
     * serviceLink, so the next getInstance creates a fresh binding. It returns true, and scanning
     * stays false.
     */
    public final boolean startScan(ScanCallback2 callback, boolean refreshConfig) {
        Messenger messenger = this.messenger;
        if (messenger == null) return false;
        if (callback != null) {
            synchronized (scanResultCallbacks){
                scanResultCallbacks.add(callback);
            }
        }
        if (scanning) return true;
        int period = scanPeriod;
        Message msg = newMessage(1);
        Bundle data = new Bundle();
        data.putBoolean("scanprogress", refreshConfig);
        if (period != -1) data.putInt("scanperiod", period);
        data.putBoolean("scantoggle", this.scanToggle);
        if (this.scanFilter != null) data.putStringArray("scanfilter", this.scanFilter);
        this.scanFilter = null;
        msg.setData(data);
        try {
            messenger.send(msg);
        } catch (DeadObjectException die) {
            if (boundContext != null && serviceLink != null) {
                boundContext.unbindService(serviceLink);
                boundContext = null;
            }
            serviceLink = null;
            replyMessenger = null;
            handler = null;
            this.messenger = null;
            bound = false;
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
        scanning = true;
        return true;
    }

    /**
     * scanning is cleared even if the send fails; the callback lists are left for the handler to
     * clear.
     */
    public void stopScan(){
        Messenger messenger = this.messenger;
        if (messenger == null) return;
        Message msg = newMessage(4);
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        scanning = false;
    }

    /**
     * Posts onto MessageHandler's thread. Does nothing before the first successful bind, or after
     * a dead-service send has cleared handler.
     */
    public void runDelayed(Runnable task, long delay){
        if (handler == null) return;
        handler.postDelayed(task, delay);
    }
    public void cancelTask(Runnable task) {
        if (handler == null) return;
        handler.removeCallbacks(task);
    }

    /**
     * True once the registration message has reached the service; cleared when the link drops or
     * by disconnect.
     */
    public boolean connected = false;
    /**
     * The context passed to a successful bindService. Unbinding needs it, and it is null while no
     * binding is recorded.
     */
    public Context boundContext = null;

    /**
     * Unregisters this client from the service and unbinds, so the next getInstance binds and
     * registers again.
     */
    public void disconnect() {
        Messenger messenger = this.messenger;
        if (messenger != null) {
            // The unregister message carries the same replyTo as the registration did.
            Message msg = newMessage(21845);
            msg.replyTo = replyMessenger;
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Unbinding happens only when a binding context is recorded. The handler and
        // replyMessenger are kept for the next bind.
        if (boundContext != null && serviceLink != null) {
            boundContext.unbindService(serviceLink);
            boundContext = null;
        }
        this.messenger = null;
        bound = false;
        connected = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isBound() {
        return bound;
    }

    /**
     * True while the service's Messenger is held, so messages can go out.
     */
    public boolean isConnected() {
        return messenger != null;
    }
}
