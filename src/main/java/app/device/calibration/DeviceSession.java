package app.device.calibration;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageInfo;

import app.ble.gatt.bridge.CharacteristicBridge;
import app.ble.profile.CyclingPowerService;
import app.ble.profile.DataListener;
import app.ble.profile.MonitorClient;
import app.ble.profile.PacketHandler;
import app.ble.profile.ResultListener;
import app.motion.codec.PacketCodec;
import app.motion.protocol.DataSource;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A power meter's session: the paged-protocol link (bleConnection) for version, serial and the
 * pairing record, and the Cycling Power link (secondaryConnection) for power data and zero offset.
 * deviceInfo keeps what both report.
 */
public class DeviceSession {
    /**
     * Id of the settings record on the meter; PacketHandler.applyInitPayload writes the same id.
     */
    public static final int RECORD_ID = 61446;
    /**
     * The flag bit of the pairing record, above the partner's 16-bit ANT id.
     */
    public static final long FLAG_BIT = 0x80000000L;

    public boolean connected = false;
    public boolean firmwareRequested = false;

    public DeviceInfoHandler deviceInfo = null;
    public DeviceListener calibrationListener = null;
    public PackageInfo packageInfo = null;

    public PacketHandler bleConnection = null;
    public CyclingPowerService secondaryConnection = null;

    public ResultListener stateCallback = null;
    public DataListener statusListener = null;
    public StatusCallback callback = null;

    public void connect(MonitorClient client, String mac) {
        connected = false;
        firmwareRequested = false;
        deviceInfo.address = mac;

        if (bleConnection == null) {
            bleConnection = new PacketHandler(client, mac);
            bleConnection.addListener(deviceInfo);
        }
        bleConnection.setBusy(true, bleConnection.priority);

        if (secondaryConnection == null) {
            secondaryConnection = new CyclingPowerService(client, mac, null);
            secondaryConnection.addListener(deviceInfo);
        }

        stateCallback = new ResultListener() {
            @Override
            public void onValues(int status, int newState) {
                if ((status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) ||
                        (status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) ||
                        status == 133) {
                    connected = false;
                    firmwareRequested = false;
                    deviceInfo.reset();
                    if (status != BluetoothGatt.GATT_SUCCESS)
                        bleConnection.disconnect();
                    if (calibrationListener != null)
                        calibrationListener.onDeviceStatus(mac);
                }

                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    // The Cycling Power link is registered once the paged-protocol link is up.
                    if (!connected) {
                        connected = true;
                        secondaryConnection.register(stateCallback);
                        if (calibrationListener != null)
                            calibrationListener.onDeviceStatus(mac);
                    }
                    if (!firmwareRequested) {
                        firmwareRequested = true;
                        bleConnection.sendPacket(PacketCodec.commandRequest(4));
                        bleConnection.sendPacket(PacketCodec.commandRequest(6));
                        bleConnection.gatt.readCharacteristic(bleConnection, "0000180a-0000-1000-8000-00805f9b34fb", "00002a24-0000-1000-8000-00805f9b34fb");
                        bleConnection.enableBattery();
                    }
                }

                if (statusListener != null)
                    ((CharacteristicBridge) statusListener).forwardIntPair(status, newState);
            }
        };

        bleConnection.register(stateCallback);
    }

    public void release() {
        if (bleConnection != null) {
            bleConnection.removeListener(deviceInfo);
            bleConnection.disconnect();
            bleConnection = null;
        }
        if (secondaryConnection != null) {
            secondaryConnection.removeListener(deviceInfo);
            secondaryConnection.disconnect();
            secondaryConnection = null;
        }
        connected = false;
        firmwareRequested = false;
        deviceInfo.reset();
    }

    public boolean hasSerialNumber() {
        return deviceInfo != null && deviceInfo.serialInfo != null && !"".equals(deviceInfo.serialInfo);
    }

    /**
     * Reads the pairing record; the result comes to theCallback.onReadStatus.
     */
    public void startCalibration(StatusCallback theCallback) {
        callback = theCallback;
        if (bleConnection != null) {
            bleConnection.beginTransfer(RECORD_ID);
        }
    }

    /**
     * The record last read by startCalibration, or null when none was read.
     */
    public CalibrationState loadCalibrationRecord() {
        byte[] data = bleConnection == null ? null : bleConnection.pendingData2;
        if (data == null || data.length < 4) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return new CalibrationState(buffer.getInt() & 0xFFFFFFFFL);
    }

    public boolean hasFlagBit(long value) {
        return (value & FLAG_BIT) != 0;
    }

    public long applyFlagBit(boolean set, long value) {
        return set ? (value | FLAG_BIT) : (value & ~FLAG_BIT);
    }

    /**
     * Writes the pairing record; the result comes to theCallback.onWriteStatus.
     */
    public void setDualPairing2(long value, StatusCallback theCallback) {
        callback = theCallback;
        writeRecord(value);
    }

    public void sendFactoryFlags(long value) {
        writeRecord(value);
    }

    public void writeRecord(long value) {
        if (bleConnection == null) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt((int) value);
        bleConnection.applyInitPayload(buffer.array());
    }

    /**
     * rstatus carries no byte: the read succeeded when the link kept the record. wstatus carries
     * the result in its first byte.
     */
    public void onRecordStatus(DataSource data) {
        if (callback == null) {
            return;
        }
        if (data.getKeys().contains("rstatus")) {
            callback.onReadStatus(bleConnection != null && bleConnection.pendingData2 != null ? 1 : 0, 0, deviceInfo.address);
        } else {
            byte[] result = data.getBytes("wstatus");
            int status = (result != null && result.length > 0) ? result[0] : 0;
            callback.onWriteStatus(status, 0, deviceInfo.address);
        }
    }

    /**
     * Gets the meter's diagnostic pages (acdata, temp) while a diagnostic runs.
     */
    public app.motion.protocol.DataListener diagnosticListener = null;

    /**
     * Writes the gauge factor as the meter's gauge calibration: group 9 command 0x37 with the
     * factor in thousandths, 16 bits little-endian. The meter answers scgauge.
     */
    public void setGaugeFactor(float gauge) {
        if (bleConnection == null) {
            return;
        }
        int value = Math.round(gauge * 1000);
        bleConnection.sendPacket(PacketCodec.encode(PacketCodec.buildPacket(3, 1, 9, 0x37, new byte[] {(byte) value, (byte) (value >> 8)})));
    }

    /**
     * Hands the paged link's results to diagnosticListener, starts the accelerometer pages (group 6
     * command 3, answered acstatus, then acdata) and reads the temperature (group 9 command 0x16,
     * answered temp).
     */
    public void startDiagnostic() {
        if (bleConnection == null) {
            return;
        }
        bleConnection.addListener(diagnosticListener);
        bleConnection.sendPacket(PacketCodec.encode(PacketCodec.buildPacket(3, 1, 6, 3, new byte[] {1})));
        bleConnection.sendPacket(PacketCodec.encode(PacketCodec.buildPacket(3, 1, 9, 0x16, new byte[0])));
    }

    /**
     * Stops the accelerometer pages and detaches diagnosticListener.
     */
    public void stopDiagnostic() {
        if (bleConnection == null) {
            return;
        }
        bleConnection.sendPacket(PacketCodec.encode(PacketCodec.buildPacket(3, 1, 6, 3, new byte[] {0})));
        bleConnection.removeListener(diagnosticListener);
    }
}
