/*
 * Runnable that sets the owner DeviceProvisioner's step to 23 and then calls advanceStep, so that
 * call sees step 23.
 */
package app.store;

public class ProvisionerStep23Task implements Runnable {
    public final DeviceProvisioner owner;

    public ProvisionerStep23Task(DeviceProvisioner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DeviceProvisioner provisioner = this.owner;
        provisioner.step = 23;
        provisioner.advanceStep();
    }
}
