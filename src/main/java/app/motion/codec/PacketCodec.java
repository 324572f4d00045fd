package app.motion.codec;

import app.motion.device.ByteUtils;
import app.motion.device.DataPage;
import app.motion.device.Record;
import app.motion.device.VariablePage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Frame codec of the device protocol. A frame is a six-byte header (sync, length, flags, type,
 * group, command) followed by length payload bytes.
 */
public class PacketCodec {

    /**
     * Reads a frame into a page, or gives null when data is shorter than its header and the length
     * it announces.
     */
    public static VariablePage decode(byte[] data) {
        if (data == null || data.length < 6 || data.length < 6 + (data[1] & 0xFF)) {
            return null;
        }
        VariablePage page = new VariablePage();
        page.pageNumber = data[0];
        page.length = data[1];
        page.flags = data[2];
        page.type = data[3];
        page.channel = data[4];
        page.status = data[5];
        page.payload = Arrays.copyOfRange(data, 6, 6 + (data[1] & 0xFF));
        return page;
    }

    /**
     * A single-frame page: the sequence bits say "last", the length is the payload's, and byte 0
     * carries the checksum. flags and type are header bytes 2 and 3 (3 and 1 for frames the app
     * sends), group and command bytes 4 and 5.
     */
    public static VariablePage buildPacket(int flags, int type, int group, int command, byte[] payload) {
        VariablePage page = new VariablePage();
        page.pageNumber = (byte) 0xE0;
        page.length = (byte) payload.length;
        page.flags = (byte) flags;
        page.type = (byte) type;
        page.channel = (byte) group;
        page.status = (byte) command;
        page.payload = payload.clone();
        page.pageNumber = encode(page)[0];
        return page;
    }

    /**
     * The page as frame bytes, byte 0 holding the page's sequence bits over the checksum of the
     * bytes after it.
     */
    public static byte[] encode(VariablePage page) {
        byte[] frame = page.toBytes();
        frame[0] = (byte) ((page.pageNumber & 0xE0) | ByteUtils.checksum(frame, frame.length - 1));
        return frame;
    }

    /**
     * The file id that a group-11 payload starts with (two bytes, low first), or -1 when the
     * payload is shorter.
     */
    public static int readId(byte[] payload) {
        if (payload == null || payload.length < 2) {
            return -1;
        }
        return (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8);
    }

    /**
     * Asks the device for file id (group 11, command 1); id 0 is the directory.
     */
    public static byte[] readRequest(int id) {
        return encode(buildPacket(3, 1, 11, 1, idBytes(id, 0)));
    }

    /**
     * A group-0 request without payload, e.g. 7 for the device's cmac.
     */
    public static byte[] commandRequest(int command) {
        return encode(buildPacket(3, 1, 0, command, new byte[0]));
    }

    /**
     * Asks to write file id again from offset index (group 11, command 2; id, then the offset as
     * four bytes, low first).
     */
    public static byte[] connectRequest(int index, int id) {
        byte[] payload = idBytes(id, 4);
        putInt(payload, 2, index);
        return encode(buildPacket(3, 1, 11, 2, payload));
    }

    /**
     * The write request that goes ahead of a file's frames (group 11, command 2): the id, four
     * zero bytes of offset and the file length, low bytes first. type is header byte 3 (1 when
     * not given).
     */
    public static byte[] buildHeader(int length, int id, int type) {
        byte[] payload = idBytes(id, 8);
        putInt(payload, 6, length);
        return encode(buildPacket(3, type, 11, 2, payload));
    }

    public static byte[] buildHeader(int length, int id) {
        return buildHeader(length, id, 1);
    }

    /**
     * Cuts data into group-11 data frames (command 3) whose sequence bits run as
     * ByteUtils.nextSequence gives them, 14 payload bytes each (a 20-byte write), or 238 (a
     * 244-byte write) when wide.
     */
    public static ArrayList<byte[]> readValue(byte[] data, int type, boolean wide) {
        int size = wide ? 238 : 14;
        ArrayList<byte[]> frames = new ArrayList<>();
        int sequence = 0;
        for (int offset = 0; offset < data.length; offset += size) {
            int length = Math.min(size, data.length - offset);
            sequence = ByteUtils.nextSequence(sequence, length, offset, data.length);
            VariablePage page = buildPacket(3, type, 11, 3, Arrays.copyOfRange(data, offset, offset + length));
            page.pageNumber = (byte) sequence;
            frames.add(encode(page));
        }
        return frames;
    }

    public static ArrayList<byte[]> readValue(byte[] data, int type) {
        return readValue(data, type, false);
    }

    /**
     * The 16-byte directory header: eight single bytes, then two 4-byte values, low bytes first.
     */
    public static DataPage parseHeader(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        DataPage page = new DataPage();
        page.pageNumber = bb.get();
        page.eventCount = bb.get();
        page.flags = bb.get();
        page.fieldA = bb.get();
        page.fieldB = bb.get();
        page.fieldC = bb.get();
        page.fieldD = bb.get();
        page.fieldE = bb.get();
        page.accumulatedPower = bb.getInt();
        page.accumulatedTime = bb.getInt();
        return page;
    }

    /**
     * A 16-byte directory entry, low bytes first: the settings (data type and flags as a short,
     * subtype, channel, file id as a short, mode, level), then timestamp and revision.
     */
    public static Record parseEntry(byte[] data) {
        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        Record record = new Record();
        record.settings.flags = bb.getShort();
        record.settings.type = bb.get();
        record.settings.channel = bb.get();
        record.settings.interval = bb.getShort();
        record.settings.mode = bb.get();
        record.settings.level = bb.get();
        record.timestamp = bb.getInt();
        record.revision = bb.getInt();
        return record;
    }

    private static byte[] idBytes(int id, int extra) {
        byte[] payload = new byte[2 + extra];
        payload[0] = (byte) (id & 0xFF);
        payload[1] = (byte) ((id >> 8) & 0xFF);
        return payload;
    }

    private static void putInt(byte[] payload, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            payload[offset + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
    }
}
