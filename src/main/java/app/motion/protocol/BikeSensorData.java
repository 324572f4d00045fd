/*
 * Decodes cycling power sensor characteristics from a map of raw byte arrays into integer fields
 * and serves them by string key through the DataSource getters. update stores the map, clears the
 * key set, then walks every entry. The power measurement is parsed with a shared byte cursor, so
 * each optional field's offset depends on the flags before it, while location and feature entries
 * are read from fixed positions. Fields keep their last decoded value across updates, but getKeys
 * reports only the keys refreshed by the most recent update. The double getter rescales the time
 * fields and the two extreme torque fields; the int and string getters return raw or truncated
 * integers.
 */
package app.motion.protocol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

// Defines the values for the Bike Sensor
// Converts the raw byte values into an normalised form
public class BikeSensorData implements DataSource {
    /**
     * Created lazily and cleared and refilled by every update; getKeys hands out a copy, so
     * callers cannot change this set through it.
     */
    public HashSet<String> keys = null;
    public HashMap<String,byte[]> rawValues = null;

    // **** Holds the current data values ****
    public int power=0;
    public int balance=0;
    public int torque=0;
    public int wheelRevs =0;
    public int wheelRevTime=0;
    public int crankRevs=0;
    public int crankRevTime=0;
    public int minForce=0;
    public int maxForce=0;
    public int minTorque=0;
    public int maxTorque=0;
    public int minAngle=0;
    public int maxAngle=0;
    public int topDeadSpotAngle=0;
    public int bottomDeadSpotAngle=0;
    public int energy=0;

    // **** Cycle Sensor data ****
    public byte sensorLocation=0;
    public int feature=0;

    /**
     * Seeds the set with bike_power only when it does not yet exist, so before any update the key
     * list holds just that entry; after an update it reflects only what that update decoded.
     */
    public Set<String> getKeys()
    {
        if (keys==null) {
            keys = new HashSet<String>();
            keys.add("bike_power");
        }
        return new HashSet<String>(keys);
    }


    /**
     * Converts units for the two time keys and the two extreme torque keys and otherwise falls
     * back to getInt, so unknown keys give 0.0. For example a wheelRevTime of 3072 gives 1.5
     * seconds, and a maxTorque of 80 gives 2.5 Nm.
     */
    public double getDouble(String key)
    {
        // These value are double
        if ("bike_wrevtime".equals(key)) {
            return (double)wheelRevTime / 2048.0;  //1/2048s resolution
        } else if ("bike_crevtime".equals(key)) {
            return (double)crankRevTime / 1024.0; //1/1024s resolution
        } else if ("bike_maxtorque".equals(key))
        {
            return (double)maxTorque / 32.0;  // 0.03125Nm resolution
        } else if ("bike_mintorque".equals(key))
        {
            return (double)minTorque / 32.0;  // 0.03125Nm resolution
        }
        return (double)getInt(key);
    }

    /**
     * The time and torque keys use integer division here, so a wheelRevTime of 3072 yields 1 and a
     * maxTorque of 80 yields 2; getDouble keeps the fraction. Unrecognised keys return 0.
     */
    public int getInt(String key)
    {
        if ("bike_power".equals(key)) {
            return power;
        } else if ("bike_balance".equals(key)) {
            return balance;
        } else if ("bike_torque".equals(key)) {
            return torque;
        } else if ("bike_wrev".equals(key)) {
            return wheelRevs;
        } else if ("bike_wrevtime".equals(key)) {
            return wheelRevTime/2048;
        } else if ("bike_crev".equals(key)) {
            return crankRevs;
        } else if ("bike_crevtime".equals(key)) {
            return crankRevTime/1024;
        } else if ("bike_maxforce".equals(key)) {
            return maxForce;
        } else if ("bike_minforce".equals(key)) {
            return minForce;
        } else if ("bike_maxtorque".equals(key)) {
            return maxTorque/32;
        } else if ("bike_mintorque".equals(key)) {
            return minTorque/32;
        } else if ("bike_maxangle".equals(key)) {
            return maxAngle;
        } else if ("bike_minangle".equals(key)) {
            return minAngle;
        } else if ("bike_tdsangle".equals(key)) {
            return topDeadSpotAngle;
        } else if ("bike_bdsangle".equals(key)) {
            return bottomDeadSpotAngle;
        } else if ("bike_energy".equals(key)) {
            return energy;
        } else if ("bike_sloc".equals(key)) {
            return sensorLocation;
        } else if ("bike_feature".equals(key)) {
            return feature;
        }
        return 0;
    }

