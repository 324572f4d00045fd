package app.device.sync;

import app.store.CallbackListener;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * transport is the channel through which outgoing packets are written.
 */
public abstract class DeviceSession extends BaseSession {

    public CallbackListener transport = null;
    public abstract void sendFile(final File file);
    public abstract void processBytes(final byte[] bytes);
    public abstract void sendAbort();
    public abstract void onRetry();
    public abstract void sendCancel();
    public abstract void onIdle();
    public abstract void onSuspend();
    public abstract void onResume();
    public abstract void onOpen();
    public abstract void onClose();
    public abstract void onReset();
    public abstract void onError();
    public abstract void onDataKey(final byte[] value, final String key);
    public abstract void sendTimeStatus(final int value, final long time);
    public abstract void receiveFile(final File file);
    public abstract void onFileSaved(final File file);
    public abstract void onComplete();

    // Seconds elapsed since 1989-12-31 00:00 UTC
    public long toDeviceSeconds(final long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Calendar months are zero-based, so 11 is December. Milliseconds are cleared, so the
        // epoch falls exactly on the second. Division truncates toward zero: epoch plus 90,500 ms
        // gives 90.
        cal.set(1989, 11, 31, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return (time - cal.getTimeInMillis()) / 1000;
    }
}
