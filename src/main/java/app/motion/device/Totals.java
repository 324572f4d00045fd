/*
 * Holds running totals as signed shorts plus a flags byte and a reserved byte; every field is zero
 * after construction.
 */
package app.motion.device;

public class Totals {
    public short speed;
    public short distance;
    public short cadence;
    public short time;
    public byte flags;
    public byte reserved;
    public short power;

    public Totals() {
        speed = 0;
        distance = 0;
        cadence = 0;
        time = 0;
        flags = 0;
        reserved = 0;
        power = 0;
    }
}
