/*
 * Holds a count and an elapsed value as signed shorts, both zero initially.
 */
package app.motion.device;

public class Counters {
    public short count;
    public short elapsed;

    public Counters() {
        count = 0;
        elapsed = 0;
    }
}
