package app.store.memory;

import app.motion.protocol.VersionInfo;

import java.util.HashMap;

/**
 * The replies a session has stored, read as version, serial and cmac values (VersionInfo's
 * parsing): getString("v422") gives "1.2.3", getLong("v422") 10203.
 */
public class DataSnapshot extends VersionInfo implements DataSource {

    /**
     * Parses a copy, so the session's own map keeps every entry.
     */
    public void load(HashMap<String, byte[]> values) {
        parseCharacteristics(new HashMap<String, byte[]>(values));
    }

    /**
     * Byte 0 of the stored value as 0..255; a missing or empty value gives 0.
     */
    @Override
    public int getUnsignedByte(String key) {
        byte[] value = getBytes(key);
        return (value == null || value.length == 0) ? 0 : value[0] & 0xff;
    }

    @Override
    public long getLong(String key) {
        return getInt(key);
    }
}
