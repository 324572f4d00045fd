/*
 * Runnable that holds one byte array and passes it to the owner service's sendPacket when run, so
 * a write can be posted for later.
 */
package app.ble.profile;

public class DataWriteTask implements Runnable {

    public final BaseDirectoryTransfer.RetryListener task;
    public final byte[] data;

    public DataWriteTask(BaseDirectoryTransfer.RetryListener listener, byte[] payload) {
        this.task = listener;
        this.data = payload;
    }

    @Override
    public void run()
    {
        task.owner.sendPacket(data);
    }
}
