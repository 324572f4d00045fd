/*
 * Exposes raw characteristic values whose first byte is the whole reading, keyed by the name
 * passed to the constructor. The constructor seeds the key set with that name. There is no update
 * method, so the public rawValues map must be assigned directly before the getters return anything
 * but 0 or null.
 */
package app.motion.protocol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

// Take a single value key and contain the result in a category e.g. [Key:Value]
public class SingleValueData implements DataSource {

    public HashSet<String> keys = null;
    public HashMap<String, byte[]> rawValues = null;

    public SingleValueData(String key) {
        keys = new HashSet<String>();
        keys.add(key);
    }

    public Set<String> getKeys() {
        if (keys == null) {
            keys = new HashSet<String>();
        }
        return new HashSet<String>(keys);
    }


    public double getDouble(String key) {
        return getInt(key);
    }

    public int getInt(String key) {
        if (rawValues != null && rawValues.containsKey(key)) {
            byte[] val = rawValues.get(key);
            // Only the first byte is used, and Java bytes are signed, so 0xFF reads as -1.
            return val[0];
        }
        return 0;
    }

    public byte[] getBytes(String key) {
        if (rawValues == null) {
            return null;
        }
        return rawValues.get(key);
    }

    public String getString(String key) {
        if (rawValues != null && rawValues.containsKey(key)) {
            byte[] val = rawValues.get(key);
            return String.valueOf(val[0]);
        }
        return null;
    }
}
