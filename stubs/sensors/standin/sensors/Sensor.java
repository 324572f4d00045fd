package standin.sensors;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE sensor under Robolectric's Bluetooth shadows: it advertises (name,
 * RSSI, service UUIDs, service data) to the LE scanner, accepts GATT connections
 * (ShadowBluetoothDevice's connection interceptor), lists its services, answers reads with the
 * characteristics' current values, takes writes (onWrite) and notifies subscribed characteristics.
 * Radio events reach the app on the main looper, after the call that caused them.
 */
public abstract class Sensor {
    public static final UUID CCCD = uuid16(0x2902);
    public static final UUID GAP = uuid16(0x1800), DEVICE_NAME = uuid16(0x2A00);
    public static final UUID DEVICE_INFO = uuid16(0x180A), MANUFACTURER = uuid16(0x2A29),
            MODEL = uuid16(0x2A24), SERIAL = uuid16(0x2A25), FIRMWARE = uuid16(0x2A26);
    public static final UUID BATTERY = uuid16(0x180F), BATTERY_LEVEL = uuid16(0x2A19);

    public final String address;
    public String name;
    public int rssi;
    public final List<BluetoothGattService> services = new ArrayList<>();
    public BluetoothDevice device;
    public BluetoothGatt gatt;
    public BluetoothGattCallback app;
    public final Set<UUID> subscribed = new HashSet<>();
    public final Handler radio = new Handler(Looper.getMainLooper());
    public BluetoothLeScanner scanner;
    public ScanResult lastAdvert;
    public static final long ADVERTISING_INTERVAL_MS = 100;

    protected Sensor(String address, String name, int rssi) {
        this.address = address;
        this.name = name;
        this.rssi = rssi;
        service(GAP, characteristic(DEVICE_NAME, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE, name.getBytes(StandardCharsets.UTF_8)));
        service(DEVICE_INFO,
                characteristic(MANUFACTURER, BluetoothGattCharacteristic.PROPERTY_READ, new byte[0]),
                characteristic(MODEL, BluetoothGattCharacteristic.PROPERTY_READ, new byte[0]),
                characteristic(SERIAL, BluetoothGattCharacteristic.PROPERTY_READ, new byte[0]),
                characteristic(FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ, new byte[0]));
        service(BATTERY, characteristic(BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[]{100}));
    }

    public static UUID uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    public static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        c.setValue(value);
        return c;
    }

    public final void service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            s.addCharacteristic(c);
        }
        services.add(s);
    }

    public BluetoothGattCharacteristic find(UUID characteristic) {
        for (BluetoothGattService s : services) {
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if (c.getUuid().equals(characteristic)) return c;
            }
        }
        return null;
    }

    /** The value a read of the characteristic answers from now on. */
    public void setValue(UUID characteristic, byte[] value) {
        find(characteristic).setValue(value);
    }

    public void deviceInfo(String manufacturer, String model, String serial, String firmware) {
        setValue(MANUFACTURER, manufacturer.getBytes(StandardCharsets.UTF_8));
        setValue(MODEL, model.getBytes(StandardCharsets.UTF_8));
        setValue(SERIAL, serial.getBytes(StandardCharsets.UTF_8));
        setValue(FIRMWARE, firmware.getBytes(StandardCharsets.UTF_8));
    }

    public void battery(int percent) {
        notify(BATTERY_LEVEL, new byte[]{(byte) percent});
    }

    /**
     * Switches the sensor on: the adapter is enabled, the sensor's device (the adapter's own
     * instance for its address) gets its name and takes connections, and it advertises every
     * ADVERTISING_INTERVAL_MS on the main looper.
     */
    public void powerOn(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
        scanner = adapter.getBluetoothLeScanner();
        advertise();
        radio.post(beacon);
    }

    /** AD structures after the flags and before the name: service UUID lists, service data. */
    protected abstract void advertising(ByteArrayOutputStream ad);

    protected static void ad(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    /** A 128-bit UUID as advertised: its 16 bytes in little-endian order. */
    protected static byte[] uuidBytes(UUID uuid) {
        byte[] b = new byte[16];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (uuid.getLeastSignificantBits() >>> (8 * i));
            b[8 + i] = (byte) (uuid.getMostSignificantBits() >>> (8 * i));
        }
        return b;
    }

    /**
     * Builds the advertisement from the sensor's current state: it replaces this sensor's earlier
     * one among the results the scanner hands to scans started later, and goes out with the next
     * advertising event.
     */
    public void advertise() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ad(out, 0x01, new byte[]{0x06});
        advertising(out);
        ad(out, 0x09, name.getBytes(StandardCharsets.UTF_8));
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(out.toByteArray()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        Set<ScanResult> stored = ReflectionHelpers.getField(shadowScanner, "scanResults");
        stored.remove(lastAdvert);
        shadowScanner.addScanResult(result);
        lastAdvert = result;
    }

    /** One advertising event: every running scan whose filters match hears the advertisement. */
    final Runnable beacon = new Runnable() {
        @Override
        public void run() {
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
                if (scan.scanCallback() != null && matches(scan.scanFilters(), lastAdvert)) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, lastAdvert);
                }
            }
            radio.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    /** Switches the sensor off: it stops advertising, and scans started later no longer find it. */
    public void powerOff() {
        radio.removeCallbacks(beacon);
        ReflectionHelpers.<Set<ScanResult>>getField(shadowOf(scanner), "scanResults").remove(lastAdvert);
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter f : filters) {
            if (f.matches(result)) return true;
        }
        return false;
    }

    /** A new connection: the sensor stands between the gatt and the app's callback. */
    void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        for (BluetoothGattService s : services) {
            shadowGatt.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if (c.getDescriptor(CCCD) != null) shadowGatt.allowCharacteristicNotification(c);
            }
        }
        gatt = newGatt;
        app = shadowGatt.getGattCallback();
        subscribed.clear();
        shadowGatt.setGattCallback(new Link(app));
        radio.post(() -> shadowGatt.notifyConnection(address));
    }

    /**
     * Sends value as a notification (or indication) of the characteristic, if the app subscribed
     * to it on the current connection; reads answer it either way.
     */
    public void notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = find(characteristic);
        c.setValue(value);
        if (gatt == null || !subscribed.contains(characteristic)) return;
        BluetoothGatt target = gatt;
        BluetoothGattCallback callback = app;
        byte[] copy = value.clone();
        radio.post(() -> {
            c.setValue(copy);
            callback.onCharacteristicChanged(target, c);
        });
    }

    /**
     * A write from the app to one of the sensor's characteristics (its value is what was written).
     * A new device name is taken and advertised; answers go out through notify.
     */
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (DEVICE_NAME.equals(characteristic.getUuid())) {
            name = new String(value, StandardCharsets.UTF_8);
            shadowOf(device).setName(name);
            advertise();
        }
    }

    /** The app's side of one connection, fed by the gatt shadow. */
    class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
                subscribed.clear();
                // as on a device, the disconnect reaches the app after the call that made it
                radio.post(() -> app.onConnectionStateChange(g, status, newState));
                return;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onWrite(c, c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CCCD.equals(d.getUuid())) {
                byte[] v = d.getValue();
                if (v != null && v.length > 0 && (v[0] & 0x03) != 0) {
                    subscribed.add(d.getCharacteristic().getUuid());
                } else {
                    subscribed.remove(d.getCharacteristic().getUuid());
                }
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }
    }
}
