/*
 * In-memory DataSource over a map from key to bytes, used to hand one summary value to listeners.
 * The numeric and string getters read only the first byte and give 0 or null when the key is
 * absent.
 */
package app.store.memory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ByteStore implements DataSource {

    public HashMap<String, byte[]> values = null;
    public HashSet<String> keys = null;

    public ByteStore(final String key) {
        super();
        if (keys == null) {
            keys = new HashSet<>();
        }
        keys.add(key);
    }

    @Override public int getUnsignedByte(final String key) {
        return ((values != null) && values.containsKey(key)) ? (values.get(key)[0] & 0xff) : 0;
    }

    @Override public long getLong(final String key) {
        // Sign-extends the first byte, so 0xFF gives -1 here where getUnsignedByte gives 255.
        return ((values != null) && values.containsKey(key)) ? ((long)values.get(key)[0]) : (long)0;
    }

    @Override public String getString(final String key) {
        return ((values != null) && values.containsKey(key)) ? String.valueOf(values.get(key)[0]) : null;
    }

    @Override public Set<String> getKeys() {
        if (keys == null) {keys = new HashSet<>();}
        return new HashSet<String>(keys);
    }

    @Override public byte[] getBytes(final String key) {
        return (values == null) ? null : values.get(key);
    }

}
