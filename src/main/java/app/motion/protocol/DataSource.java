package app.motion.protocol;

import java.util.Set;

// Common interface for accessing sensor data values
public interface DataSource {
    /**
     * Keys that hold data from the most recent update.
     */
    Set<String> getKeys();

    double getDouble(String key);

    int getInt(String key);

    byte[] getBytes(String key);

    String getString(String key);

}
