package app.store.memory;

/**
 * A reply whose data (from byte 3 on) is read by opcode: product id, cmac, activity file time,
 * device nonce, provisioning cmac and further 4-byte values.
 */
public class FullReply extends BasicReply {

    public long opcode1Value = 0;
    public byte[] opcode2Data = null;
    public long opcode5Value = 0;
    public long opcode33Value = 0;
    public long opcode34Value = 0;
    public long opcode35Value = 0;
    public long productId = 0;
    public long afStatus = 0;
    public byte[] cmac = null;
    public byte[] devNonce = null;
    public byte[] prvCmac = null;

    @Override
    public long getLong(String key) {
        if ("prodId".equals(key)) {
            return productId;
        }
        if ("afstatus".equals(key)) {
            return afStatus;
        }
        return super.getLong(key);
    }

    @Override
    public byte[] getBytes(String key) {
        if ("cmac".equals(key)) {
            return cmac;
        }
        if ("devnonce".equals(key)) {
            return devNonce;
        }
        if ("prvcmac".equals(key)) {
            return prvCmac;
        }
        return super.getBytes(key);
    }
}
