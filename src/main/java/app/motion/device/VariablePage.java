/*
 * A page with a six-byte header followed by a payload whose size comes from length; toBytes lays
 * them out in that order.
 */
package app.motion.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class VariablePage
{
    public byte pageNumber;
    public byte length;
    public byte flags;
    public byte type;
    public byte channel;
    public byte status;

    public byte[] payload;

    public VariablePage() {
        pageNumber = 0;
        length = 0;
        flags = 0;
        type = 0;
        channel = 0;
        status = 0;
        payload = null;
    }

    /**
     * Example: length 16 gives 22 bytes. The 0xFF mask makes a byte such as 0x80 count as 128, not
     * negative.
     */
    public byte[] toBytes()
    {
        // six header bytes followed by the payload
        ByteBuffer bb = ByteBuffer.allocate(0x05 + 0x01 + (length & 0xFF));
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(pageNumber);
        bb.put(length);
        bb.put(flags);
        bb.put(type);
        bb.put(channel);
        bb.put(status);
        // With a null payload the payload bytes stay zero; otherwise payload must hold at least
        // length bytes or indexing throws ArrayIndexOutOfBoundsException.
        if((payload  != null) & ((length & 0xFF) > 0)) {
            for (int index = 0; index < (length & 0xFF); index++)
                bb.put(payload[index]);
        }
        return bb.array();
    }
};
