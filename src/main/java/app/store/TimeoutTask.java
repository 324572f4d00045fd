package app.store;

import android.os.Handler;

import app.ble.gatt.bridge.FirmwareUpdatePresenter;
import app.vendor.sdk.UpdateListener;

/**
 * Timeout callback for the firmware transfer.
 * Cancels the pending timeout, reports a failed update and resets the
 * download state.
 */
public class TimeoutTask implements Runnable {

    public final FirmwareUpdater updater;

    public TimeoutTask(FirmwareUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        FirmwareUpdater updater = this.updater;
        Handler handler = updater.timeoutHandler;
        if (handler != null && updater.timeoutCallback != null) {
            handler.removeCallbacks(updater.timeoutCallback);
        }
        updater.timeoutHandler = null;
        updater.timeoutCallback = null;
        UpdateListener cb = updater.listener;
        if (cb != null) {
            ((FirmwareUpdatePresenter) cb).onFirmwareUpdateFailed();
        }
        updater.dlState = 0;
    }
}
