package app.device.calibration;

/**
 * Completion of a session's record read (startCalibration) and write (setDualPairing2). msgId is
 * the session's device address.
 */
public interface StatusCallback {
    void onReadStatus(int status, int error, String msgId);

    void onWriteStatus(int status, int error, String msgId);
}
