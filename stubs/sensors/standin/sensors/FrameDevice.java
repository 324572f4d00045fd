package standin.sensors;

import android.bluetooth.BluetoothGattCharacteristic;

import app.motion.codec.PacketCodec;
import app.motion.device.ByteUtils;
import app.motion.device.VariablePage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the side of a power meter or sensor bridge that speaks the device's frame protocol
 * on its own service (5b774111-..., characteristic 5b774321-...): frames the app writes are read
 * with app.motion.codec.PacketCodec, answers go out as notifications built with it. Group 11 holds
 * the files: 1 read (0x81 with the length, then 14-byte chunks whose sequence bits follow
 * ByteUtils.nextSequence, 0xE0 on the last), 2 write (0x82, chunks, 0x83), 4 erase (0x84, then
 * 0x05 once erased). File 0 is the directory: a 16-byte header and a 16-byte entry per file.
 */
public abstract class FrameDevice extends Sensor {
    public static final UUID OWN_SERVICE = UUID.fromString("5b774111-d526-7b9a-4ae7-e59d015d79ed");
    public static final UUID OWN_FRAMES = UUID.fromString("5b774321-d526-7b9a-4ae7-e59d015d79ed");
    /** 1989-12-31 00:00 UTC, where the device's clock starts. */
    public static final long EPOCH_MILLIS = 631065600000L;

    /** The device's files by id, each with its directory entry. */
    public final Map<Integer, byte[]> files = new TreeMap<>();
    public final Map<Integer, byte[]> entries = new TreeMap<>();
    public int writeId = -1;
    public ByteBuffer writeBuffer;
    public int writeSequence;

    protected FrameDevice(String address, String name, int rssi) {
        super(address, name, rssi);
        service(OWN_SERVICE, characteristic(OWN_FRAMES, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[0]));
    }

    /** A recorded activity (FIT data type 0x80, subtype 4) the device now holds. */
    public void addFile(int id, byte[] bytes) {
        addFile(id, 0x80, 4, bytes);
    }

    public void addFile(int id, int dataType, int subtype, byte[] bytes) {
        files.put(id, bytes.clone());
        ByteBuffer entry = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        entry.putShort((short) dataType);
        entry.put((byte) subtype);
        entry.put((byte) 0);
        entry.putShort((short) id);
        entry.put((byte) 0);
        entry.put((byte) 0);
        entry.putInt((int) ((System.currentTimeMillis() - EPOCH_MILLIS) / 1000L));
        entry.putInt(bytes.length);
        entries.put(id, entry.array());
    }

    /** The directory (file 0): header (version 1, header length 16), then the entries. */
    public byte[] directory() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = new byte[16];
        header[0] = 1;
        header[1] = 16;
        out.write(header, 0, 16);
        for (byte[] entry : entries.values()) {
            out.write(entry, 0, entry.length);
        }
        return out.toByteArray();
    }

    /** Sends one frame from the device (flags 1, type 3, as in its advertisements). */
    public void send(int group, int command, byte[] payload) {
        notify(OWN_FRAMES, PacketCodec.encode(PacketCodec.buildPacket(1, 3, group, command, payload)));
    }

    public void sendFile(int id, byte[] data) {
        byte[] reply = new byte[10];
        reply[0] = (byte) id;
        reply[1] = (byte) (id >> 8);
        ByteBuffer.wrap(reply, 6, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length);
        send(11, 0x81, reply);
        int sequence = 0;
        int offset = 0;
        do {
            int length = Math.min(14, data.length - offset);
            sequence = ByteUtils.nextSequence(sequence, length, offset, data.length);
            VariablePage chunk = PacketCodec.buildPacket(1, 3, 11, 3, Arrays.copyOfRange(data, offset, offset + length));
            chunk.pageNumber = (byte) sequence;
            notify(OWN_FRAMES, PacketCodec.encode(chunk));
            offset += length;
        } while (offset < data.length);
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        super.onWrite(characteristic, value);
        if (!OWN_FRAMES.equals(characteristic.getUuid())) return;
        VariablePage page = PacketCodec.decode(value);
        // frames with a wrong checksum, and the app's answers to the device's frames, are dropped
        if (page == null || ByteUtils.checksum(value, value.length - 1) != (value[0] & 0x1F)
                || (page.status & 0x80) != 0) {
            return;
        }
        int group = page.channel & 0xFF;
        int command = page.status & 0xFF;
        if (group != 11 || !onFileCommand(page, command)) {
            if (!onCommand(group, command, page)) send(group, command | 0xC0, new byte[0]);
        }
    }

    /** Commands outside the file group; false when the device has none such. */
    protected boolean onCommand(int group, int command, VariablePage page) {
        return false;
    }

    private boolean onFileCommand(VariablePage page, int command) {
        int id = PacketCodec.readId(page.payload);
        byte[] idBytes = Arrays.copyOf(page.payload, Math.min(2, page.payload.length));
        switch (command) {
            case 1:
                byte[] data = id == 0 ? directory() : files.get(id);
                if (data == null) {
                    send(11, 0xC1, idBytes);
                } else {
                    sendFile(id, data);
                }
                return true;
            case 2:
                if (id == -1 || page.payload.length < 10) {
                    send(11, 0xC2, idBytes);
                    return true;
                }
                writeId = id;
                writeBuffer = ByteBuffer.allocate(ByteBuffer.wrap(page.payload, 6, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
                writeSequence = 0;
                send(11, 0x82, idBytes);
                return true;
            case 3:
                if (writeBuffer == null) return false;
                byte[] written = writeIdBytes();
                writeSequence = ByteUtils.nextSequence(writeSequence, page.payload.length, writeBuffer.position(), writeBuffer.capacity());
                if ((page.pageNumber & 0xE0) != writeSequence || page.payload.length > writeBuffer.remaining()) {
                    writeBuffer = null;
                    send(11, 0xC3, written);
                    return true;
                }
                writeBuffer.put(page.payload);
                if (writeSequence == 0xE0) {
                    files.put(writeId, writeBuffer.array());
                    writeBuffer = null;
                    send(11, 0x83, written);
                }
                return true;
            case 4:
                if (files.remove(id) == null) {
                    send(11, 0xC4, idBytes);
                } else {
                    entries.remove(id);
                    send(11, 0x84, idBytes);
                    send(11, 0x05, idBytes);
                }
                return true;
            default:
                return false;
        }
    }

    private byte[] writeIdBytes() {
        return new byte[]{(byte) writeId, (byte) (writeId >> 8)};
    }
}
