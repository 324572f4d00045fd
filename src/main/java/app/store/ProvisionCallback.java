package app.store;

/**
 * Told each step of a feature provisioning run (DeviceProvisioner): 1 the feature list is to be
 * requested, 6 the run timed out.
 */
public interface ProvisionCallback {
    void onStepChanged(int action);
}