    /**
     * Looks up the raw bytes under the map key used by update, not under the bike_ names; returns
     * null before the first update.
     */
    public byte[] getBytes(String key)
    {
        if (rawValues==null) {
            return null;
        }
        return rawValues.get(key);
    }

    /**
     * Built from getInt, so time and torque keys appear truncated to whole units.
     */
    public String getString(String key)
    {
        return Integer.toString(getInt(key));
    }


    public void update(HashMap<String,byte[]> values)
    {
        rawValues = values;
        if (keys==null) {
            // getKeys creates the set when it is missing, so the clear below never sees null.
            getKeys();
        }
        keys.clear();
        // Iterate through the received values and update the session values
        for (String k:rawValues.keySet()) {
            byte[] value = rawValues.get(k);
            int i;
            int flag1, flag2, flag3;

            // Entries are matched by prefix, so any map key that begins with this UUID qualifies.
            // Bytes 0 and 1 are flag bytes and bytes 2-3 hold the power.
            if (k.startsWith("00002a63-0000-1000-8000-00805f9b34fb")) { //Cycling Power Measurement
                flag1 = (int)value[0] & 0xFF;
                flag2 = (int)value[1] & 0xFF;
                // Little-endian combine of bytes 2 and 3: 0x2C 0x01 gives 300 W, and 0xFF 0xFF
                // becomes -1 after signExtend.
                flag3 = (int)(value[2] & 0xFF) | (((int)(value[3] & 0xFF)) << 8);
                power = signExtend(flag3,16);
                keys.add("bike_power");
                // i marks the last byte consumed; every block pre-increments before reading, and
                // each check value.length > i + n ensures the n bytes after i exist. Bits 0x02 and
                // 0x08 of the first flag byte are never tested, so they never move the cursor.
                i = 3;
                if ((flag1 & 0x01) != 0 && value.length > i + 1) { // Pedal power balance
                    i++;
                    balance = (int)value[i] & 0xFF;
                    keys.add("bike_balance");
                }
                if ((flag1 & 0x04) != 0 && value.length > i + 2) { // Accumulated Torque
                    i++;
                    flag3 = (int)value[i] & 0xFF;
                    i++;
                    torque = flag3 | (int)(value[i] & 0xFF) << 8;
                    keys.add("bike_torque");
                }
                // Six bytes: a 32-bit little-endian revolution count followed by a 16-bit event
                // time in 1/2048 s units.
                if ((flag1 & 0x10) != 0 && value.length > i + 6) { // Wheel revolution data
                    i++;
                    wheelRevs = (int)value[i] & 0xFF;
                    i++;
                    wheelRevs |= (int)(value[i] & 0xFF) << 8;
                    i++;
                    wheelRevs |= (int)(value[i] & 0xFF) << 16;
                    i++;
                    wheelRevs |= (int)(value[i] & 0xFF) << 24;
                    i++;
                    wheelRevTime = (int)value[i] & 0xFF;
                    i++;
                    wheelRevTime |= (int)(value[i] & 0xFF) << 8;
                    keys.add("bike_wrev");
                    keys.add("bike_wrevtime");
                }
                // Four bytes: a 16-bit crank count followed by a 16-bit event time in 1/1024 s
                // units.
                if ((flag1 & 0x20) != 0 && value.length > i + 4) { // Crank revolution data
                    i++;
                    crankRevs = (int)value[i] & 0xFF;
                    i++;
                    crankRevs |= (int)(value[i] & 0xFF) << 8;
                    i++;
                    crankRevTime = (int)value[i] & 0xFF;
                    i++;
                    crankRevTime |= (int)(value[i] & 0xFF) << 8;
                    keys.add("bike_crev");
                    keys.add("bike_crevtime");
                }
                // Max then min, each two little-endian bytes sign-extended from 16 bits.
                if ((flag1 & 0x40) != 0 && value.length > i + 4) { // Extreme force magnitudes
                    i++;
                    maxForce = (int)value[i] & 0xFF;
                    i++;
                    maxForce |= (int)(value[i] & 0xFF) << 8;
                    i++;
                    minForce = (int)value[i] & 0xFF;
                    i++;
                    minForce |= (int)(value[i] & 0xFF) << 8;
                    maxForce = signExtend(maxForce,16);
                    minForce = signExtend(minForce,16);
                    keys.add("bike_maxforce");
                    keys.add("bike_minforce");
                }
                // Same layout as the force block; the raw values are in 1/32 Nm and are scaled
                // only by the getters.
                if ((flag1 & 0x80) != 0 && value.length > i + 4) { //extreme torque magnitudes
                    i++;
                    maxTorque = (int)value[i] & 0xFF;
                    i++;
                    maxTorque |= (int)(value[i] & 0xFF) << 8;
                    i++;
                    minTorque = (int)value[i] & 0xFF;
                    i++;
                    minTorque |= (int)(value[i] & 0xFF) << 8;
                    maxTorque = signExtend(maxTorque,16);
                    minTorque = signExtend(minTorque,16);
                    keys.add("bike_maxtorque");
                    keys.add("bike_mintorque");
                }
                // Three bytes hold two 12-bit values: the max angle is byte one plus the low
                // nibble of byte two, and the min angle is the high nibble of byte two plus byte
                // three shifted left by four. Example: 0x5A 0x31 0x02 gives max 0x15A = 346 and
                // min 3 | 0x20 = 35.
                if ((flag2 & 0x01) != 0 && value.length > i + 3) { //extreme angles
                    i++;
                    maxAngle = (int)value[i] & 0xFF;
                    i++;
                    maxAngle |= (int)(value[i] & 0x0F) << 8;
                    minAngle = ((int)value[i] & 0xF0) >> 4;
                    i++;
                    minAngle |= (int)(value[i] & 0xFF) << 4;
                    keys.add("bike_maxangle");
                    keys.add("bike_minangle");
                }
                if ((flag2 & 0x02) != 0 && value.length > i + 2) { // top dead spot angle
                    i++;
                    topDeadSpotAngle = (int)value[i] & 0xFF;
                    i++;
                    topDeadSpotAngle |= (int)(value[i] & 0xFF) << 8;
                    keys.add("bike_tdsangle");
                }
                if ((flag2 & 0x04) != 0 && value.length > i + 2) { // bottom dead spot angle
                    i++;
                    bottomDeadSpotAngle = (int)value[i] & 0xFF;
                    i++;
                    bottomDeadSpotAngle |= (int)(value[i] & 0xFF) << 8;
                    keys.add("bike_bdsangle");
                }
                if ((flag2 & 0x08) != 0 && value.length > i + 2) { // Accumulated energy
                    i++;
                    energy = (int)value[i] & 0xFF;
                    i++;
                    energy |= (int)(value[i] & 0xFF) << 8;
                    keys.add("bike_energy");
                }
            }
            // Only the first byte is stored; any further bytes are ignored.
            if (k.startsWith("00002a5d-0000-1000-8000-00805f9b34fb")
                    && value!=null && value.length >= 1) { // PSC Sensor Location
                sensorLocation = (byte)(value[0] & 0xFF);
                keys.add("bike_sloc");
            }
            if (k.startsWith("00002a65-0000-1000-8000-00805f9b34fb")
                    && value!=null && value.length >= 4) { // Feature flags
                // Four bytes little-endian into a 32-bit flag word; a set top bit makes feature
                // negative.
                feature = (int)(value[0] & 0xFF);
                feature |= (int)((value[1] & 0xFF)<<8);
                feature |= (int)((value[2] & 0xFF)<<16);
                feature |= (int)((value[3] & 0xFF)<<24);
                keys.add("bike_feature");
            }
        }
    }
    /**
     * Treats the low len bits of val as two's complement. When the top bit is set it returns minus
     * (mask minus the lower bits). For len 16, 0xFFFF gives -(0x8000 - 0x7FFF) = -1 and 0x8000
     * gives -32768; values with the top bit clear are returned unchanged.
     */
    public final int signExtend(int val, int len)
    {
        int ret;
        int mask = 1 << (len-1);
        if ((val & mask) != 0) {
            val = val & (mask - 1);
            ret = mask - val;
            return ret * -1;
        }
        return val;
    }

}
