/*
 * Decodes heart rate measurement packets into beats per minute, sensor contact status, expended
 * energy and a list of RR intervals, all readable through string keys. update stores the raw map
 * and resets the key set to bpm and scontact. Then, for each entry whose key begins with the
 * measurement UUID, it walks the payload with a cursor whose offsets depend on the flag byte. RR
 * intervals are exposed as numbered keys rrint0, rrint1 and so on, with crrint giving their count.
 */
package app.motion.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

// Container for the HRM Data
// Values are updated using the update function
public class HeartRateData implements DataSource {
    public HashSet<String> keys = null;
    public HashMap<String,byte[]> rawValues = null;

    public int bpm = 0;
    public int skinContact = 0;
    /**
     * Replaced by a new list only when a packet carries RR data; rrCount, not this list, is reset
     * on every packet.
     */
    public ArrayList<Integer> rrIntervals = new ArrayList<Integer>();
    public int rrCount = 0;
    public int energy = 0;

    public Set<String> getKeys()
    {
        if (keys==null) {
            keys = new HashSet<String>();
        }
        return new HashSet<String>(keys);
    }

    public double getDouble(String key)
    {
        return Double.valueOf(getInt(key));
    }

    public int getInt(String key)
    {
        if ("bpm".equals(key)) {
            return bpm;
        } else  if ("scontact".equals(key)) {
            return skinContact;
        } else  if ("joule".equals(key)) {
            return energy;
        } else if (key != null && key.startsWith("rrint") && key.length() > 5) {
            try {
                int idx = Integer.parseInt(key.substring(5));
                if (idx < rrIntervals.size()) {
                    return rrIntervals.get(idx);
                }
            } catch (Exception e) {
                return 0;
            }
        } else if ("crrint".equals(key)) {
            return rrCount;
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
     * Mirrors getInt but returns null instead of 0 for unknown keys or invalid rrint indexes.
     */
    public String getString(String key)
    {
        if ("bpm".equals(key)) {
            return Integer.toString(bpm);
        } else  if ("scontact".equals(key)) {
            return Integer.toString(skinContact);
        } else  if ("joule".equals(key)) {
            return Integer.toString(energy);
        } else if (key != null && key.startsWith("rrint") && key.length() > 5) {
            try {
                int idx = Integer.parseInt(key.substring(5));
                if (idx < rrIntervals.size()) {
                    return Integer.toString(rrIntervals.get(idx));
                }
            } catch (Exception e) {
                return null;
            }
        } else if ("crrint".equals(key)) {
            return Integer.toString(rrCount);
        }
        return null;
    }

    public void update(HashMap<String,byte[]> values)
    {
        rawValues = values;
        getKeys();
        keys.clear();
        keys.add("bpm");
        keys.add("scontact");

        // Iterate through the received values and update the session values
        for (String k:rawValues.keySet()) {
            if (k.startsWith("00002a37-0000-1000-8000-00805f9b34fb")) { //HRM measurement
                int flags, idx;
                byte[] value = rawValues.get(k);
                flags = (int)value[0] & 0xFF;
                idx = 0;
                // Flag bit 0 clear means an 8-bit bpm in byte 1; set means a 16-bit little-endian
                // bpm in bytes 1-2, which moves every later field one byte further.
                if ((flags & 0x01)==0) {
                    idx++;
                    bpm = (int)((value[idx] & 0xFF) << 0);
                } else {
                    idx++;
                    bpm = (int)(((value[idx] & 0xFF)) << 0);
                    idx++;
                    bpm = bpm | (int)(((value[idx] & 0xFF) << 8));
                }
                // Bits 1 and 2 give a contact status from 0 to 3; flags 0x06 gives 3.
                skinContact = (flags >> 1) & 0x3;
                if ((flags & 0x08) > 0 && value.length > idx+2) {
                    idx++;
                    energy = (int)((value[idx] & 0xFF) << 0);
                    idx++;
                    energy = energy | (int)(((value[idx] & 0xFF) << 8));
                    keys.add("joule");
                }
                rrCount = 0;
                // Each interval is two little-endian bytes. The loop reads pairs while at least
                // two bytes remain after idx, so a trailing odd byte is ignored. Example: after an
                // 8-bit bpm, the bytes 0x00 0x04 give rrint0 = 1024.
                if ((flags & 0x10) > 0) {
                    rrIntervals = new ArrayList<Integer>();
                    while (value.length > idx+2) {
                        idx++;
                        rrIntervals.add(0 | (int)(((value[idx] & 0xFF) << 0)));
                        idx++;
                        rrIntervals.set(rrIntervals.size()-1,
                                rrIntervals.get(rrIntervals.size()-1) | (int)(((value[idx] & 0xFF) << 8)));
                        keys.add(String.format("%s%d", "rrint", rrCount++));
                    }
                    keys.add("crrint");
                }
            }
        }
    }
}
