package app.power.settings.ui;

import app.permissions.RequestCallbacks;

/**
 * This interface is the connection between views and the presenter that will be called upon certain user actions in
 * the view.
 */

public interface PowerSettingsListener extends RequestCallbacks
{
    /**
     * Several click listeners pass deviceId without a null check, so it can be null before the
     * device info is set.
     */
    void onReset(String deviceId);

    void onCalibrate(String deviceId);

    void onUnpair(String deviceId);

    void onConnect(String deviceId);

    void onClose();

    /**
     * Receives the typed text as entered, not a device id.
     */
    void onRenameConfirmed(String name);

    void onNameChange(String deviceId);

    void onFirmwareUpdate(String deviceId);

    void onRetry(String deviceId);

    void onSettings(String deviceId);

    void onFeatureUpdate(String deviceId);

    /**
     * The Features button: the store for the meter's features.
     */
    void onViewFeatures(String deviceId);

    /**
     * gauge always arrives clamped to 0.50–1.50.
     */
    void onGaugeChanged(float gauge, String deviceId);

    void onDialogCancelled();

    void onDiagnosticStart(String deviceId);

    void onDiagnosticDone();

    void onEmailDiagnostic();
}
