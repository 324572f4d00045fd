/*
 * Holds a typed, per-channel 16-bit value that maps to a 4-byte little-endian layout.
 */
package app.motion.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Sample
{
    public byte   type;
    public byte   channel;
    public short  value;

    public Sample() {
        type = 0;
        channel = 0;
        value = 0;
    }

    /**
     * Layout is type, channel, then value; for example, value 0x0102 gives bytes type, channel,
     * 02, 01.
     */
    public byte[] toBytes()
    {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(type);
        bb.put(channel);
        bb.putShort(value);
        return bb.array();
    }

    /**
     * Reads at the buffer's current position, not at offset, advancing it four bytes; value
     * follows the buffer's own byte order, and offset is returned as given.
     */
    public int readFrom(ByteBuffer buffer, int offset)
    {
        type = buffer.get();
        channel = buffer.get();
        value = buffer.getShort();
        return offset;
    }
};
