/*
 * Holds a minimum, maximum and average as signed shorts, all zero initially.
 */
package app.motion.device;

public class Timing {
    public short minimum;
    public short maximum;
    public short average;

    public Timing() {
        minimum = 0;
        maximum = 0;
        average = 0;
    }
}
