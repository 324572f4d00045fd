/*
 * Runnable that calls sendAbort on its transfer when run, so an abort can be posted for later.
 */
package app.ble.profile;

public class ServiceDiscoveryTask implements Runnable {

    public final BaseDirectoryTransfer owner;

    public ServiceDiscoveryTask(BaseDirectoryTransfer transfer) {
        this.owner = transfer;
    }

    @Override
    public void run()
    {
        owner.sendAbort();
    }
}
