package app.motion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.motion.codec.PacketCodec;
import app.motion.device.ByteUtils;
import app.motion.device.PageCodec;
import app.motion.device.SerialPage;
import app.motion.device.VariablePage;

import org.junit.Test;

/** Frames of the device protocol: built, checked and read back. */
public class FrameTest {

    @Test
    public void requestFrameCarriesItsChecksumAndDecodes() {
        byte[] frame = PageCodec.buildRequestLarge();
        assertEquals(0xE0, frame[0] & 0xE0);
        assertEquals(ByteUtils.checksum(frame, frame.length - 1), frame[0] & 0x1F);

        VariablePage page = PacketCodec.decode(frame);
        assertEquals(0, page.length);
        assertEquals(3, page.flags);
        assertEquals(1, page.type);
        assertEquals(3, page.channel);
        assertEquals(0x0C, page.status);
        assertArrayEquals(frame, page.toBytes());

        // A frame shorter than the length it announces is no page.
        assertNull(PacketCodec.decode(new byte[] {0, 4, 1, 3, 11, 3, 9}));
    }

    @Test
    public void serialPage() {
        SerialPage serial = PageCodec.parsePage(new byte[] {0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x10, 0x27});
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, serial.serial);
        assertEquals(9, serial.revision);
        assertEquals(10000, serial.duration);
    }
}
