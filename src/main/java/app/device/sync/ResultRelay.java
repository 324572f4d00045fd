/*
 * Forwards results to a FirmwareUploader's own resultListener, adjusting the uploader's state
 * first. Origin 0 with status 2 may notify the bootloader; any other result depends on the state.
 * Outside states 4 and 11 it clears the mode fields, notifies the listener and reports 0xFF under
 * wpercent. In state 4 or 11 a transport disconnect is scheduled, and state 4 moves to 11 without
 * notifying anyone.
 */
package app.device.sync;

import android.os.Handler;

import app.store.CallbackDispatcher;

public class ResultRelay implements ResultListener {

    public final FirmwareUploader device;

    public ResultRelay(final FirmwareUploader device) {
        this.device = device;
    }

    @Override
    public void onResult(final int origin, final int status) {
        ResultListener listener;
        if (origin == 0 && status == 2) {
            if (device.firmwareFile != null && device.state == 11) {
                device.notifyBootloader();
            }
            listener = device.resultListener;
        }
        else {
            int state = device.state;
            if (!(state == 11 || state == 4)) {
                device.modeActive = false;
                device.mode = null;
                device.keepChannel = false;
                listener = device.resultListener;
                if (listener != null) {
                    listener.onResult(origin, status);
                }
                final byte[] val = {-1};
                device.writeGetSummary(val, "wpercent");
                return;
            }
            // The disconnect runs 750 ms later on the calling thread's Looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((CallbackDispatcher)(device.transport)).disconnect();
                }
            }, 750);
            state = device.state;
            if (state == 4) {
                device.modeActive = true;
                device.state = 11;
                device.keepChannel = true;
                // delayMillis grows by 8 while it is below 80, so 72 becomes 80 and 76 becomes 84;
                // at 80 or more it is set to 80.
                state = device.delayMillis;
                if (state < 80) {
                    device.delayMillis = state + 8;
                    return;
                }
                device.delayMillis = 80;
                return;
            }
            listener = device.resultListener;
        }
        if (listener != null) {
            listener.onResult(origin, status);
        }
    }

}
