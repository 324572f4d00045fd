package app.vendor.sdk;

/**
 * Told when a feature check cannot start because the provisioner is still busy with another.
 */
public interface FeatureListener {
    void onBusy();
}
