/*
 * Base for one BLE device profile: it holds the device's client, address and connection flags,
 * turns raw characteristic bytes into DataSource objects, and fans them out to registered
 * DataListeners. Subclasses fill serviceCharacteristics in initUuids, which both address
 * constructors call, and supply getDefaultResult. Incoming bytes take one of two paths: emitData
 * wraps a single value at once, while storeAndNotify first merges it into pendingData so getResult
 * or getDefaultResult can build a combined result. notifyListeners, the dispatch used by both
 * paths, reaches listeners through Runnables posted to a Handler rather than calling them on the
 * caller's stack.
 */
package app.ble.profile;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import app.motion.protocol.DataListener;
import app.motion.protocol.DataSource;
import app.motion.protocol.SingleValueData;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BleService {

    /**
     * Maps each service UUID to the characteristic UUIDs this profile uses; stays null until a
     * subclass's initUuids runs.
     */
    public HashMap<String, String[]> serviceCharacteristics = null;

    public MonitorClient gatt = null;
    public String address = null;
    public String deviceName = null;
    public boolean connected = false;
    public boolean busy = false;
    /**
     * Stays at 6 unless setBusy raises it while busy.
     */
    public int priority = 6;
    /**
     * Latest raw bytes per type tag, created lazily by storeAndNotify; null means nothing has been
     * stored yet, which the getDefaultResult implementations treat as no result.
     */
    public HashMap<String, byte[]> pendingData = null;
    public DataCallback listener = null;
    public ServiceFoundListener sender = null;
    public StatusCallback statusListener = null;
    public ErrorListener errorListener = null;
    public ResultListener valueListener = null;

    // Set listener for data result
    public ArrayList<DataListener> resultListeners = new ArrayList<DataListener>();

    /**
     * Leaves gatt null and skips initUuids, so register and disconnect return false and
     * serviceCharacteristics stays null.
     */
    public BleService() {
    }

    public BleService(MonitorClient client, String address) {
        gatt = client;
        this.address = address;
        deviceName = null;
        // Runs the subclass's initUuids before the subclass constructor body and field
        // initialisers, so an override must not rely on subclass fields.
        initUuids();
    }

    public BleService(MonitorClient client, String address, String deviceName) {
        gatt = client;
        this.address = address;
        this.deviceName = deviceName;
        initUuids();
    }

    public abstract void initUuids();

    /**
     * Priority never drops below 6 while busy and resets to 6 when idle: setBusy(true, 3) gives 6,
     * setBusy(true, 9) gives 9, setBusy(false, 9) gives 6.
     */
    public void setBusy(boolean t, int p) {
        busy = t;

        priority = t ? Math.max(6, p) : 6;
    }

    /**
     * Fails without a client; otherwise keeps the listener and hands this service to the client
     * through addDevice.
     */
    public boolean register(ResultListener listener) {

        if (gatt == null) {
            return false;
        }

        valueListener = listener;

        gatt.addDevice(this);

        return true;
    }

    public ResultListener getValueListener() {
        return valueListener;
    }

    /**
     * Bypasses pendingData: the bytes go out alone in a fresh SingleValueData keyed by the type
     * tag, so earlier stored values are not included.
     */
    public void emitData(byte[] data, String type) {
        SingleValueData valueData = new SingleValueData(type);
        HashMap<String, byte[]> tmpData = new HashMap<String, byte[]>();
        tmpData.put(type, data);
        valueData.rawValues = tmpData;

        // Notify the listener if one exists
        notifyListeners(valueData);
    }

    /**
     * Only queues a read; dispatchRead turns a result for this service and characteristic pair
     * into the lvlbat tag.
     */
    public void enableBattery() {

        gatt.readCharacteristic(this, "0000180f-0000-1000-8000-00805f9b34fb", "00002a19-0000-1000-8000-00805f9b34fb");

    }

    /**
     * Only queues a read; dispatchRead turns a result for this pair into the dngap tag.
     */
    public void enableGap() {

        gatt.readCharacteristic(this, "00001800-0000-1000-8000-00805f9b34fb", "00002a00-0000-1000-8000-00805f9b34fb");

    }

    /**
     * Maps a read result to a tag and emits a clone of it; returns true for any of the three known
     * services even when the characteristic matches nothing, and false only for other services.
     */
    public boolean dispatchRead(byte[] data, String service, String characteristic) {

        boolean result = true;

        // A null read is reported as one zero byte so clone and emitData always get an array.
        if (data == null) {
            data = new byte[]{(byte) 0x00};
        }

        if ("0000180a-0000-1000-8000-00805f9b34fb".equals(service)) {
            if ("00002a29-0000-1000-8000-00805f9b34fb".equals(characteristic)) {
                emitData(data.clone(), "mandinfo");
            } else if ("00002a24-0000-1000-8000-00805f9b34fb".equals(characteristic)) {
                emitData(data.clone(), "moddinfo");
            } else if ("00002a25-0000-1000-8000-00805f9b34fb".equals(characteristic)) {
                emitData(data.clone(), "sndinfo");
            } else if ("00002a26-0000-1000-8000-00805f9b34fb".equals(characteristic)) {
                emitData(data.clone(), "fwdinfo");
            } else if ("00002a27-0000-1000-8000-00805f9b34fb".equals(characteristic)) {
                emitData(data.clone(), "hwdinfo");
            } else if ("00002a28-0000-1000-8000-00805f9b34fb".equals(characteristic)) {
                emitData(data.clone(), "swdinfo");
            }
        } else if ("0000180f-0000-1000-8000-00805f9b34fb".equals(service)) {
            if ("00002a19-0000-1000-8000-00805f9b34fb".equals(characteristic)) {
                emitData(data.clone(), "lvlbat");
            }
        } else if ("00001800-0000-1000-8000-00805f9b34fb".equals(service)) {
            if ("00002a01-0000-1000-8000-00805f9b34fb".equals(characteristic)) {
                emitData(data.clone(), "apgap");


            } else if ("00002a00-0000-1000-8000-00805f9b34fb".equals(characteristic)) {
                emitData(data.clone(), "dngap");
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Add a DataListener to the listeners list
     */
    /**
     * Turns notifications of the given characteristics on or off, one service at a time.
     */
    public void setNotification(boolean enable, HashMap<String, String[]> characteristics) {
        if (gatt == null || characteristics == null) {
            return;
        }
        // Calls the client once per service key, passing that service's whole characteristic
        // array.
        for (String service : characteristics.keySet()) {
            gatt.setNotification(this, enable, service, characteristics.get(service));
        }
    }

    /**
     * Duplicates are ignored, so each listener gets one callback per notification.
     */
    public void addListener(DataListener listener) {
        if (!resultListeners.contains(listener)) {
            resultListeners.add(listener);
        }

    }

    /**
     * Remove a DataListener from the listeners list
     */
    public void removeListener(DataListener listener) {
        if (resultListeners.contains(listener)) {
            resultListeners.remove(listener);
        }
    }

    /**
     * Returns false only when there is no client; otherwise marks the service idle and not
     * connected even when there is no messenger or the send fails.
     */
    public boolean disconnect() {

        if (gatt == null) {
            return false;
        }

        setBusy(false, 6);

        // Unregister this device from the service and drop its queued runnable
        if (gatt.messenger != null) {
            Message message = gatt.newMessage(3);
            // hashCode is the key for this service in the message and in the client's devices and
            // pendingTasks, so all three lookups below must use the same value.
            message.arg2 = hashCode();
            try {
                gatt.messenger.send(message);
            } catch (RemoteException e) {
                // A failed send is only logged; the local cleanup below still runs.
                e.printStackTrace();
            }
            gatt.devices.remove(message.arg2);
            Runnable runnable = gatt.pendingTasks.get(message.arg2);
            if (runnable != null) {
                Handler handler = gatt.handler;
                if (handler != null) {
                    // Removing the callback stops a queued runnable for this device from firing
                    // after disconnect.
                    handler.removeCallbacks(runnable);
                }
                gatt.pendingTasks.remove(message.arg2);
            }
        }

        connected = false;

        return true;
    }

    /**
     * value must be non-null because it is cloned; a null type is stored under a null key and
     * reported through getDefaultResult.
     */
    public void storeAndNotify(byte[] value, String type) {
        if (pendingData == null) {
            pendingData = new HashMap<String, byte[]>();
        }

        // The clone keeps later writes to the caller's array out of the stored data.
        pendingData.put(type, value.clone());

        // Notify the listener if one exists
        if (type != null) {
            notifyListeners(getResult(type));
        } else {
            notifyListeners(getDefaultResult());
        }
    }

    /**
     * Iterate through the data listener list and pass new data
     *
     * @param result device-specific data object containing the most recent data
     */
    public void notifyListeners(DataSource result) {

        // The no-argument Handler binds to the calling thread's Looper, so listeners run later on
        // that thread and this method must be called from a thread that has one.
        Handler mainHandler = new Handler();

        // Now dispatch the notification to the listeners
        for (final DataListener listener : resultListeners) {

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDataChanged(result);
                    }
                }
            });

        }
    }

    /**
     * Return the most recently received result for a given data type
     *
     * @param type the string that identifies the type of data to process (that is, the
     *             data "tag")
     * @return the device-specific data object containing the most recent data
     */
    public DataSource getResult(String type) {
        // The base version ignores the tag; subclasses override it to build tag-specific results.
        return getDefaultResult();
    }

    /**
     * Return the most recently received result
     *
     * @return the device-specific data object containing the most recent data
     */
    public abstract DataSource getDefaultResult();

}
