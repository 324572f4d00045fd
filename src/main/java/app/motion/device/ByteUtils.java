package app.motion.device;

/**
 * Byte helpers for the device protocol's frames: byte 0 of a frame holds three sequence bits over
 * a five-bit checksum of the bytes after it.
 */
public final class ByteUtils {

    /**
     * Sums the count bytes that follow byte 0 and keeps the low five bits, the checksum that byte
     * 0 of a frame carries.
     */
    public static int checksum(byte[] frame, int count) {
        int sum = 0;
        for (int i = 1; i <= count; i++) {
            sum += frame[i] & 0xFF;
        }
        return sum & 0x1F;
    }

    /**
     * The sequence bits (0xE0 mask of byte 0) of the file-transfer chunk that holds length bytes
     * from offset on, given the bits of the chunk before it: 0x00 for the first chunk, then 0x20,
     * 0x40 ... 0xC0 and round again from 0x20, and 0xE0 for the chunk that ends the file.
     */
    public static int nextSequence(int previous, int length, int offset, int total) {
        if (offset + length >= total) {
            return 0xE0;
        }
        if (offset == 0) {
            return 0x00;
        }
        int next = (previous & 0xE0) + 0x20;
        return next >= 0xE0 ? 0x20 : next;
    }

    /**
     * The bytes as hex text, two digits each, e.g. "e0 00 03".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * A received page as hex text, for the log.
     */
    public static String dump(byte[] bytes) {
        return toHex(bytes);
    }

    /**
     * A frame to be sent as hex text, for the log.
     */
    public static String encodeFrame(byte[] frame) {
        return toHex(frame);
    }
}
