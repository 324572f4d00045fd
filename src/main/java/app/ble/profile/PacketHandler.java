/*
 * Turns device response pages into keyed notifications: each handleRequestN override compares the
 * page's status byte and, for the statuses it recognises, passes either the page payload to
 * storeAndNotify or a small built reply to emitData under a fixed key; other statuses go to the
 * inherited handler or yield false. handleRequest9 asks the base class first, then checks its own
 * statuses, then tries the temperature, drift and gauge helpers in that order. onData, onFailure
 * and onError forward to listener3 as a CharacteristicBridge when it is set. applyInitPayload
 * starts a write by queuing the encoded buffer and sending a header, and getDefaultResult
 * re-parses pendingData into the shared deviceInfo.
 */
package app.ble.profile;

import app.ble.gatt.bridge.CharacteristicBridge;
import app.motion.device.ByteUtils;
import app.motion.device.VariablePage;
import app.motion.protocol.DataSource;
import app.motion.protocol.DeviceInfo;
import app.motion.codec.PacketCodec;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketHandler extends DeviceStatusProfile {
    /**
     * -1 means no id is known; handleRequest19 then reports 0 in its place and matches pcalstat
     * pages against the low byte 0xff.
     */
    public int deviceId = -1;
    public Boolean awakeState = false;
    public DeviceInfo deviceInfo;
    /**
     * When null, onData, onFailure and onError forward nothing; when set it must be a
     * CharacteristicBridge, since each of them casts it and any other type throws
     * ClassCastException.
     */
    public DataListener listener3 = null;

    public PacketHandler(MonitorClient client, String deviceAddr) {
        super(client, deviceAddr);
        deviceId = -1;
        awakeState = false;
        deviceInfo = new DeviceInfo();

        // The inherited errorListener, listener and sender fields all point at this instance, so
        // calls made through them reach this class's overrides.
        errorListener = this;
        listener = this;
        sender = this;
    }

    /**
     * ac-data
     */

    @Override
    public boolean handleRequest6(VariablePage page) {
        // Only the low eight bits of status are compared, so a status held as a signed byte still
        // matches; status 1 stores the payload as acdata, and any other status is left to the base
        // class, whose false result is passed on.
        if ((page.status & 0xff) == 1) {
            storeAndNotify(page.payload, "acdata");
        } else {
            if (!super.handleRequest6(page)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void setAwakeState(Boolean awake) {
        awakeState = awake;
    }

    /**
     * ES/DS 모드
     */

    @Override
    public boolean handleRequest7(VariablePage page) {
        // Statuses 0x82 and 0x83 send {1} to esmode and dsmode; 0xC2 and 0xC3, the same codes with
        // bit 0x40 set, send {0, first payload byte}, using 0 when the payload is empty.
        if ((page.status & 0xff) == 0x82) {
            emitData(new byte[] { 1 }, "esmode");
        } else if ((page.status & 0xff) == 0xC2) {
            emitData(new byte[] { 0, (page.payload.length >= 1) ? page.payload[0] : 0 }, "esmode");
        } else if ((page.status & 0xff) == 0x83) {
            emitData(new byte[] { 1 }, "dsmode");
        } else if ((page.status & 0xff) == 0xC3) {
            emitData(new byte[] { 0, (page.payload.length >= 1) ? page.payload[0] : 0 }, "dsmode");
        } else {
            return false;
        }

        return true;
    }

    /**
     * ADC 값
     */

    @Override
    public boolean handleRequest10(VariablePage page) {
        // Statuses 0x15, 0x17 and 0x18 store the raw payload under pxadc, rextra and pidac;
        // anything else is decided by the base class.
        if ((page.status & 0xff) == 0x15) {
            storeAndNotify(page.payload, "pxadc");
        } else if ((page.status & 0xff) == 0x17) {
            storeAndNotify(page.payload, "rextra");

        } else if ((page.status & 0xff) == 0x18) {
            storeAndNotify(page.payload, "pidac");
        } else {
            if (!super.handleRequest10(page)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 소자 캘리브레이션 데이터
     */

    @Override
    public boolean handleRequest19(VariablePage page) {
        // 0x81 and 0xC1 both send three bytes {flag, id, intensity}: flag 1 for 0x81 and 0 for
        // 0xC1; the id is cast to a byte, so only its low eight bits survive (300 becomes 44), and
        // it is 0 while no id is known; intensity is the first payload byte or 0.
        if ((page.status & 0xff) == 0x81) {
            byte intensity = (page.payload.length > 0) ? page.payload[0] : 0;
            emitData(new byte[] {
                        1,
                        (byte)((deviceId != -1) ? deviceId : 0),
                        intensity
                    },
                    "pcalrun");
        } else if ((page.status & 0xff) == 0xC1) {
            byte intensity = (page.payload.length > 0) ? page.payload[0] : 0;
            emitData(new byte[] {
                    0,
                    (byte)((deviceId != -1) ? deviceId : 0),
                    intensity
            },
            "pcalrun");
        } else if ((page.status & 0xff) == 0x02) {
            // A pcalstat payload is passed on only when it has at least 10 bytes and its first
            // byte equals the low byte of deviceId; the copy has bytes 0 and 1 swapped, so {5, 9,
            // ...} for device 5 is sent as {9, 5, ...}, and the page's own array is left
            // unchanged.
            if ((page.payload.length >= 10) &&
                (page.payload[0] == ((byte)(deviceId & 0xff)))) {
                byte[] payload = page.payload.clone();
                byte tmp = payload[1];

                payload[1] = payload[0];
                payload[0] = tmp;

                emitData(payload, "pcalstat");
            } else {
                // For any other page, a 10-byte reply is sent instead: 0, the received first byte
                // (0 when the payload is empty), then eight zero bytes.
                ByteBuffer buf = ByteBuffer.allocate(10);
                buf.order(ByteOrder.LITTLE_ENDIAN);
                buf.put((byte)0);
                buf.put((page.payload.length >= 1) ? page.payload[0] : (byte)0);
                // The two zero ints supply the remaining 8 bytes, so 1 + 1 + 4 + 4 fills the
                // 10-byte buffer exactly and buf.array() has no unused tail.
                buf.putInt(0);
                buf.putInt(0);

                emitData(buf.array(), "pcalstat");
            }
        } else if ((page.status & 0xff) == 0x42) {
            // 0x42 sends {0, first payload byte or 0} under the same pcalstat key.
            emitData(new byte[] { 0, (page.payload.length >= 1) ? page.payload[0] : 0 }, "pcalstat");
        } else {
            return false;
        }
        return true;
    }

    /**
     * 채널, 대기 상태, 온도/드리프트/게이지 캘리브레이션
     */

    @Override
    public boolean handleRequest9(VariablePage page) {

        // The base class gets first refusal; only statuses it rejects are tried here, so a status
        // it also handles never reaches the branches below.
        if (super.handleRequest9(page)) {
            return true;
        } else if ((page.status & 0xff) == 0x97) {
            // A channel payload is stored only when it is exactly 5 bytes long; any other length,
            // like status 0xd7, stores an empty array instead.
            if (page.payload.length == 5) {
                storeAndNotify(page.payload, "channel");
            } else {
                storeAndNotify(new byte[0], "channel");
            }

        } else if ((page.status & 0xff) == 0xd7) {
            storeAndNotify(new byte[0], "channel");

        } else if ((page.status & 0xff) == 0x99) {
            emitData(new byte[] { (byte)1 }, "awakestat");

        } else if ((page.status & 0xff) == 0xd9) {
            emitData(new byte[] { (byte)0 }, "awakestat");


        } else if (handleTemperatureCalibrationRequest(page)) {
            // 성공하면 그냥 통과
        } else if (handleDriftCalibrationRequest(page)) {
            // 성공하면 그냥 통과
        } else if (handleGaugeCalibrationRequest(page)) {
            // 성공하면 그냥 통과
        } else {
            // Reached only when the base class, the channel and awake statuses and all three
            // calibration helpers have declined the page.
            return false;
        }

        return true;
    }

    /**
     * Gauge
     */

    private boolean handleGaugeCalibrationRequest(VariablePage page) {
        // 0xb7 and 0xf7 send {1} and {0} to scgauge, and 0x38 stores the payload as datgauge; for
        // rcgauge, 0xb8 sends {1} while both 0x78 and 0xf8 send {0}.
        if ((page.status & 0xff) == 0xb7) {
            emitData(new byte[] { (byte)1 }, "scgauge");

        } else if ((page.status & 0xff) == 0xf7) {
            emitData(new byte[] { (byte)0 }, "scgauge");

        } else if ((page.status & 0xff) == 0x38) {
            storeAndNotify(page.payload, "datgauge");

        } else if ((page.status & 0xff) == 0x78) {
            emitData(new byte[] { (byte)0 }, "rcgauge");

        } else if ((page.status & 0xff) == 0xb8) {
            emitData(new byte[] { (byte)1 }, "rcgauge");

        } else if ((page.status & 0xff) == 0xf8) {
            emitData(new byte[] { (byte)0 }, "rcgauge");

        } else {
            return false;
        }

        return true;
    }

    /**
     * Drift
     */

    private boolean handleDriftCalibrationRequest(VariablePage page) {
        // 0xa3 and 0xe3 send {1} and {0} to scdrift, and 0xa4 stores the payload as datdrift.
        if ((page.status & 0xff) == 0xa3) {
            emitData(new byte[] { (byte)1 }, "scdrift");

        } else if ((page.status & 0xff) == 0xe3) {
            emitData(new byte[] { (byte)0 }, "scdrift");

        } else if ((page.status & 0xff) == 0xa4) {
            storeAndNotify(page.payload, "datdrift");

        } else if ((page.status & 0xff) == 0xe4) {
            // 0xe4 stores a datdrift copy with its first two bytes set to 0xff, so {1, 2, 3}
            // becomes {0xff, 0xff, 3}; a payload shorter than 2 bytes is replaced by {0xff, 0xff}.
            // The clone keeps the page's own array unchanged.
            byte[] payload = page.payload.clone();
            if ((payload != null) && (payload.length >= 2)) {
                payload[1] = payload[0] = (byte)0xff;
            } else {
                payload = new byte[] { (byte)0xff, (byte)0xff };
            }
            storeAndNotify(payload, "datdrift");

        } else if ((page.status & 0xff) == 0xa5) {
            // pgdrift carries the first payload byte, or 2 when the payload is empty; status 0xe5
            // always sends 2.
            byte[] payload = (page.payload.length >= 1) ? new byte[] { page.payload[0] }
                                                        : new byte[] { 2 };
            emitData(payload, "pgdrift");

        } else if ((page.status & 0xff) == 0xe5) {
            emitData(new byte[] { (byte)2 }, "pgdrift");

        } else {
            return false;
        }

        return true;
    }

    /**
     * 온도 : Temperature
     */

    private boolean handleTemperatureCalibrationRequest(VariablePage page) {
        boolean ret = true;
        // Every page that reaches this helper is passed to ByteUtils.dump first, including pages
        // that the drift or gauge helpers handle later.
        ByteUtils.dump(page.toBytes());

        if ((page.status & 0xff) == 0xa6) {
            emitData(new byte[] { (byte)1 }, "sctemp");

        } else if ((page.status & 0xff) == 0xe6) {
            emitData(new byte[] { (byte)0 }, "sctemp");

        } else if ((page.status & 0xff) == 0xa7) {
            // A codetemp payload is forwarded only when it is exactly one byte long, and then as
            // the page's own array rather than a copy; any other length, like status 0xe7, sends
            // {0xff}.
            byte[] payload = (page.payload.length == 1) ? page.payload : new byte[] { (byte)0xff };
            emitData(payload, "codetemp");

        } else if ((page.status & 0xff) == 0xe7) {
            emitData(new byte[] { (byte)0xff }, "codetemp");

        } else if ((page.status & 0xff) == 0xa8) {
            // pgtemp is stored only when there are at least 6 payload bytes; a shorter payload,
            // like status 0xe8, sends {5} under the separate key cpgtemp instead.
            if (page.payload.length >= 6) {
                storeAndNotify(page.payload, "pgtemp");

            } else {
                emitData(new byte[] { (byte)0x05 }, "cpgtemp");
            }

        } else if ((page.status & 0xff) == 0xe8) {
            emitData(new byte[] { (byte)0x05 }, "cpgtemp");

        } else if ((page.status & 0xff) == 0xa9) {
            // 0xa9 and 0xb0 store the payload as dattemp and datidac, while 0xe9 and 0xf0 send {0}
            // under sdattemp and sdatidac.
            storeAndNotify(page.payload, "dattemp");

        } else if ((page.status & 0xff) == 0xe9) {
            emitData(new byte[] { (byte)0 }, "sdattemp");

        } else if ((page.status & 0xff) == 0xb0) {
            storeAndNotify(page.payload, "datidac");

        } else if ((page.status & 0xff) == 0xf0) {
            emitData(new byte[] { (byte)0 }, "sdatidac");

        } else {
            ret = false;
        }

        return ret;
    }

    @Override
    public void onFailure(String key, int status) {
        // The base class handles the failure first; listener3, when set, then receives the same
        // key and status through sendIntValue.
        super.onFailure(key, status);
        secondaryKey.equals(key);
        if (listener3 != null) {
            ((CharacteristicBridge)listener3).sendIntValue(key, status);
        }
    }

    @Override
    public void onError(String key, int status) {
        // Unlike onFailure, no base-class call is made here; the key and status go only to
        // listener3 through sendIntToSession and are dropped when it is null.
        if (listener3 != null) {
            ((CharacteristicBridge) listener3).sendIntToSession(key, status);
        }
    }

    /**
     * 초기설정 값 전송 준비 후 헤더 전송
     * @param buf
     */
    public void applyInitPayload(byte[] buf) {
        if (buf == null) {
            return;
        }

        // Nothing happens while gatt is null or writeState is not 0; after a start, writeState
        // stays 1, so later calls return here until something else sets it back to 0.
        if ((gatt == null) || (writeState != 0)) {
            return;
        }

        // unusedFlag selects the readValue overload that takes an extra true argument; both are
        // given buf and 1, and either result replaces writeQueue.
        if (unusedFlag) {
            writeQueue = PacketCodec.readValue(buf, 1, true);
        } else {
            writeQueue = PacketCodec.readValue(buf, 1);
        }

        writeState = 1;

        // targetId and the header are both given 61446, so the two values must be changed
        // together.
        targetId = 61446;

        // The header is built only from the byte length of buf and the id; it is the one packet
        // sent here, after writeQueue and writeState are already set.
        byte[] header = PacketCodec.buildHeader(buf.length, 61446);
        sendPacket(header);
    }

    @Override
    public void onData(byte[] data, String key) {
        // The base class sees the data first; listener3, when set, then receives the same key and
        // bytes through sendBytes.
        super.onData(data, key);
        if (listener3 != null) {
            ((CharacteristicBridge)listener3).sendBytes(key, data);
        }
    }

    /**
     * 초기 설정값 새로고침
     * @return
     */

    @Override
    public DataSource getDefaultResult() {
        // Returns null until pendingData is set; otherwise it re-parses pendingData into the one
        // deviceInfo created in the constructor, so every call returns that same object.
        if (pendingData == null) {
            return null;
        }

        deviceInfo.parseCharacteristics(pendingData);
        return deviceInfo;
    }

    /**
     * The idle flag is accepted and discarded; unlike setAwakeState, no field changes.
     */
    @Override
    public void setIdle(Boolean idleState) {
    }
}
