/*
 * Builds two six-byte request frames, parses serial-number pages and keeps a table of device type
 * names. Each request builder fills fixed bytes and derives a header byte from ByteUtils.checksum.
 * The frame then goes through ByteUtils.encodeFrame before a copy is returned.
 */
package app.motion.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

public class PageCodec
{
    /**
     * Keyed by the decimal string of the type code: 0x78 is stored under "120", so lookups must
     * use Integer.toString of the number, not hex text.
     */
    public static final HashMap<String, String> deviceNames;

    static {
        deviceNames = new HashMap<String, String>();
        deviceNames.put(Integer.toString(0x78), "Heart Rate");
        deviceNames.put(Integer.toString(0x79), "Bike Spd & Cad");
        deviceNames.put(Integer.toString(0x7A), "Bike Cad");
        deviceNames.put(Integer.toString(0x7B), "Bike Spd");
        deviceNames.put(Integer.toString(0x7C), "Footpod");
        deviceNames.put(Integer.toString(0x0B), "Bike Power");
        deviceNames.put(Integer.toString(0x64), "Sportiiiis");
        deviceNames.put(Integer.toString(0x10), "Sportiiiis Control");
    }

    public static byte[] buildRequestSmall()
    {
        // 2 + 0x03 + 0x01 = 6 bytes; byte 0 is still zero when the checksum is taken.
        byte[] payload = new byte[2 + 0x03 + 0x01];
        payload[1] = 0x00;
        payload[2] = 0x03;
        payload[3] = 0x01;
        payload[4] = 0x03;
        payload[5] = 0x03;
        // header byte: low five bits of the checksum, top three bits set
        payload[0] = (byte)(ByteUtils.checksum(payload, (payload.length - 1)) & 0x1F);
        // Example: a checksum of 0x2B keeps 0x0B and becomes 0xEB.
        payload[0] |= 0xE0;
        ByteUtils.encodeFrame(payload);
        // Returns a separate array, so changing the result does not touch payload.
        return Arrays.copyOf(payload, payload.length);
    }

    public static byte[] buildRequestLarge()
    {
        byte[] payload = new byte[2 + 0x03 + 0x01];
        payload[1] = 0x00;
        payload[2] = 0x03;
        payload[3] = 0x01;
        payload[4] = 0x03;
        // Differs from buildRequestSmall only in this byte, which also changes the checksum and
        // header byte.
        payload[5] = 0x0C;
        // header byte: low five bits of the checksum, top three bits set
        payload[0] = (byte)(ByteUtils.checksum(payload, (payload.length - 1)) & 0x1F);
        payload[0] |= 0xE0;
        ByteUtils.encodeFrame(payload);
        return Arrays.copyOf(payload, payload.length);
    }

    /**
     * Needs at least 14 bytes: 3 skipped, 8 serial, 1 revision, then a little-endian signed
     * duration at offsets 12–13. A shorter array throws BufferUnderflowException. Example: 0x10,
     * 0x27 there give 10000.
     */
    public static SerialPage parsePage(byte[] page)
    {
        SerialPage serialPage = new SerialPage();

        ByteBuffer bb = ByteBuffer.wrap(page);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // skip the three header bytes
        bb.get();
        bb.get();
        bb.get();
        for(int index = 0; index < serialPage.serial.length; index++) {
            serialPage.serial[index] = bb.get();
        }
        serialPage.revision = bb.get();
        serialPage.duration = bb.getShort();

        return serialPage;
    }
};
