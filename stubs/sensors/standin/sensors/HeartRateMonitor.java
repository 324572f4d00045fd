package standin.sensors;

import android.bluetooth.BluetoothGattCharacteristic;

import app.motion.codec.PacketCodec;
import app.motion.device.VariablePage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for a heart-rate monitor: the heart rate service 0x180D (measurement 2A37, body sensor
 * location 2A38), device information, battery and name. It advertises 0x180D and the own service
 * UUID as service data, as the maker's own monitors do. Its own service speaks the frame protocol
 * (FrameDevice): activity files, the firmware file 0xF000 written to it, and the firmware version
 * (group 0, command 4) answered from the device information's firmware "a.b.c" as the version
 * page the app reads (major, minor, patch as 16-bit values at bytes 12, 10 and 8).
 */
public class HeartRateMonitor extends FrameDevice {
    public static final UUID HEART_RATE = uuid16(0x180D), MEASUREMENT = uuid16(0x2A37),
            BODY_LOCATION = uuid16(0x2A38);

    /** When set, the monitor refuses a firmware file (0xF000) at its first frame (0xC3, no payload). */
    public boolean refuseFirmware;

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
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        VariablePage page = OWN_FRAMES.equals(characteristic.getUuid()) ? PacketCodec.decode(value) : null;
        if (refuseFirmware && writeId == 0xF000 && writeBuffer != null && page != null && page.channel == 11 && page.status == 3) {
            writeBuffer = null;
            send(11, 0xC3, new byte[0]);
            return;
        }
        super.onWrite(characteristic, value);
    }

    @Override
    protected boolean onCommand(int group, int command, VariablePage page) {
        String[] version = new String(find(FIRMWARE).getValue(), StandardCharsets.UTF_8).split("\\.");
        if (group != 0 || command != 4 || version.length != 3) return false;
        byte[] reply = new byte[14];
        for (int i = 0; i < 3; i++) {
            int part = Integer.parseInt(version[i]);
            reply[12 - 2 * i] = (byte) part;
            reply[13 - 2 * i] = (byte) (part >> 8);
        }
        send(0, 0x84, reply);
        return true;
    }

    @Override
    protected void advertising(ByteArrayOutputStream out) {
        ad(out, 0x02, new byte[]{0x0D, 0x18});
        ad(out, 0x21, uuidBytes(FrameDevice.OWN_SERVICE));
    }
}
