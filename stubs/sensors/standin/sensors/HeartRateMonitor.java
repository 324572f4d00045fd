package standin.sensors;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Stand-in for a heart-rate monitor: the heart rate service 0x180D (measurement 2A37, body sensor
 * location 2A38), device information, battery and name. It advertises 0x180D and the own service
 * UUID as service data, as the maker's own monitors do.
 */
public class HeartRateMonitor extends Sensor {
    public static final UUID HEART_RATE = uuid16(0x180D), MEASUREMENT = uuid16(0x2A37),
            BODY_LOCATION = uuid16(0x2A38);

    public HeartRateMonitor(String address, String name, int rssi) {
        super(address, name, rssi);
        service(HEART_RATE,
                characteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]),
                // chest
                characteristic(BODY_LOCATION, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{1}));
    }

    /**
     * A measurement with the rider's heart rate (8 bits, or 16 above 255), skin contact detected,
     * and the R-R intervals given (1/1024 s).
     */
    public void heartRate(int bpm, int... rrIntervals) {
        boolean wide = bpm > 255;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x06 | (wide ? 0x01 : 0) | (rrIntervals.length > 0 ? 0x10 : 0));
        out.write(bpm);
        if (wide) out.write(bpm >> 8);
        for (int rr : rrIntervals) {
            out.write(rr);
            out.write(rr >> 8);
        }
        notify(MEASUREMENT, out.toByteArray());
    }

    @Override
    protected void advertising(ByteArrayOutputStream out) {
        ad(out, 0x02, new byte[]{0x0D, 0x18});
        ad(out, 0x21, uuidBytes(FrameDevice.OWN_SERVICE));
    }
}
