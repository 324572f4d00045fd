/*
 * A fixed-layout data page of eight byte fields and two 32-bit accumulators, all zero by default,
 * which toBytes serializes.
 */
package app.motion.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataPage
{
    public byte pageNumber;
    public byte eventCount;
    public byte flags;
    public byte fieldA;
    public byte fieldB;
    public byte fieldC;
    public byte fieldD;
    public byte fieldE;
    public int accumulatedPower;
    public int accumulatedTime;

    public DataPage()
    {
        pageNumber = 0x00;
        eventCount = 0x00;
        flags = 0x00;
        fieldA = 0x00;
        fieldB = 0x00;
        fieldC = 0x00;
        fieldD = 0x00;
        fieldE = 0x00;
        accumulatedPower = 0x00000000;
        accumulatedTime = 0x00000000;
    }

    /**
     * Packs exactly 16 bytes: the eight byte fields in order, then accumulatedPower at offsets
     * 8–11 and accumulatedTime at 12–15, little-endian. For example, 0x01020304 is written as 04
     * 03 02 01.
     */
    public byte[] toBytes()
    {
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(pageNumber);
        bb.put(eventCount);
        bb.put(flags);
        bb.put(fieldA);
        bb.put(fieldB);
        bb.put(fieldC);
        bb.put(fieldD);
        bb.put(fieldE);
        bb.putInt(accumulatedPower);
        bb.putInt(accumulatedTime);
        return bb.array();
    }
};
