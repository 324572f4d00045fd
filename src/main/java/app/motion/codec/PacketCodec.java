package app.motion.codec;

import app.motion.device.VariablePage;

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
}
