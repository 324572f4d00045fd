package standin.sensors;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Stand-in for the smart trainer with its wheel sensor: fitness machine 0x1826 (indoor bike data
 * 2AD2, control point 2AD9 answered by indication), cycling power 0x1818, cycling speed and cadence
 * 0x1816 (wheel and crank revolutions), and the vendor service 2ebe1234-... (status with battery
 * 4321, name 4324, scale factor 4325, diagnostic command 4326, wheel circumference 4328, trainer state 4333). It advertises
 * 0x1818 and 0x1826 and the vendor service's 128-bit UUID.
 */
public class SmartTrainer extends Sensor {
    public static final UUID FITNESS_MACHINE = uuid16(0x1826), INDOOR_BIKE = uuid16(0x2AD2),
            MACHINE_CONTROL = uuid16(0x2AD9), MACHINE_FEATURE = uuid16(0x2ACC);
    public static final UUID CYCLING_POWER = uuid16(0x1818), POWER_MEASUREMENT = uuid16(0x2A63);
    public static final UUID SPEED_CADENCE = uuid16(0x1816), CSC_MEASUREMENT = uuid16(0x2A5B);
    public static final UUID VENDOR = vendor(0x1234), STATUS = vendor(0x4321), NAME = vendor(0x4324),
            SCALE = vendor(0x4325), WHEEL = vendor(0x4328), STATE = vendor(0x4333);
    /** Trainer modes as the state characteristic reports them. */
    public static final int IDLE = 0, ERG = 1, SIM = 2, RESISTANCE = 3;

    public int circumference = 2096;
    public int mode = IDLE;
    public int targetWatts;
    /** Grade in 1/100 %. */
    public int grade;
    /** Resistance level in 1/10. */
    public int resistance;
    public long wheelRevolutions;
    public int wheelEventTime;
    public int crankRevolutions;
    public int crankEventTime;
    public double distanceMetres;

    public static UUID vendor(int id) {
        return UUID.fromString(String.format("2ebe%04x-20f5-ec8e-374e-fc1900003c16", id));
    }

    public SmartTrainer(String address, String name, int rssi) {
        super(address, name, rssi);
        int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
        service(FITNESS_MACHINE,
                // cadence, total distance, resistance level, power; power and resistance targets, simulation
                characteristic(MACHINE_FEATURE, BluetoothGattCharacteristic.PROPERTY_READ, new byte[]{(byte) 0x86, 0x40, 0, 0, 0x0C, 0x20, 0, 0}),
                characteristic(INDOOR_BIKE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]),
                characteristic(MACHINE_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_INDICATE, new byte[0]));
        service(CYCLING_POWER, characteristic(POWER_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]));
        service(SPEED_CADENCE, characteristic(CSC_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]));
        service(VENDOR,
                characteristic(STATUS, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[14]),
                characteristic(NAME, rw, name.getBytes()),
                characteristic(SCALE, rw, scaleBytes(1.0f)),
                characteristic(WHEEL, rw, wheelBytes(circumference)),
                characteristic(vendor(0x4326), rw, new byte[4]),
                characteristic(STATE, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, stateBytes()));
        trainerBattery(100);
    }

    /** The scale factor as 4325 holds it: big-endian factor x 2137, then the factor as a float. */
    public static byte[] scaleBytes(float factor) {
        return ByteBuffer.allocate(8).putInt(Math.round(factor * 2137))
                .order(ByteOrder.LITTLE_ENDIAN).putFloat(factor).array();
    }

    public static byte[] wheelBytes(int millimetres) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(millimetres).array();
    }

    /** Trainer state (4333): bitmask 0x0002, the mode, then its target. */
    public byte[] stateBytes() {
        ByteBuffer b = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 0x0002).put((byte) mode);
        if (mode == ERG) b.putShort((short) targetWatts).putShort((short) 0);
        else if (mode == SIM) b.putShort((short) grade).putShort((short) 0);
        else if (mode == RESISTANCE) b.putFloat(resistance / 10f);
        else b.putInt(0);
        return b.array();
    }

    /** Battery level in the status characteristic: byte 13 holds level + 127. */
    public void trainerBattery(int percent) {
        byte[] status = find(STATUS).getValue().clone();
        status[13] = (byte) (percent + 127);
        notify(STATUS, status);
    }

    /**
     * One second of riding at the given speed, cadence and power: indoor bike data, a power
     * measurement and the wheel's and crank's revolutions (wheel turns from the circumference).
     */
    public void ride(double kmh, int cadence, int watts) {
        distanceMetres += kmh / 3.6;
        wheelRevolutions = Math.round(distanceMetres * 1000 / circumference);
        wheelEventTime = (wheelEventTime + 1024) & 0xFFFF;
        if (cadence > 0) {
            crankRevolutions = (crankRevolutions + 1) & 0xFFFF;
            crankEventTime = (crankEventTime + 61440 / cadence) & 0xFFFF;
        }
        int speed = (int) Math.round(kmh * 100);
        int distance = (int) distanceMetres;
        notify(INDOOR_BIKE, ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0x54).putShort((short) speed).putShort((short) (cadence * 2))
                .put((byte) distance).put((byte) (distance >> 8)).put((byte) (distance >> 16))
                .putShort((short) watts).array());
        notify(POWER_MEASUREMENT, new byte[]{0, 0, (byte) watts, (byte) (watts >> 8)});
        notify(CSC_MEASUREMENT, ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x03)
                .putInt((int) wheelRevolutions).putShort((short) wheelEventTime)
                .putShort((short) crankRevolutions).putShort((short) crankEventTime).array());
    }

    @Override
    protected void advertising(ByteArrayOutputStream out) {
        ad(out, 0x02, new byte[]{0x18, 0x18, 0x26, 0x18});
        ad(out, 0x06, uuidBytes(VENDOR));
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        super.onWrite(characteristic, value);
        UUID uuid = characteristic.getUuid();
        if (WHEEL.equals(uuid) && value.length >= 2) {
            circumference = ByteBuffer.wrap(wheelBytes(0)).put(value, 0, Math.min(4, value.length))
                    .order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            characteristic.setValue(wheelBytes(circumference));
        } else if (NAME.equals(uuid)) {
            name = new String(value);
            advertise();
        } else if (MACHINE_CONTROL.equals(uuid) && value.length > 0) {
            notify(MACHINE_CONTROL, new byte[]{(byte) 0x80, value[0], (byte) control(value)});
            notify(STATE, stateBytes());
        }
    }

    /** Runs a fitness machine control point request; the result code it answers with. */
    private int control(byte[] value) {
        ByteBuffer v = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        switch (value[0]) {
            case 0x00: // request control
            case 0x07: // start or resume
                return 1;
            case 0x01: // reset
            case 0x08: // stop or pause
                mode = IDLE;
                return 1;
            case 0x04:
                if (value.length < 2) return 3;
                resistance = value[1] & 0xFF;
                mode = RESISTANCE;
                return 1;
            case 0x05:
                if (value.length < 3) return 3;
                targetWatts = v.getShort(1);
                mode = ERG;
                return 1;
            case 0x11:
                if (value.length < 5) return 3;
                grade = v.getShort(3);
                mode = SIM;
                return 1;
            default:
                return 2;
        }
    }
}
