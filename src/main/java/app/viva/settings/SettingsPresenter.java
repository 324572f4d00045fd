/*
 * Actions the settings screen forwards from its buttons and rename dialog, plus RequestCallbacks,
 * which the fragment drives from its lifecycle.
 */
package app.viva.settings;

import app.permissions.RequestCallbacks;

public interface SettingsPresenter extends RequestCallbacks {
    void onNameChangeClicked();

    void onFirmwareUpdateClicked();

    void onPassthroughClicked();

    void onDeviceNameConfirmed(String name);

    void onActivityDownloadClicked();
}
