/*
 * Fills its fields from the pages that the session's links deliver, one key kind per onDataChanged
 * call, and reports changes to listener by the meter's address. DeviceSession.connect sets address
 * and adds this handler to both links, and the session calls reset when the link drops.
 */
package app.device.calibration;

import app.motion.protocol.DataListener;
import app.motion.protocol.DataSource;

import java.util.Set;

/**
 * Keeps what a power meter reports on its two links (version, serial, ANT id, battery, model,
 * control point result) and tells the listener when it changes.
 */
public class DeviceInfoHandler implements DataListener {
    public DeviceSession device = null;
    public DeviceListener listener = null;

    public String address = null;
    public String serialInfo = "";
    public int serialCode = 0;
    /**
     * Stays 0xFF until a battery page arrives, and returns to 0xFF after reset.
     */
    public int batteryLevel = 0xFF;
    public String modelInfo = "";
    public String versionInfo = "";
    public String deviceType = "";
    public int bcpStatus = 0;
    public boolean zeroOffsetRequested = false;

    public void reset() {
        serialInfo = "";
        serialCode = 0;
        batteryLevel = 0xFF;
        modelInfo = "";
        versionInfo = "";
        deviceType = "";
        bcpStatus = 0;
    }

    @Override
    public void onDataChanged(DataSource data) {
        Set<String> keys = data.getKeys();
        // Keys are tested in this order and only the first match is handled.
        if (keys.contains("v422")) {
            versionInfo = data.getString("v422");
            deviceType = data.getString("sd422");
        } else if (keys.contains("s422")) {
            serialInfo = data.getString("s422");
            byte[] raw = data.getBytes("s422");
            if (raw != null && raw.length >= 2) {
                // Takes the first two bytes as little-endian: bytes 0x34, 0x12 give 0x1234.
                serialCode = (raw[0] & 0xff) | ((raw[1] & 0xff) << 8);
            }
        } else if (keys.contains("lvlbat")) {
            batteryLevel = data.getInt("lvlbat") & 0xff;
        } else if (keys.contains("moddinfo")) {
            modelInfo = new String(data.getBytes("moddinfo"));
        } else if (keys.contains("bcpstatus")) {
            bcpStatus = data.getInt("bcpstatus");
            // The flag is cleared on use, so only the first bcpstatus after a request calls
            // applyBcpFlag, with null ids. This branch never calls onDeviceStatus.
            if (zeroOffsetRequested) {
                zeroOffsetRequested = false;
                if (listener != null) {
                    listener.applyBcpFlag(null, null, address);
                }
            }
            return;
        } else if (keys.contains("rstatus") || keys.contains("wstatus")) {
            if (device != null) {
                device.onRecordStatus(data);
            }
            return;
        } else {
            return;
        }
        // Only the version, serial, battery and model branches reach this point; other keys return
        // without notice.
        if (listener != null && address != null) {
            listener.onDeviceStatus(address);
        }
    }
}
