/*
 * Holds one settings entry as public fields, all zero by default; nothing here fixes their byte
 * layout.
 */
package app.motion.device;

public class SettingsPage
{
    public short flags;
    public byte type;
    public byte channel;
    public short interval;
    public byte mode;
    public byte level;

    public SettingsPage()
    {
        flags = 0x0000;
        type = 0x00;
        channel = 0x00;
        interval  = 0x0000;
        mode = 0x00;
        level = 0x00;
    }
};
