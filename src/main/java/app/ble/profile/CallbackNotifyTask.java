/*
 * Runnable that, when run, tells the owner service's sender that the profile is ready and passes
 * that service along.
 */
package app.ble.profile;

public class CallbackNotifyTask implements Runnable {

    public final BaseDirectoryTransfer.RetryListener task;

    public CallbackNotifyTask(BaseDirectoryTransfer.RetryListener listener) {
        this.task = listener;
    }

    @Override
    public void run()
    {
        BleService connection = task.owner;
        connection.sender.onProfileReady(connection);
    }
}
