package bluetooth.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.galmetix.service.fitnessdevice.FitnessDeviceMonitorService;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
* Runs GATT operations and connection attempts one at a time, in the order
* they were queued, and gives up on calls that do not return in time.
* */
public class GattQueue implements Runnable {

    public static final String TAG = GattQueue.class.getSimpleName();

    //A simple class to hold gatt operation information
    public class GattOperation
    {
        /**
         * executeOp skips any opType other than 0 to 3, including this -1.
         */
        public int opType = -1;
        public BluetoothGattCharacteristic characteristic = null;
        public BluetoothGattDescriptor descriptor = null;
        public byte[] value = null;
        public BluetoothGatt gatt = null;

        public GattOperation(int opType, BluetoothGattCharacteristic ch, BluetoothGatt gatt)
        {
            this.opType = opType;
            this.characteristic = ch;
            // The value is taken when queued and set back just before a write, so a setValue by
            // other code in between is not what gets sent.
            this.value = ch.getValue();
            this.gatt = gatt;
        }

        public GattOperation(int opType, BluetoothGattDescriptor d, BluetoothGatt gatt)
        {
            this.opType = opType;
            this.descriptor = d;
            this.value = d.getValue();
            this.gatt = gatt;
        }
    }

    /**
    * Information for device connection
    */
    public class ConnectRequest
    {
        public BluetoothDevice device = null;
        public BluetoothGatt gatt = null;
        public Context context = null;
        public BluetoothGattCallback callback = null;
        public boolean autoConnect = false;

        public ConnectRequest(final BluetoothDevice device, final Context do_context,
                       final BluetoothGattCallback ops)
        {
            this.device = device;
            this.context = do_context;
            this.callback = ops;
            this.gatt = null;
        }

        public ConnectRequest(final BluetoothDevice device, final Context do_context,
                       final BluetoothGattCallback ops, boolean useAutoConnect)
        {
            this.device = device;
            this.context = do_context;
            this.callback = ops;
            this.gatt = null;
            this.autoConnect = useAutoConnect;
        }
    }

    //Gatt ops may be coming in from different threads, as such they are queued for execution
    public ConcurrentLinkedQueue<GattOperation> pendingOps = new ConcurrentLinkedQueue<>();

    //there should only be one active connection at a time
    public ConcurrentLinkedQueue<ConnectRequest> pendingConnects = new ConcurrentLinkedQueue<>();

    //track gatt operations
    public int activeOpCount = 0;
    public int activeConnectCount = 0;

    //track operation times so gatt is not kept waiting indefinitely
    public long lastOpTime = 0;
    public long lastConnectTime = 0;

    public GattOperation currentOp = null;
    public ConnectRequest currentConnect = null;

    public Handler handler = null;
    public FitnessDeviceMonitorService service = null;

    public GattQueue(Handler handler, FitnessDeviceMonitorService service) {
        this.handler = handler;

        this.service = service;
    }

    /**
    * This method is called to schedule the next operation.
    * It starts execution when no other operation is queued or running.
    * */
    public final void scheduleNextOp() {
        //NOTE: is this the first? kick off the next
        boolean first = false;
        synchronized (this) {
            int queueSize = pendingOps.size();
            if (++activeOpCount == 1) {
                first = true;
            }
        }

        //start excution
        if (first == true) {
            executeOp();
            // run() measures the 2000 ms timeout from this timestamp.
            lastOpTime = System.currentTimeMillis();

            //start timers to check if gatt service did not return in a reasonable amount of time
            if (handler != null) {
                handler.postDelayed(this, 2000);
            }
        }
    }

