package app.motion.device;

/**
 * Settings part of a Snapshot: 24 bytes of fields around a 4-byte Sample, 28 on the wire. Every
 * field starts at zero.
 */
public class ConfigRecord
{
    public short sampleRate;
    public byte unitType;
    public byte range;
    public short zeroOffset;
    public short scale;
    public short limit;
    public Sample sample;
    public short alarmLow;
    public short alarmHigh;
    public short thresholdA;
    public short thresholdB;
    public short hysteresis;
    public short delay;
    public short window;

    public ConfigRecord()
    {
        sample = new Sample();
    }
};
