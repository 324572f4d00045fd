package app.vendor.sdk;

/**
 * Receives a firmware download's outcome; the updater hands it to FirmwareUpdatePresenter, the
 * one listener there is.
 */
public interface UpdateListener {
}
