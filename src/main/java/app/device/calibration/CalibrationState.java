package app.device.calibration;

/**
 * The pairing record read from a power meter: the partner's ANT id in the low 16 bits of
 * lastSeenTime, with the session's flag bit above them.
 */
public class CalibrationState {
    public long lastSeenTime = 0;

    public CalibrationState(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }
}
