package app.devices.update;

/**
 * Told when the firmware server offers a newer version for the device at the given address.
 */
public interface FirmwareUpdateListener {
    void onFirmwareUpdateAvailable(String device, String latestVersion, String releaseNotes, String firmwareFile, String details);
}
