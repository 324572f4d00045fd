/*
 * Decodes running speed and cadence measurements into speed, cadence, stride length, total
 * distance and a walking flag, exposed as doubles under rsc_ keys. For each entry whose key begins
 * with the measurement UUID, update reads the flag byte and the fixed speed and cadence fields in
 * bytes 1-3. It then reads the optional stride and distance at offsets set by the flags, and
 * finally the walking state. Values persist between updates, while the key set lists only fields
 * decoded in the latest call.
 */
package app.motion.protocol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/// Convert Raw running speed values into updated values
public class RunningSpeedData implements DataSource {
    public HashSet<String> keys = null;
    public HashMap<String,byte[]> rawValues = null;

    public double speed = 0.0;
    public double cadence = 0.0;
    public double stride = 0.0;
    /**
     * Stays -1.0 until a measurement carrying the distance flag has been decoded.
     */
    public double distance = -1.0;
    public boolean walking = false;

    public Set<String> getKeys()
    {
        if (keys==null) {
            keys = new HashSet<String>();
        }
        return new HashSet<String>(keys);
    }

    public double getDouble(String key)
    {
        // These value are double
        if ("rsc_speed".equals(key)) {
            return speed;
        } else if ("rsc_cadence".equals(key)) {
            return cadence;
        } else if ("rsc_stride".equals(key)) {
            return stride;
        } else if ("rsc_dist".equals(key)) {
            return distance;
        } else if ("rsc_walk".equals(key)) {
            // The boolean maps to 1.0 or 0.0, so getInt gives 1 or 0.
            return walking ? 1.0 : 0.0;
        }
        return 0.0;
    }

    public int getInt(String key)
    {
        return (int)getDouble(key);
    }

    public byte[] getBytes(String key)
    {
        if (rawValues==null) {
            return null;
        }
        return rawValues.get(key);
    }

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
        // Iterate through the received values and update the "Double" session values
        for (String k : rawValues.keySet())
        {
            if (k.startsWith("00002a53-0000-1000-8000-00805f9b34fb")) { // Running Speed and Cadence
                byte[] value = rawValues.get(k);
                int flags = (int)value[0] & 0xFF;
                int i = 1;
                // Speed and Cadence
                speed = (double)(((int)value[i] & 0xFF) | (((int)value[i+1] & 0xFF) << 8)) / 256.0; // 256th of meters/sec
                i += 2;
                cadence = (double)((int)value[i] & 0xFF);
                i += 1;
                keys.add("rsc_speed");
                keys.add("rsc_cadence");
                if ((flags & 0x01) > 0 && value.length > i + 1) {
                    // Two bytes 0x96 0x00 give 150 / 100 = 1.5 m.
                    stride = (double)(((int)value[i] & 0xFF) | (((int)value[i+1] & 0xFF) << 8)) / 100.0; // 100th of meters
                    i += 2;
                    keys.add("rsc_stride");
                }
                if ((flags & 0x02) > 0 && value.length > i + 3) {
                    int dist = ((int)value[i] & 0xFF) << 0;
                    i += 1;
                    dist |= ((int)value[i] & 0xFF) << 8;
                    i += 1;
                    dist |= ((int)value[i] & 0xFF) << 16;
                    i += 1;
                    dist |= ((int)value[i] & 0xFF) << 24;
                    i += 1;
                    // Distance is a 32-bit little-endian count of tenths of a metre, so 12345
                    // gives 1234.5.
                    distance = (double)dist / 10.0;
                    keys.add("rsc_dist");
                }
                // Flag bit 2 is clear while walking and set while running; it is reported for every
                // measurement.
                walking = ((flags & 0x04) == 0);
                keys.add("rsc_walk");
            }
        }
    }
}
