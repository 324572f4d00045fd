/*
 * Timeout runnable posted by DeviceSession.startScan; it ends the session through stop(true),
 * which sends the stopped event.
 */
package app.ble.profile;

public class StopTask implements Runnable {

    public final DeviceSession owner;

    public StopTask(DeviceSession session) {
        this.owner = session;
    }

    @Override
    public void run()
    {
        owner.stop(true);
    }
}
