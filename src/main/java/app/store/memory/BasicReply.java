package app.store.memory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A device reply frame read as its opcode and status (bytes 1 and 2), over the values it was
 * parsed from.
 */
public class BasicReply implements DataSource {

    public HashMap<String, byte[]> values = null;
    public HashSet<String> keys = new HashSet<>();
    public byte opcode = 0;
    public byte status = 0;

    /**
     * Lists the keys of values again.
     */
    public void refresh() {
        keys.clear();
        keys.addAll(values.keySet());
    }

    @Override
    public Set<String> getKeys() {
        return new HashSet<String>(keys);
    }

    @Override
    public byte[] getBytes(String key) {
        return (values == null) ? null : values.get(key);
    }

    @Override
    public String getString(String key) {
        return keys.contains(key) ? String.valueOf(getLong(key)) : null;
    }

    /**
     * "opcode" and "opstatus" give the parsed bytes, other keys byte 0 of their value (0 when
     * missing), each as 0..255.
     */
    @Override
    public int getUnsignedByte(String key) {
        if ("opcode".equals(key)) {
            return opcode & 0xff;
        }
        if ("opstatus".equals(key)) {
            return status & 0xff;
        }
        byte[] value = getBytes(key);
        return (value == null || value.length == 0) ? 0 : value[0] & 0xff;
    }

    @Override
    public long getLong(String key) {
        return getUnsignedByte(key);
    }
}
