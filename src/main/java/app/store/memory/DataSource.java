package app.store.memory;

import java.util.Set;

/**
 * Values that a device reply holds under string keys, as raw bytes.
 */
public interface DataSource {
    Set<String> getKeys();

    byte[] getBytes(String key);

    String getString(String key);

    int getUnsignedByte(String key);

    long getLong(String key);
}
