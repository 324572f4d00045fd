/*
 * Decodes the speed and cadence measurement characteristic into wheel and crank revolution counts
 * and event times, exposed under bsc_ keys. update stores the raw map and clears the key set. For
 * each entry whose key begins with the measurement UUID, it reads a flag byte followed by optional
 * wheel and crank blocks through a shared cursor. Fields keep their previous values when a block
 * is absent, while the key set lists only blocks decoded in the latest update.
 */
package app.motion.protocol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

// Data Container for the Cycling Speed Cadence sensor data
public class CyclingSpeedCadenceData implements DataSource {
    public HashSet<String> keys = null;
    public HashMap<String,byte[]> rawValues = null;

    public int wheelRevs = 0;   // Current value of the wheel revolutions
    public int wheelRevTime = 0; // Current time of the wheel revolutions
    public int crankRevs = 0;    // Current value of the crank revolutions
    public int crankRevTime = 0; // Current time of the crank revolutions

    public Set<String> getKeys()
    {
        if (keys==null) {
            keys = new HashSet<String>();
        }
        return new HashSet<String>(keys);
    }


    /**
     * Time fields are in 1/1024 s, so 2560 gives 2.5 s. Other keys fall through to getInt; the two
     * methods cannot loop, because getInt calls back only for the two time keys, which this method
     * handles first.
     */
    public double getDouble(String key)
    {
        // These value are double
        if ("bsc_wrevtime".equals(key)) {
            return (double)wheelRevTime / 1024.0;  //1/1024s resolution
        } else if ("bsc_crevtime".equals(key)) {
            return (double)crankRevTime / 1024.0; //1/1024s resolution
        }
        return (double)getInt(key);
    }

    public int getInt(String key)
    {
        if ("bsc_wrev".equals(key)) {
            return wheelRevs;
        } else if ("bsc_crev".equals(key)) {
            return crankRevs;
        } else if ("bsc_wrevtime".equals(key)) {
            // Truncates the seconds value, so a raw 2560 yields 2.
            return (int)getDouble(key);
        } else if ("bsc_crevtime".equals(key)) {
            return (int)getDouble(key);
        }
        return 0;
    }

    public byte[] getBytes(String key)
    {
        if (rawValues==null) {
            return null;
        }
        return rawValues.get(key);
    }

    /**
     * Goes through getDouble, so counts are printed with a fraction, such as "42.0".
     */
    public String getString(String key)
    {
        return Double.toString(getDouble(key));
    }

    public void update(HashMap<String,byte[]> values)
    {
        rawValues = values;
        if (keys==null) {
            getKeys();
        }
        keys.clear();
        // Iterate through the received values and update the session values
        for (String k:rawValues.keySet()) {
            if (k.startsWith("00002a5b-0000-1000-8000-00805f9b34fb")) { //CSC Measurement
                byte[] value = rawValues.get(k);
                int i;
                int flags;

                flags = (int)value[0] & 0xFF;
                // i points at the last byte read. The wheel block needs bytes 1-6, hence
                // value.length > 6.
                i=0;
                if ((flags & 0x1) > 0 && value.length > 6) {   //Wheel Revolution update flag
                    i++;
                    wheelRevs = (int)((value[i]&0xFF) << 0);
                    i++;
                    wheelRevs |= (int)((value[i]&0xFF) << 8);
                    i++;
                    wheelRevs |= (int)((value[i]&0xFF) << 16);
                    i++;
                    wheelRevs |= (int)((value[i]&0xFF) << 24);
                    i++;
                    wheelRevTime = (int)((value[i]&0xFF) << 0);
                    i++;
                    wheelRevTime |= (int)((value[i]&0xFF) << 8);
                    keys.add("bsc_wrev");
                    keys.add("bsc_wrevtime");
                }
                // If the wheel block was read, i is 6 and the crank block occupies bytes 7-10;
                // otherwise it occupies bytes 1-4.
                if ((flags & 0x2) > 0 && value.length > i + 4) { //Crank revolution update flag
                    i++;
                    crankRevs = (int)((value[i]&0xFF) << 0);
                    i++;
                    crankRevs |= (int)((value[i]&0xFF) << 8);
                    i++;
                    crankRevTime = (int)((value[i]&0xFF) << 0);
                    i++;
                    crankRevTime |= (int)((value[i]&0xFF) << 8);
                    keys.add("bsc_crev");
                    keys.add("bsc_crevtime");
                }
            }
        }
    }
}
