/*
 * Holds what PageCodec.parsePage reads: an 8-byte serial, a revision byte and a duration short.
 */
package app.motion.device;

public class SerialPage
{
    public byte[] serial;
    public byte revision;
    public short duration;

    public SerialPage()
    {
        serial = new byte[8];
        revision = 0;
        duration = 0;
    }
};
