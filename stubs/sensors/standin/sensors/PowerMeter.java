package standin.sensors;

import android.bluetooth.BluetoothGattCharacteristic;

import app.motion.codec.PacketCodec;
import app.motion.device.VariablePage;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Stand-in for a crank power meter: the cycling power service 0x1818 (measurement 2A63 with crank
 * revolutions, feature 2A65, sensor location 2A5D, control point 2A66 answered by indication), the
 * own service with the frame protocol and its files (FrameDevice), device information, battery and
 * name. It advertises 0x1818 and, as service data of the own service, a page with its drive side
 * (0x0C drive, 0x0B non-drive) and the latest power and cadence. On the frame link it takes a
 * reset (group 12 command 18), the gauge factor (group 9 command 0x37, thousandths), answers the
 * temperature (group 9 command 0x16, two in hundredths of a degree) and, while the app has them on
 * (group 6 command 3), sends accelerometer pages (group 6 page 1).
 */
public class PowerMeter extends FrameDevice {
    public static final UUID CYCLING_POWER = uuid16(0x1818), MEASUREMENT = uuid16(0x2A63),
            FEATURE = uuid16(0x2A65), LOCATION = uuid16(0x2A5D), CONTROL_POINT = uuid16(0x2A66);
    /** Sensor locations: left crank 5, right crank 6. */
    public static final byte LEFT_CRANK = 5, RIGHT_CRANK = 6;

    public final boolean drive;
    public int watts;
    public int cadence;
    public int crankRevolutions;
    /** Time of the last crank event in 1/1024 s. */
    public int crankEventTime;
    public int crankLength = 345;
    public int zeroOffset;
    /**
     * The control point's result code for the next offset compensation: 1 success, 4 operation
     * failed (the crank moved); 0: the meter doesn't answer.
     */
    public int zeroOffsetResult = 1;
    public int resets;
    public int gauge = 1000;
    public boolean accelerometer;
    public short[] temperatures = {2450, 2500};

    public PowerMeter(String address, String name, int rssi, boolean drive) {
        super(address, name, rssi);
        this.drive = drive;
        service(CYCLING_POWER,
                characteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]),
                // crank revolution data, offset compensation, crank length adjustment
                characteristic(FEATURE, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{0x08, 0x12, 0, 0}),
                characteristic(LOCATION, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{drive ? RIGHT_CRANK : LEFT_CRANK}),
                characteristic(CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE, new byte[0]));
    }

    /**
     * The rider's power and cadence from now on: a measurement with one more crank revolution
     * (when turning), timed by the cadence, and a new advertisement.
     */
    public void power(int watts, int cadence) {
        this.watts = watts;
        this.cadence = cadence;
        if (cadence > 0) {
            crankRevolutions = (crankRevolutions + 1) & 0xFFFF;
            crankEventTime = (crankEventTime + 61440 / cadence) & 0xFFFF;
        }
        notify(MEASUREMENT, new byte[]{0x20, 0, (byte) watts, (byte) (watts >> 8),
                (byte) crankRevolutions, (byte) (crankRevolutions >> 8),
                (byte) crankEventTime, (byte) (crankEventTime >> 8)});
        advertise();
    }

    /** The offset the meter measures at its next zero-offset (offset compensation) request. */
    public void zeroOffset(int offset) {
        zeroOffset = offset;
    }

    /** The three accelerometer axes, sent while the app has the pages on. */
    public void accel(int x, int y, int z) {
        if (accelerometer) send(6, 1, new byte[]{(byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8), (byte) z, (byte) (z >> 8)});
    }

    @Override
    protected boolean onCommand(int group, int command, VariablePage page) {
        byte[] p = page.payload;
        if (group == 12 && command == 18) {
            resets++;
        } else if (group == 6 && command == 3 && p.length == 1) {
            accelerometer = p[0] == 1;
        } else if (group == 9 && command == 0x37 && p.length == 2) {
            gauge = (p[0] & 0xFF) | (p[1] & 0xFF) << 8;
        } else if (group == 9 && command == 0x16) {
            send(9, 0x96, new byte[]{(byte) temperatures[0], (byte) (temperatures[0] >> 8),
                    (byte) temperatures[1], (byte) (temperatures[1] >> 8)});
            return true;
        } else {
            return false;
        }
        send(group, command | 0x80, new byte[0]);
        return true;
    }

    @Override
    protected void advertising(ByteArrayOutputStream out) {
        ad(out, 0x02, new byte[]{0x18, 0x18});
        byte[] page = PacketCodec.encode(PacketCodec.buildPacket(1, 3, 0, drive ? 0x0C : 0x0B,
                new byte[]{(byte) watts, (byte) (watts >> 8), (byte) cadence, (byte) (cadence >> 8)}));
        byte[] data = new byte[16 + page.length];
        System.arraycopy(uuidBytes(OWN_SERVICE), 0, data, 0, 16);
        System.arraycopy(page, 0, data, 16, page.length);
        ad(out, 0x21, data);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        super.onWrite(characteristic, value);
        if (!CONTROL_POINT.equals(characteristic.getUuid()) || value.length == 0) return;
        int op = value[0] & 0xFF;
        switch (op) {
            case 0x03:
                notify(CONTROL_POINT, new byte[]{0x20, 0x03, 1, drive ? RIGHT_CRANK : LEFT_CRANK});
                break;
            case 0x04:
                if (value.length < 3) {
                    notify(CONTROL_POINT, new byte[]{0x20, 0x04, 3});
                    break;
                }
                crankLength = (value[1] & 0xFF) | (value[2] & 0xFF) << 8;
                notify(CONTROL_POINT, new byte[]{0x20, 0x04, 1});
                break;
            case 0x05:
                notify(CONTROL_POINT, new byte[]{0x20, 0x05, 1, (byte) crankLength, (byte) (crankLength >> 8)});
                break;
            case 0x0C:
                if (zeroOffsetResult == 0) break;
                notify(CONTROL_POINT, new byte[]{0x20, 0x0C, (byte) zeroOffsetResult, (byte) zeroOffset, (byte) (zeroOffset >> 8)});
                break;
            default:
                notify(CONTROL_POINT, new byte[]{0x20, (byte) op, 2});
                break;
        }
    }
}
