/*
 * Holds byte records copied from a map of named byte arrays and formats them by key as numbers,
 * dotted triples and hex strings. parseCharacteristics must run first: it copies the map and
 * clears the advertised keys. Then, for each entry whose name starts with v422, v822, s422, s822,
 * cmac or soem, it copies the bytes into the matching field when they are long enough and
 * advertises the key. getInt and getString decode those fields, mostly as little-endian values,
 * and getBytes returns raw entries from the copied map.
 */
package app.motion.protocol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class VersionInfo implements DataSource {
    /**
     * Rebuilt by each parseCharacteristics call; a v422 entry adds v422, bl422 and sd422, and each
     * other prefix adds one key.
     */
    public HashSet<String> supportedKeys = null;
    public HashMap<String, byte[]> characteristics = null;

    /**
     * Each array below is set only when its entry meets the minimum length: 14 bytes for v422 and
     * v822, 8 for s422 and s822, 4 for soem and 1 for cmac. Otherwise the previous value, possibly
     * null, stays.
     */
    public byte[] v422Data = null;
    public byte[] v822Data = null;
    public byte[] s422Data = null;
    public byte[] s822Data = null;
    public byte[] soemData = null;
    public byte[] cmacData = null;

    @Override
    public Set<String> getKeys() {
        if (supportedKeys == null) {
            supportedKeys = new HashSet<String>();
        }
        return new HashSet<String>(supportedKeys);
    }

    @Override
    public int getInt(String key) {
        if ("v422".equals(key)) {
            final byte[] bytes = v422Data;
            // Needs v422Data to hold at least 14 bytes. Three little-endian 16-bit fields at bytes
            // 8-9, 10-11 and 12-13 are combined as low + 100 * middle + 10000 * high, so 7, 3 and
            // 2 give 20307; a field of 100 or more spills into the next place.
            return ((bytes[8] & 0xff) | ((bytes[9] & 0xff) << 8)) +
                   100 * ((bytes[10] & 0xff) | ((bytes[11] & 0xff) << 8)) +
                   10000 * ((bytes[12] & 0xff) | ((bytes[13] & 0xff) << 8));
        } else if ("v822".equals(key)) {
            final byte[] bytes = v822Data;
            return ((bytes[8] & 0xff) | ((bytes[9] & 0xff) << 8)) +
                   100 * ((bytes[10] & 0xff) | ((bytes[11] & 0xff) << 8)) +
                   10000 * ((bytes[12] & 0xff) | ((bytes[13] & 0xff) << 8));
        } else if ("s422".equals(key)) {
            // The serial and cmac keys have no numeric form here and report -1.
            return -1;
        } else if ("s822".equals(key)) {
            return -1;
        } else if ("soem".equals(key)) {
            // The first four bytes of soem form a little-endian 32-bit int: {0x01, 0x02, 0, 0}
            // gives 0x0201 = 513.
            return (((int)soemData[3] & 0xff) << 24) |
                   (((int)soemData[2] & 0xff) << 16) |
                   (((int)soemData[1] & 0xff) << 8) |
                   (((int)soemData[0] & 0xff) << 0);
        } else if ("cmac".equals(key)) {
            return -1;
        }
        return 0;
    }

    @Override
    public double getDouble(String key) {
        return getInt(key);
    }

    @Override
    public String getString(String key) {
        if ("v422".equals(key)) {
            if (v422Data == null) {
                return "-.-.-";
            }

            // The high field is printed first: bytes 12-13, 10-11 and 8-9 holding 2, 3 and 7 give
            // "2.3.7", the same fields getInt combines; "-.-.-" is returned when nothing was
            // parsed.
            return String.format(Locale.getDefault(), "%d.%d.%d",
                                 (v422Data[12] & 0xff) | ((v422Data[13] & 0xff) << 8),
                                 (v422Data[10] & 0xff) | ((v422Data[11] & 0xff) << 8),
                                 (v422Data[8] & 0xff) | ((v422Data[9] & 0xff) << 8));
        } else if ("bl422".equals(key)) {
            if (v422Data == null) {
                return "-.-.-";
            }

            // bl422 reads the lower fields of the same record: bytes 6-7, 4-5 and 2-3 are printed
            // as high, middle and low.
            return String.format(Locale.getDefault(), "%d.%d.%d",
                                 (v422Data[6] & 0xff) | ((v422Data[7] & 0xff) << 8),
                                 (v422Data[4] & 0xff) | ((v422Data[5] & 0xff) << 8),
                                 (v422Data[2] & 0xff) | ((v422Data[3] & 0xff) << 8));
        } else if ("sd422".equals(key)) {
            if (v422Data == null) {
                return "";
            }

            // Bytes 0 and 1 form an unsigned 16-bit number. Byte 1 is shifted without a mask, so a
            // negative byte sign-extends, and the final & 0xffff removes those upper bits: {0x34,
            // 0x92} gives 0x9234 = 37428.
            return String.format(Locale.getDefault(), "%d",
                                 ((v422Data[0] & 0xff) | (v422Data[1] << 8)) & 0xffff);
        } else if ("v822".equals(key)) {
            if (v822Data == null) {
                return "-.-.-";
            }

            return String.format(Locale.getDefault(), "%d.%d.%d",
                                 (v822Data[12] & 0xff) | ((v822Data[13] & 0xff) << 8),
                                 (v822Data[10] & 0xff) | ((v822Data[11] & 0xff) << 8),
                                 (v822Data[8] & 0xff) | ((v822Data[9] & 0xff) << 8));
        } else if ("s422".equals(key)) {
            if (s422Data == null) {
                return "---";
            }

            // The first eight bytes are printed last byte first, two hex digits each; %X prints a
            // negative byte as its unsigned value, so 0xAB shows as "AB" rather than with a minus
            // sign.
            return String.format(Locale.getDefault(), "%02X%02X%02X%02X%02X%02X%02X%02X",
                                 s422Data[7],
                                 s422Data[6],
                                 s422Data[5],
                                 s422Data[4],
                                 s422Data[3],
                                 s422Data[2],
                                 s422Data[1],
                                 s422Data[0]);
        } else if ("s822".equals(key)) {
            if (s822Data == null) {
                return "---";
            }

            return String.format(Locale.getDefault(), "%02X%02X%02X%02X%02X%02X%02X%02X",
                                 s822Data[7],
                                 s822Data[6],
                                 s822Data[5],
                                 s822Data[4],
                                 s822Data[3],
                                 s822Data[2],
                                 s822Data[1],
                                 s822Data[0]);
        } else if ("soem".equals(key)) {
            if (soemData == null) {
                return "---";
            }

            // Bytes 3 down to 0 are printed in hex, in the same byte order getInt uses: {0x01,
            // 0x02, 0, 0} gives "00000201".
            return String.format(Locale.getDefault(), "%02X%02X%02X%02X",
                                 soemData[3],
                                 soemData[2],
                                 soemData[1],
                                 soemData[0]);
        } else if ("cmac".equals(key)) {
            if (cmacData == null) {
                return "";
            }

            char[] hex_chars = "0123456789ABCDEF".toCharArray();
            char[] buffer = new char[cmacData.length * 2];
            // Every byte is written from the last to the first, high nibble then low nibble, so
            // {0x01, 0xAB} gives "AB01".
            for (int i = 0; i < cmacData.length; i++) {
                final int v = (int)cmacData[cmacData.length - i - 1] & 0xff;
                buffer[i * 2 + 0] = hex_chars[v >>> 4];
                buffer[i * 2 + 1] = hex_chars[v & 0xf];
            }

            return new String(buffer);
        }
        // Unknown keys return null here, while getInt returns 0 for them.
        return null;
    }

    @Override
    public byte[] getBytes(String key) {
        // Lookups use the full entry name in the copied map; before any parse, every key gives
        // null.
        if (characteristics == null) {
            return null;
        }
        return characteristics.get(key);
    }

    public void parseCharacteristics(HashMap<String, byte[]> chars) {
        if (characteristics == null) {
            characteristics = new HashMap<String, byte[]>();
        }

        // Entries from a previous call are dropped before the new ones are copied in.
        characteristics.clear();
        characteristics.putAll(chars);

        if (supportedKeys == null) {
            getKeys();
        }
        supportedKeys.clear();

        byte[] prefixChar;
        for (String key : characteristics.keySet()) {
            // Matching is by prefix, so a name such as v422abc is decoded as v422; if several
            // names share a prefix, the one the HashMap iterates last wins.
            if (key.startsWith("v422")) {
                prefixChar = characteristics.get(key);
                if (prefixChar.length >= 14) {
                    // The bytes are copied, so later changes to the source array do not reach
                    // v422Data.
                    v422Data = new byte[prefixChar.length];
                    System.arraycopy(prefixChar, 0, v422Data, 0, prefixChar.length);
                }

                // These keys are advertised even when the entry was too short and v422Data kept
                // its earlier value.
                supportedKeys.add("v422");
                supportedKeys.add("bl422");
                supportedKeys.add("sd422");

                // Only an entry named exactly v422 is removed from the caller's map; the loop
                // walks the internal copy, so this removal does not disturb it.
                chars.remove("v422");
                continue;
            }

            if (key.startsWith("v822")) {
                prefixChar = characteristics.get(key);
                if (prefixChar.length >= 14) {
                    v822Data = new byte[prefixChar.length];
                    System.arraycopy(prefixChar, 0, v822Data, 0, prefixChar.length);
                }

                supportedKeys.add("v822");
                chars.remove("v822");
                continue;
            }

            if (key.startsWith("s422")) {
                prefixChar = characteristics.get(key);
                if (prefixChar.length >= 8) {
                    s422Data = new byte[prefixChar.length];
                    System.arraycopy(prefixChar, 0, s422Data, 0, prefixChar.length);
                }

                supportedKeys.add("s422");
                chars.remove("s422");
                continue;
            }

            if (key.startsWith("s822")) {
                prefixChar = characteristics.get(key);
                if (prefixChar.length >= 8) {
                    s822Data = new byte[prefixChar.length];
                    System.arraycopy(prefixChar, 0, s822Data, 0, prefixChar.length);
                }

                supportedKeys.add("s822");
                chars.remove("s822");
                continue;
            }

            if (key.startsWith("cmac")) {
                prefixChar = characteristics.get(key);
                if (prefixChar.length > 0) {
                    cmacData = new byte[prefixChar.length];
                    System.arraycopy(prefixChar, 0, cmacData, 0, prefixChar.length);
                }

                supportedKeys.add("cmac");
                chars.remove("cmac");
                continue;
            }

            if (key.startsWith("soem")) {
                prefixChar = characteristics.get(key);
                if (prefixChar.length >= 4) {
                    soemData = new byte[prefixChar.length];
                    System.arraycopy(prefixChar, 0, soemData, 0, prefixChar.length);
                }

                supportedKeys.add("soem");
                chars.remove("soem");
            }
        }
    }
}
