/*
 * Decodes the indoor bike data characteristic into speed, cadence, distance and power as doubles,
 * exposed under indbike_ keys. update looks up one exact map key and reads a 16-bit flag word. It
 * then steps an index through the payload, reading the fields it exposes and skipping the widths
 * of the average speed, average cadence and resistance fields it does not. Values persist between
 * updates, while the key set lists only fields decoded by the latest call.
 */
package app.motion.protocol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class IndoorBikeData implements DataSource
{

    public Set<String> keys = null;
    public Map<String,byte[]> rawValues = null;
    public double speed = 0.0;
    public double cadence = 0.0;
    public double distance = 0.0;
    public double power = 0.0;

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
        if ("indbike_speed".equals(key)) {
            return speed;
        } else if ("indbike_cad".equals(key)) {
            return cadence;
        } else if ("indbike_dist".equals(key)) {
            return distance;
        } else if ("indbike_pwr".equals(key)) {
            return power;
        }
        return 0.0;
    }

    /**
     * Truncates the double, so a speed of 25.5 gives 25.
     */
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
        // Update the session values from the Indoor Bike Data characteristic
        if (rawValues.containsKey("00002ad2-0000-1000-8000-00805f9b34fb")) {
            byte[] value = rawValues.get("00002ad2-0000-1000-8000-00805f9b34fb");
            if (value!=null) {
                int flags, idx;

                flags = 0;
                // A payload shorter than two bytes leaves flags at 0. That selects the speed
                // field, but its own length check then fails, so nothing is read.
                if (value.length >= 2) {
                    flags = (int) value[0] & 0xFF;
                    flags |= (int) (value[1] & 0xFF) << 8;
                }
                idx = 2;
                // Speed is present when bit 0 is clear. The low byte and the shifted high byte
                // share no bits, so the XOR acts as an OR; 0xC4 0x09 gives 2500, which is 25.0.
                if ((flags & 0x01) == 0) {
                    if (value.length >= 4) {
                        speed = (double)(((int) value[idx] & 0xFF) ^ (((int) value[idx + 1] & 0xFF) << 8))/100.0;
                        keys.add("indbike_speed");
                        idx += 2;
                    }
                }
                // Bit 1: average speed, two bytes, not read.
                if ((flags & 0x02) != 0) idx += 2;
                if ((flags & 0x04) != 0) {
                    if (value.length >= idx + 2) {
                        // Cadence is in half units, so a raw 180 gives 90.0.
                        cadence = (double)(((int) value[idx] & 0xFF) ^ (((int) value[idx + 1] & 0xFF) << 8))*0.5;
                        keys.add("indbike_cad");
                        idx += 2;
                    }
                }
                // Bit 3: average cadence, two bytes, not read.
                if ((flags & 0x08) != 0) idx += 2;
                if ((flags & 0x10) != 0) {
                    // 24-bit little-endian distance; 0x10 0x27 0x00 gives 10000.
                    if (value.length >= idx + 3) {
                        distance = (double)((((int) value[idx] & 0xFF) ^ (((int) value[idx+1] & 0xFF) << 8) | (((int) value[idx+2] & 0xFF) << 16)));
                        keys.add("indbike_dist");
                        idx += 3;
                    }
                }
                // Bit 5: resistance level, two bytes, not read.
                if ((flags & 0x20) != 0) idx += 2;
                if ((flags & 0x40) != 0) {
                    if (value.length >= idx + 2) {
                        // Power is read as an unsigned 16-bit value; nothing is read after it, so
                        // idx is not advanced.
                        power = (double)((((int) value[idx] & 0xFF) ^ (((int) value[idx+1] & 0xFF) << 8)));
                        keys.add("indbike_pwr");
                    }
                }
            }
        }
    }

}
