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
