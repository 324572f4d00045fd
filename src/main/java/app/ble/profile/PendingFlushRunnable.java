/*
 * Runnable that calls flushSelectedCodes on its DeviceSession2, which does nothing unless
 * flushPending is set.
 */
package app.ble.profile;

public class PendingFlushRunnable implements Runnable {
    public final DeviceSession2 target;
    public PendingFlushRunnable(DeviceSession2 target) {
        this.target = target;
    }
    @Override
    public void run() {
        target.flushSelectedCodes();
    }

}
