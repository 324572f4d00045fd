/*
 * Extends VersionInfo with read and write status bytes, answering the rstatus and wstatus keys
 * itself and passing every other key to the parent. parseCharacteristics first lets the parent
 * parse the map. It then scans the inherited characteristics map for keys beginning with rstatus
 * or wstatus and stores the first byte of each value.
 */
package app.motion.protocol;

import java.util.HashMap;

/// Interpret the sensor status data value
public class StatusData extends VersionInfo {

    /**
     * Stays -1 until a matching characteristic is parsed.
     */
    public byte writeStatus = -1;
    public byte readStatus = -1;

    public String getString(String key)
    {
        if ("rstatus".equals(key)) {
            return String.valueOf(readStatus);
        } else if ("wstatus".equals(key)) {
            return String.valueOf(writeStatus);
        }
        return super.getString(key);
    }


    public double getDouble(String key)
    {
        if ("rstatus".equals(key)) {
            return readStatus;
        } else if ("wstatus".equals(key)) {
            return writeStatus;
        }
        return getInt(key);
    }

    public int getInt(String key) {
        if ("rstatus".equals(key)) {
            return readStatus;
        } else if ("wstatus".equals(key)) {
            return writeStatus;
        }
        return super.getInt(key);
    }

    public void parseCharacteristics(HashMap<String, byte[]> values)
    {
        super.parseCharacteristics(values);
        getKeys();
        // Removing both keys first means they are listed only when the current map contains them;
        // the stored status bytes still keep their earlier values.
        supportedKeys.remove("rstatus");
        supportedKeys.remove("wstatus");
        for (String k:characteristics.keySet())
        {
            byte[] v =  characteristics.get(k);
            if (k.startsWith("rstatus")) {
                readStatus = v[0];
                supportedKeys.add("rstatus");
            } else if (k.startsWith("wstatus")) {
                writeStatus = v[0];
                supportedKeys.add("wstatus");
            }
        }
    }
}
