/*
 * Holds state decoded from one response characteristic and serves it through the DataSource
 * getters by string key. parseBcpCharacteristic keeps the given map and resets the advertised
 * keys. For the entry under the 2a66 UUID, it reads the operation and status bytes and, only when
 * the status is 1, decodes one value chosen by the operation into the matching field and adds that
 * field's key. getInt, getDouble and getString read the fields, and getBytes serves raw entries or
 * the location list.
 */
package app.motion.protocol;

import app.motion.device.ByteUtils;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class BcpStatus implements DataSource {
    /**
     * Non-null once getKeys or a parse has run; it lists only the keys the last parse produced,
     * while the fields keep values from earlier parses.
     */
    public HashSet<String> supportedKeys = null;
    public HashMap<String, byte[]> characteristics = null;

    // Current status and status operation.
    //
    public byte statusByte = 0x04;
    public byte statusOp = 0x20;

    // Location list.
    public byte[] locationList = null;

    // The length of crank.
    public int crankLength = 0;
    // The length of chain.
    public int chainLength = 0;
    // The weight of chain.
    public int chainWeight = 0;
    // The length of span.
    public int spanLength = 0;
    // Rate value.
    public int rate = 0;
    // Offset value.
    public int offset = 0;

    @Override
    public Set<String> getKeys() {
        if (supportedKeys == null) {
            supportedKeys = new HashSet<String>();
        }
        // A fresh copy is returned, so callers cannot change supportedKeys through it.
        return new HashSet<String>(supportedKeys);
    }

    @Override
    public double getDouble(String key) {
        return getInt(key);
    }

    @Override
    public int getInt(String key) {
        // Byte fields widen with their sign, so a status of 0x81 reads as -127; unknown keys give
        // 0.
        if ("bcpstatus".equals(key)) {
            return statusByte;
        } else if ("bcpstatusop".equals(key)) {
            return statusOp;
        } else if ("bcpcranklen".equals(key)) {
            return crankLength;
        } else if ("bcpchainlen".equals(key)) {
            return chainLength;
        } else if ("bcpchainweight".equals(key)) {
            return chainWeight;
        } else if ("bcpspanlen".equals(key)) {
            return spanLength;
        } else if ("bcprate".equals(key)) {
            return rate;
        } else if ("bcpoffset".equals(key)) {
            return offset;
        }
        return 0;
    }

    @Override
    public String getString(String key) {
        if ("bcploclist".equals(key)) {
            String sfmt = null;
            StringBuffer buf = null;

            // Each location byte is printed as a signed decimal, with commas between values: {1,
            // 2, 0x80} gives "1,2,-128"; a null or empty list gives an empty string.
            for (byte s : (locationList == null) ? new byte[0] : locationList) {
                sfmt = (buf == null) ? "%d" : ",%d";
                buf = (buf == null) ? new StringBuffer() : buf;
                buf.append(String.format(sfmt, (int)s));
            }

            return (buf == null) ? "" : buf.toString();
        }
        // Every other key returns the decimal form of getInt, so an unknown key yields "0".
        return String.valueOf(getInt(key));
    }

    @Override
    public byte[] getBytes(String key) {
        // Before the first parse this returns null for every key, including bcploclist.
        if (characteristics == null) {
            return null;
        }

        if ("bcploclist".equals(key)) {
            // The location list array itself is returned, not a copy.
            return locationList;
        }

        return characteristics.get(key);
    }

    public void parseBcpCharacteristic(HashMap<String, byte[]> chars) {
        byte[] prefixChar;

        // The caller's map is kept by reference, not copied, so later changes to it show through
        // getBytes.
        this.characteristics = chars;

        // getKeys creates supportedKeys when it is still null, so clear() has a set to work on;
        // the previous key list is dropped even if no matching entry is found.
        getKeys();
        supportedKeys.clear();

        for (String key : chars.keySet()) {
            if (key.equals("00002a66-0000-1000-8000-00805f9b34fb")) {
                prefixChar = chars.get(key);

                ByteUtils.dump(prefixChar);

                supportedKeys.add("bcpstatus");
                supportedKeys.add("bcpstatusop");

                // The entry needs at least 3 bytes: byte 1 is the operation and byte 2 the status.
                statusOp = prefixChar[1];
                statusByte = prefixChar[2];
                // Values are decoded only when the status is 1 and the operation is neither 1 nor
                // 2; otherwise only bcpstatus and bcpstatusop are advertised and the other fields
                // keep their old values. Operations 4, 6, 8, 10 and 13 decode nothing and add no
                // key.
                if ((statusByte == 1) && ((statusOp != 0x01) && (statusOp != 0x02))) {
                    if (statusOp == 0x03) {
                        if (prefixChar.length > 2) {
                            // With exactly 3 bytes, copying from index 3 to 3 yields an empty
                            // list.
                            locationList = Arrays.copyOfRange(prefixChar, 3, prefixChar.length);
                        } else {
                            locationList = new byte[0];
                        }

                        supportedKeys.add("bcploclist");
                    } else if (statusOp == 0x04) {
                        // nothing todo
                    } else if (statusOp == 0x05) {
                        if (prefixChar.length > 4) {
                            // Bytes 3 and 4 form a little-endian unsigned 16-bit value, so bytes 3
                            // and 4 of 0x2c and 0x01 give 0x012c = 300. Chain length, chain
                            // weight, span length and offset use the same layout. Each falls back
                            // to 0, while still advertising its key, when fewer than 5 bytes
                            // arrive.
                            crankLength = (((int)(prefixChar[3]) & 0xff)) |
                                          ((prefixChar[4] & 0xff) << 8);
                        } else {
                            crankLength = 0;
                        }
                        supportedKeys.add("bcpcranklen");
                    } else if (statusOp == 0x06) {
                        // nothing todo
                    } else if (statusOp == 0x07) {
                        if (prefixChar.length > 4) {
                            chainLength = (((int)(prefixChar[3]) & 0xff)) |
                                          ((int)(prefixChar[4] & 0xff) << 8);
                        } else {
                            chainLength = 0;
                        }
                        supportedKeys.add("bcpchainlen");
                    } else if (statusOp == 0x08) {
                        // nothing todo
                    } else if (statusOp == 0x09) {
                        if (prefixChar.length > 4) {
                            chainWeight = (((int)(prefixChar[3]) & 0xff)) |
                                          ((int)(prefixChar[4] & 0xff) << 8);
                        } else {
                            chainWeight = 0;
                        }
                        supportedKeys.add("bcpchainweight");
                    } else if (statusOp == 0x0a) {
                        // nothing todo
                    } else if (statusOp == 0x0b) {
                        if (prefixChar.length > 4) {
                            spanLength = (((int)(prefixChar[3]) & 0xff)) |
                                         ((int)(prefixChar[4] & 0xff) << 8);
                        } else {
                            spanLength = 0;
                        }
                        supportedKeys.add("bcpspanlen");
                    } else if (statusOp == 0x0c) {
                        if (prefixChar.length > 4) {
                            offset = (((int)(prefixChar[3]) & 0xff)) |
                                     ((int)(prefixChar[4] & 0xff) << 8);

                            String.format("new offset value: %d (%04x)", offset, offset);

                        } else {
                            offset = 0;
                        }
                        supportedKeys.add("bcpoffset");
                    } else if (statusOp == 0x0d) {
                        // nothing todo
                    } else if (statusOp == 0x0e) {
                        if (prefixChar.length > 3) {
                            // The rate is byte 3 read as a signed value, so 0xff gives -1.
                            rate = (int)prefixChar[3];
                        } else {
                            rate = 0;
                        }
                        supportedKeys.add("bcprate");
                    }
                }
            }
        }
    }
}