    /**
    * Wrapper for gatt connect
    */
    @TargetApi(23)
    public final void connectNextDevice() {
        currentConnect = pendingConnects.poll();
        if (currentConnect != null) {
            if (currentConnect.device != null) {
                // Newer releases get the overload that forces the LE transport.
                if (Build.VERSION.SDK_INT > 21) {
                    currentConnect.gatt = currentConnect.device.connectGatt(currentConnect.context, currentConnect.autoConnect,
                            currentConnect.callback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    currentConnect.gatt = currentConnect.device.connectGatt(currentConnect.context, currentConnect.autoConnect,
                            currentConnect.callback);
                }
            }
        }
    }

    /**
    * Runs the next queued operation.
    * Op types: 0 read characteristic, 1 write characteristic,
    * 2 read descriptor, 3 write descriptor.
    */
    public final void executeOp() {

        currentOp = pendingOps.poll();
        if (currentOp == null) {
            return;
        }

        switch (currentOp.opType)
        {
            case 0:
            {
                if (currentOp.characteristic != null) {
                    currentOp.gatt.readCharacteristic(currentOp.characteristic);
                }
                break;
            }
            case 1:
            {
                if (currentOp.characteristic != null) {
                    // Restores the value captured at enqueue time.
                    currentOp.characteristic.setValue(currentOp.value);
                    currentOp.gatt.writeCharacteristic(currentOp.characteristic);
                }
                break;
            }
            case 2:
            {
                if (currentOp.descriptor != null) {
                    currentOp.gatt.readDescriptor(currentOp.descriptor);
                }
                break;
            }
            case 3:
            {
                if (currentOp.descriptor != null) {
                    int writeType = -1;
                    BluetoothGattCharacteristic pChar = currentOp.descriptor.getCharacteristic();
                    if (pChar != null) {
                        writeType = pChar.getWriteType();
                        // The write type is set to 2 for the descriptor write and restored
                        // afterwards, so the characteristic keeps its own type.
                        pChar.setWriteType(2);
                    }

                    currentOp.descriptor.setValue(currentOp.value);
                    currentOp.gatt.writeDescriptor(currentOp.descriptor);

                    if (pChar != null) {
                        pChar.setWriteType(writeType);
                    }
                }
                break;
            }
            default:{
                // unknown op types are skipped
                break;
            }
        }
    }

    /**
    * Marks the current operation as finished and runs the next queued one.
    * */
    public void onOpFinished()
    {
        boolean execute = false;
        lastOpTime = System.currentTimeMillis();
        synchronized(this) {
            if (--activeOpCount < 0) {
                activeOpCount = 0;
            }

            if (pendingOps.size() > 0) execute = true;
        }

        currentOp = null;
        if (execute) {
            executeOp();
        } else {
            //cancel watch timers since waiting for completion should have completed in time
            if ((handler != null) && (currentConnect == null)) {
                handler.removeCallbacks(this);
            }
        }
    }

    /**
     * Call when a connect attempt resolves. It starts the next queued connect, or stops the
     * watchdog when no op is active.
     */
    public void onConnectFinished()
    {
        boolean connect = false;
        lastConnectTime = System.currentTimeMillis();
        synchronized(this) {
            if (--activeConnectCount < 0) {
                activeConnectCount = 0;
            }

            if (pendingConnects.size() > 0) connect = true;
        }

        if (currentConnect != null) {
            // Clears references so the finished request does not hold the device or context.
            currentConnect.device = null;
            currentConnect.context = null;
            currentConnect.gatt = null;
        }
        currentConnect = null;
        if (connect == true) {
            connectNextDevice();
        } else {

            //remove timers since waiting for completion should have completed in time
            if ((handler != null) && ( currentOp == null)) {
                handler.removeCallbacks(this);
            }
        }
    }

    /*
    * Runs on the handler's thread. Checks whether the current operation
    * (after 2 seconds) or connection attempt (after 20 seconds) has timed out;
    * if so, a failure is reported and the queue moves on.
    */
    @Override
    public void run()
    {
        GattOperation op = null;
        if (((System.currentTimeMillis() - lastOpTime) >= 2000) && (currentOp != null)) {
            //timeout
            op = currentOp;
            if (op.characteristic != null) {
                if (service != null) {
                    // Only characteristic ops report a failure, and always as a write result.
                    // Descriptor timeouts just move on.
                    service.forwardWriteResult(op.gatt, op.characteristic, BluetoothGatt.GATT_FAILURE);
                }
            }
            this.onOpFinished();
        }

        if (this.activeOpCount > 0) {
            if (handler != null) {
                handler.postDelayed(this, 2000);
            }
        }

        ConnectRequest req = null;
        if (((System.currentTimeMillis() - lastConnectTime) >= 20000) && (this.currentConnect != null)) {
            //timeout
            req = currentConnect;
            if (req.gatt != null) {
                try {
                    req.gatt.disconnect();
                    // The gatt is closed before the callback is told of GATT_FAILURE, and only
                    // when a gatt exists.
                    req.gatt.close();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

                try {
                    if (req.callback != null) {
                        try {
                            req.callback.onConnectionStateChange(req.gatt, BluetoothGatt.GATT_FAILURE,
                                    BluetoothGatt.STATE_CONNECTED);
                        } catch (NullPointerException e)
                        {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            this.onConnectFinished();
        }

        // The check repeats every 20000 ms while a connect is counted active.
        if (this.activeConnectCount > 0) {
            if (handler != null) {
                handler.postDelayed(this, 20000);
            }
        }
    }

    /**
     * Same start rule as enqueueConnect, but the request is flagged autoConnect. A null device is
     * ignored.
     */
    public void enqueueAutoConnect(final BluetoothDevice device, final Context android_context, final BluetoothGattCallback ops) {
        if (device == null) {
            return;
        }

        pendingConnects.add(new ConnectRequest(device, android_context, ops, true));


        //NOTE: is this the first? kick off the next
        boolean first = false;
        synchronized (this) {
            int queueSize = pendingConnects.size();
            if (++activeConnectCount == 1) {
                first = true;
            }
        }

        //start excution
        if (first == true) {
            connectNextDevice();
            lastConnectTime = System.currentTimeMillis();

            //start timers to check if gatt service did not return in a reasonable amount of time
            if (handler != null) {
                handler.postDelayed(this, 20000);
            }
        }
    }

    /**
    * This method should be called to queue a descriptor operation
    *
    * @param opType - Number representing the operation being queued
    *                 2: read descriptor 3: write descriptor
    * @param d - the descriptor to use
    * @param gatt - the gatt service object to execute the opeation with
    *
    */
    public void enqueueDescriptorOp(int opType, BluetoothGattDescriptor d, BluetoothGatt gatt)
    {
        pendingOps.add(new GattOperation(opType, d, gatt));
        scheduleNextOp();
    }


    /**
    * This method is used to queue a connect call
    * */
    public void enqueueConnect(final BluetoothDevice device, final Context android_context, final BluetoothGattCallback ops) {
        if (device == null) {
            return;
        }

        int numLeft = pendingConnects.size();
        pendingConnects.add(new ConnectRequest(device, android_context, ops));


        //NOTE: is this the first? kick off the next
        boolean first = false;
        synchronized (this) {
            int queueSize = pendingConnects.size();
            if (++activeConnectCount == 1) {
                first = true;
            }
        }

        //start excution
        if (first == true) {
            connectNextDevice();
            lastConnectTime = System.currentTimeMillis();

            //start timers to check if gatt service did not return in a reasonable amount of time
            if (handler != null) {
                handler.postDelayed(this, 20000);
            }
        }
    }
}
