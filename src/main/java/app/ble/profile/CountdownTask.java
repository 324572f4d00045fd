/*
 * Repeating 100 ms tick for a DeviceSession scan; it sends the remaining time as a countdown event
 * and reposts itself until stop() clears the handler or the task.
 */
package app.ble.profile;

public class CountdownTask implements Runnable {

    public final DeviceSession owner;

    public CountdownTask(DeviceSession session) {
        this.owner = session;
    }

    @Override
    public void run()
    {
        long closestTime = System.currentTimeMillis();
        if (closestTime - owner.lastCountdownUpdate >= 100) {
            owner.countdownData.clear();
            // Remaining ms is the timeout (15000 when -1) minus the elapsed time; for example,
            // 4200 ms after the start with a timeout of -1 it sends 10800.
            owner.countdownData.put("countdown", (int) ((owner.timeout == -1 ? 15000l : owner.timeout) - (closestTime - owner.startTime)));
            owner.notifyListener(DeviceSession.STATE_COUNTDOWN, owner.countdownData);
            owner.lastCountdownUpdate = closestTime;
        }
        if (owner.handler != null && owner.countdownRunnable != null) {
            owner.handler.postDelayed(owner.countdownRunnable, 100);
        }
    }
}
