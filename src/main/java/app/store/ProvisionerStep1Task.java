/*
 * Runnable that sets the owner DeviceProvisioner's step to 1 and then calls advanceStep, so that
 * call sees step 1.
 */
package app.store;

public class ProvisionerStep1Task implements Runnable {
    public final DeviceProvisioner owner;

    public ProvisionerStep1Task(DeviceProvisioner owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        DeviceProvisioner provisioner = this.owner;
        provisioner.step = 1;
        provisioner.advanceStep();
    }
}
