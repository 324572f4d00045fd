/*
 * Decodes device status pages for a directory-transfer profile and turns them into tagged values
 * for listeners. Each handleRequestN method switches on the unsigned page status byte and returns
 * whether it recognised the page. Short flags such as estatus or mstatus go out at once through
 * emitData, while measurement payloads go through storeAndNotify so the subclass's getResult sees
 * them. handleCommand defers to the parent handler first and tries its own codes only when that
 * returns false. The two transfer hooks send packets through sendPacket unless there is no client
 * or transferState is 2.
 */
package app.ble.profile;

import app.motion.codec.PacketCodec;
import app.motion.device.VariablePage;

public abstract class DeviceStatusProfile extends BaseDirectoryTransfer {


    public DeviceStatusProfile(MonitorClient client, String address) {
        super(client, address);
    }


    @Override
    public void onTransferReset() {
        if (gatt == null || transferState == 2) {
            return;
        }

        VariablePage tx_page = PacketCodec.buildPacket(3, 1, 12, 18, new byte[0]);
        // Listeners get estatus 0xFF before the packet is sent.
        emitData(new byte[]{(byte) 0xFF}, "estatus");

        sendPacket(PacketCodec.encode(tx_page));
    }

    @Override
    public void onTransferResult(int result) {
        if (gatt == null || transferState == 2) {
            return;
        }

        // The result goes out as two little-endian bytes: 0x1234 becomes {0x34, 0x12}, and bits
        // above the low 16 are dropped.
        byte[] payload = new byte[2];
        payload[0] = (byte) (result & 0xFF);
        payload[1] = (byte) ((result >> 8) & 0xFF);
        VariablePage tx_page = PacketCodec.buildPacket(3, 1, 11, 4, payload);

        sendPacket(PacketCodec.encode(tx_page));
    }


    @Override
    public boolean handleRequest12(VariablePage rx_page) {

        boolean result = true;

        // Masking makes the signed byte compare as 0 to 255, so cases such as 0x92 can match.
        switch (rx_page.status & 0xFF) {
            case 0x92:
                // Handled without a status update
                break;
            case 0x14:
                emitData(new byte[]{(byte) 0x01}, "estatus");
                break;
            default:
                // Any other status with bit 0x40 set reports estatus 0: 0xC0 does, while 0x80
                // returns false.
                if ((rx_page.status & 0x40) > 0) {
                    emitData(new byte[]{(byte) 0x00}, "estatus");
                } else {
                    result = false;
                }
                break;
        }

        return result;
    }

    @Override
    public boolean handleRequest18(VariablePage rx_page) {

        boolean result = false;

        // Only status 0x01 with a one-byte payload counts; unknown button codes still return true
        // without emitting anything.
        if ((rx_page.status & 0xFF) == 0x01 && rx_page.payload.length == 1) {
            switch (rx_page.payload[0] & 0xFF) {
                case 0x01:
                    emitData(new byte[]{(byte) 0x01}, "onebtnclk");
                    break;
                case 0x02:
                    emitData(new byte[]{(byte) 0x02}, "twobtnclk");
                    break;
                default:
                    break;
            }
            result = true;
        }

        return result;
    }

    @Override
    public boolean handleRequest6(VariablePage rx_page) {

        boolean result = true;

        switch (rx_page.status & 0xFF) {
            case 0x01:
                // Measurement data is stored in pendingData; the status-only replies below are
                // emitted without storing.
                storeAndNotify(rx_page.payload, "acdata");
                break;
            case 0x82:
                storeAndNotify(rx_page.payload, "odata");
                break;
            case 0xC3:
                emitData(new byte[]{(byte) 0x00}, "acstatus");
                break;
            case 0x83:
                emitData(new byte[]{(byte) 0x01}, "acstatus");
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public boolean handleRequest9(VariablePage rx_page) {

        boolean result = true;

        // payload is read without a null check, so pages reaching this switch must carry a
        // non-null array.
        switch (rx_page.status & 0xFF) {
            // Each code here has a partner 0x40 higher (0xD5, 0xD6, 0xE0, 0xE1) that stores an
            // empty array, as does a payload of the wrong length, so listeners see an empty value
            // for that tag instead of the previous one.
            case 0x95:
                if (rx_page.payload.length == 1) {
                    storeAndNotify(rx_page.payload, "xflash");
                } else {
                    storeAndNotify(new byte[0], "xflash");
                }
                break;
            case 0xD5:
                storeAndNotify(new byte[0], "xflash");
                break;
            case 0x96:
                if (rx_page.payload.length == 4) {
                    storeAndNotify(rx_page.payload, "temp");
                } else {
                    storeAndNotify(new byte[0], "temp");
                }
                break;
            case 0xD6:
                storeAndNotify(new byte[0], "temp");
                break;
            case 0xA0:
                storeAndNotify(rx_page.payload, "bistport");
                // Stored, but still reported as unhandled
                result = false;
                break;
            case 0xE0:
                storeAndNotify(new byte[0], "bistport");
                break;
            case 0xA1:
                storeAndNotify(rx_page.payload, "bistmodule");
                // Stored, but still reported as unhandled
                result = false;
                break;
            case 0xE1:
                storeAndNotify(new byte[0], "bistmodule");
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public boolean handleRequest16(VariablePage rx_page) {

        boolean result = true;

        switch (rx_page.status & 0xFF) {
            case 0x81:
                emitData(new byte[]{(byte) 0x01}, "mstatus");
                break;
            case 0xC1:
                emitData(new byte[]{(byte) 0x00}, "mstatus");
                break;
            case 0x82:
                // A null or empty payload still counts as handled but emits nothing.
                if (rx_page.payload != null && rx_page.payload.length >= 1) {
                    emitData(new byte[]{rx_page.payload[0]}, "mtype");
                }
                break;
            case 0xC2:
                emitData(new byte[]{(byte) 0xFF}, "mtype");
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public boolean handleRequest10(VariablePage rx_page) {

        boolean result = true;

        switch (rx_page.status & 0xFF) {
            case 0x09:
                // In all three cases a payload of any other length is dropped silently while the
                // page still counts as handled.
                if (rx_page.payload.length == 11) {
                    storeAndNotify(rx_page.payload, "actdata");
                }
                break;
            case 0x10:
                if (rx_page.payload.length == 13) {
                    storeAndNotify(rx_page.payload, "sleepdata");
                }
                break;
            case 0x11:
                if (rx_page.payload.length == 13) {
                    storeAndNotify(rx_page.payload, "sleeptx");
                }
                break;
            default:
                result = false;
                break;
        }


        return result;
    }

    @Override
    public boolean handleCommand(VariablePage rx_page) {
        // The parent's handling wins; these codes are checked only for pages it declined.
        boolean result = super.handleCommand(rx_page);

        if (result) {
            return true;
        }

        result = true;

        switch (rx_page.status & 0xFF) {

            case 0x05:
                emitData(new byte[]{0x01}, "rmstatus");
                break;
            case 0x45:
                emitData(new byte[]{0x00}, "rmstatus");
                break;
            case 0xC4:
                emitData(new byte[]{0x00}, "rmstatus");
                break;
            // 0x84 is accepted without emitting anything.
            case 0x84:
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

}
