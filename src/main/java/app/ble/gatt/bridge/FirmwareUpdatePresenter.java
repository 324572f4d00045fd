/*
 * Routes progress, error and result callbacks from two device flows to their on-screen presenters:
 * feature provisioning, which reports to the power-settings presenter, and firmware download and
 * transfer, which reports to the wheel-settings handler and its flight-settings view. The
 * constructor chosen decides which flow an instance serves, because it fills either the feature
 * fields or the firmware fields and leaves the others null. In the feature flow, startUpdate
 * launches provisioning, onStepChanged and handleErrorCode relay its steps, and setFeatures
 * followed by repeated advanceFeatureCheck calls walk the feature list one entry at a time before
 * publishing the results. In the firmware flow, prepareDownloader must run before requestFirmware
 * or startDownload, which otherwise return without doing anything. release drops the screen
 * references and detaches the listeners reachable through the current update session.
 */
package app.ble.gatt.bridge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;

import androidx.fragment.app.FragmentActivity;

import app.ble.profile.BleService;
import app.ble.profile.MultiServiceDevice;
import app.ble.profile.PacketHandler;
import app.ble.profile.MonitorClient;
import app.device.calibration.DeviceSession;
import app.trainer.ble.TrainerConnector;
import app.devices.DeviceManager;
import app.devices.TimedDispatcher;
import app.power.settings.ui.PowerSettingsFragment;
import app.power.settings.ui.PowerSettingsPresenter;
import app.power.settings.ui.PowerSettingsView;
import app.power.settings.ui.PowerSettingsViewImpl;
import app.find.ui.FindDevicePresenter;
import app.flight.settings.FlightSettingsView;
import app.flight.settings.WheelSettingsHandler;
import app.flight.settings.WheelSettingsPresenter;
import app.scan.IdleTimer;
import app.store.CallbackDispatcher;
import app.store.DeviceProvisioner;
import app.store.EntryTypes;
import app.vendor.sdk.FeatureListener;
import app.store.ProvisionerStep1Task;
import app.store.FirmwareUpdater;
import app.store.ProvisionCallback;
import app.store.StartUpdateTask;
import app.store.TimeoutTask;
import app.vendor.sdk.UpdateListener;
import app.store.UpdaterState2Task;
import app.store.api.ApiRequest;
import com.google.android.material.internal.ThemeEnforcement;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the callback target for both the provisioner and the firmware updater, so every callback
 * first checks that the view field for its flow is set and returns quietly when it is not.
 */
public class FirmwareUpdatePresenter implements ProvisionCallback, UpdateListener, EntryTypes {
    /**
     * Copied from the feature checker's product key when step action 1 arrives, together with
     * productValue, which is taken from the update session's version.
     */
    public String productKey;
    public String productValue;
    /**
     * Only used by prepareDownloader to find the app cache directory; release sets it to null.
     */
    public Activity activity = null;
    /**
     * Set only by the feature constructor and cast to PowerSettingsPresenter wherever it is used.
     */
    public BleStateListener featureView = null;
    /**
     * Set only by the firmware constructor and cast to WheelSettingsHandler wherever it is used.
     */
    public BleEventListener firmwareView = null;
    /**
     * Its BLE connection address is the device id that onStepChanged and handleErrorCode need;
     * without it, both methods return before acting.
     */
    public DeviceSession deviceHost = null;
    public TrainerConnector firmwareSource = null;
    /**
     * Created only by the feature constructor, so in the firmware flow startUpdate returns at its
     * first check.
     */
    public DeviceProvisioner featureChecker = null;
    /**
     * Stays null until prepareDownloader runs.
     */
    public FirmwareUpdater firmwareDownloader = null;
    /**
     * Replaced by each successful requestFirmware, startDownload or startUpdate call; release
     * detaches listeners through the bridge it holds at that time.
     */
    public CharacteristicBridge updateSession = null;
    /**
     * Built by setFeatures. Each entry holds feature_name, feature_id and feature_status, and
     * advanceFeatureCheck walks the entries in list order.
     */
    public List<HashMap<String, Object>> features = new ArrayList<>();
    /**
     * Cursor into features for advanceFeatureCheck. It is reset to 0 only at step action 1, not by
     * setFeatures.
     */
    public int featureIndex = 0;
    /**
     * Static and shared by every instance. setFeatures drops any feature whose name is in this
     * list.
     */
    public static List<String> ignoredFeatures;

    static {
        ignoredFeatures = new ArrayList<>();
        ignoredFeatures.add("ACTIVITY_SAVE");
        ignoredFeatures.add("ANT_BPWR");
        ignoredFeatures.add("CADENCE_OUTPUT");
        ignoredFeatures.add("BLE_CPS");
        ignoredFeatures.add("ANT_BPWR_TEPS");
        ignoredFeatures.add("FEATURE_CHIPOLO");
        ignoredFeatures.add("POWER_OUTPUT");
        ignoredFeatures.add("BLE_BPWR");
    }

    @Override
    public void onStepChanged(int action) {
        // Every branch below needs the device id, so a missing session, connection or address ends
        // the callback with no UI change.
        BleService service = this.deviceHost == null ? null : this.deviceHost.bleConnection;
        if (service == null) return;
        String deviceId = service.address;
        if (deviceId == null) return;
        switch (action) {
            case 1: {
                // Action 1 records the product data, shows the checking message, and then asks the
                // portal for the feature list.
                this.productKey = this.featureChecker.productKey;
                this.productValue = this.updateSession.version;
                if (this.featureView != null) {
                    PowerSettingsPresenter presenter = (PowerSettingsPresenter) this.featureView;
                    presenter.featureUpdatePending = false;
                    if (presenter.view != null) {
                        Fragment fragment = presenter.fragment;
                        if (fragment != null && fragment.getActivity() != null) {
                            PowerSettingsView view = presenter.view;
                            String message = presenter.fragment.getActivity().getString(R.string.feature_update_checking);
                            ((PowerSettingsViewImpl) view).showUpdatingFeatures(message);
                        }
                    }
                }
                if (this.featureChecker != null) {
                    // Resetting here makes the feature walk that follows the list response start
                    // at the first entry.
                    this.featureIndex = 0;
                    Context context = this.featureChecker.context;
                    // When a context is present and isAppCompatTheme returns false for it, no request is sent
                    // and the view keeps showing the checking message.
                    if (context != null && !ThemeEnforcement.isAppCompatTheme(context)) break;
                    if (this.featureChecker.portal != null) {
                        // The checker's step is set to 9 before the request goes out.
                        this.featureChecker.currentStep = 9;
                        HashMap<String, String> hashMap = new HashMap<>();
                        int productId = this.featureChecker.productId;
                        // A product id of -1 is treated as absent. The id string from the GATT
                        // dispatcher is sent as prodid instead.
                        if (productId != -1) {
                            hashMap.put("prodid", String.valueOf(productId));
                        } else {
                            hashMap.put("prodid", this.featureChecker.gatt.getSessionId());
                        }
                        ApiRequest portal = this.featureChecker.portal;
                        // The checker's token is set as the request key immediately before each
                        // send.
                        portal.apiKey = this.featureChecker.token;
                        portal.send("GET", portal.url, hashMap, null);
                    } else {
                        // Without a portal, the checker's response handler gets a status text
                        // directly, so the failure path runs without any network call.
                        this.featureChecker.handleResponse("{'status: 'Unable to retrieve feature list'}");
                    }
                }
                break;
            }
            // Unlike actions 1 and 6, this branch leaves featureUpdatePending unchanged and only
            // swaps the status message.
            case 2: {
                if (this.featureView != null) {
                    PowerSettingsPresenter presenter = (PowerSettingsPresenter) this.featureView;
                    if (presenter.view != null) {
                        Fragment fragment = presenter.fragment;
                        if (fragment != null && fragment.getActivity() != null) {
                            PowerSettingsView view = presenter.view;
                            String message = presenter.fragment.getActivity().getString(R.string.feature_update_provisioning);
                            ((PowerSettingsViewImpl) view).showUpdatingFeatures(message);
                        }
                    }
                }
                break;
            }
            // This branch clears the pending flag, hides the progress, shows the timeout toast and
            // empties the feature adapter, so no stale feature rows remain on screen.
            case 6: {
                if (this.featureView != null) {
                    PowerSettingsPresenter presenter = (PowerSettingsPresenter) this.featureView;
                    presenter.featureUpdatePending = false;
                    if (presenter.view != null) {
                        Fragment fragment = presenter.fragment;
                        if (fragment != null && fragment.getActivity() != null) {
                            ((PowerSettingsViewImpl) presenter.view).hideUpdatingFeatures();
                            PowerSettingsView view = presenter.view;
                            String message = presenter.fragment.getActivity().getString(R.string.feature_update_timeout);
                            FragmentActivity host = presenter.fragment.getActivity();
                            ((PowerSettingsViewImpl) view).showToast(message, host);
                            presenter.featureAdapter.clear();
                            presenter.featureAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // This branch shows the resetting message only. It changes no state.
            case 7: {
                if (this.featureView != null) {
                    PowerSettingsPresenter presenter = (PowerSettingsPresenter) this.featureView;
                    if (presenter.view != null) {
                        Fragment fragment = presenter.fragment;
                        if (fragment != null && fragment.getActivity() != null) {
                            PowerSettingsView view = presenter.view;
                            String message = presenter.fragment.getActivity().getString(R.string.feature_update_resetting);
                            ((PowerSettingsViewImpl) view).showUpdatingFeatures(message);
                        }
                    }
                }
                break;
            }
            // Schedules work for whichever stored power device matches this address, with the
            // primary device checked first. If neither stored address matches, nothing is
            // scheduled or shown.
            case 8: {
                if (this.featureView != null) {
                    PowerSettingsPresenter presenter = (PowerSettingsPresenter) this.featureView;
                    if (deviceId.equals(DeviceManager.PowerDeviceInfo.deviceMac)) {
                        TimedDispatcher.scheduleSecondary(DeviceManager.getInstance().getBluetoothManager(), DeviceManager.PowerDeviceInfo.deviceMac);
                        if (presenter.view != null) {
                            Fragment fragment = presenter.fragment;
                            if (fragment != null && fragment.getActivity() != null) {
                                PowerSettingsView view = presenter.view;
                                String message = presenter.fragment.getActivity().getString(R.string.feature_update_connecting);
                                ((PowerSettingsViewImpl) view).showUpdatingFeatures(message);
                            }
                        }
                    } else if (deviceId.equals(DeviceManager.OtherPowerDeviceInfo.deviceMac)) {
                        TimedDispatcher.scheduleTertiary(DeviceManager.getInstance().getBluetoothManager(), DeviceManager.OtherPowerDeviceInfo.deviceMac);
                        if (presenter.view != null) {
                            Fragment fragment = presenter.fragment;
                            if (fragment != null && fragment.getActivity() != null) {
                                PowerSettingsView view = presenter.view;
                                String message = presenter.fragment.getActivity().getString(R.string.feature_update_connecting);
                                ((PowerSettingsViewImpl) view).showUpdatingFeatures(message);
                            }
                        }
                    }
                }
                break;
            }
            // Any action without its own case, including 3, 4 and 5, is reported to the presenter
            // as a failed update for this device.
            default: {
                if (this.featureView != null) {
                    ((PowerSettingsPresenter) this.featureView).onUpdateFailed(deviceId);
                }
                break;
            }
        }
    }

    /**
     * Codes 12, 98 and 13 each report a provisioning failure for the current device. Any other
     * code is ignored, as is every code when no device id is available.
     */
    public void handleErrorCode(int errorCode) {
        BleService service = this.deviceHost == null ? null : this.deviceHost.bleConnection;
        if (service == null) return;
        String deviceId = service.address;
        if (deviceId == null) return;
        switch (errorCode) {
            case 12: {
                if (this.featureView != null) {
                    ((PowerSettingsPresenter) this.featureView).onProvisioningFailed(deviceId);
                }
                break;
            }
            case 98: {
                if (this.featureView != null) {
                    ((PowerSettingsPresenter) this.featureView).onProvisioningFailed(deviceId);
                }
                break;
            }
            case 13: {
                if (this.featureView != null) {
                    ((PowerSettingsPresenter) this.featureView).onProvisioningFailed(deviceId);
                }
                break;
            }
        }
    }

    /**
     * Handles one feature entry per call, so it has to be called once per entry plus once more.
     * With three entries, calls one to three submit feature ids 1, 2 and 3 in order, and the
     * fourth call, once featureIndex equals the size, publishes the list to the view.
     */
    public final void advanceFeatureCheck() {
        if (this.featureChecker == null) return;
        if (this.features == null) return;
        if (this.featureIndex < this.features.size()) {
            HashMap<String, Object> feature = this.features.get(this.featureIndex);
            DeviceProvisioner checker = this.featureChecker;
            // The id is unboxed from the map value that setFeatures stored from the caller's map.
            int featureId = (Integer) feature.get("feature_id");
            // A new check starts only when a driver exists and nothing is active or queued.
            // Otherwise the listener gets onBusy and this entry is not queued.
            if (checker.driver != null && checker.activeRequests.isEmpty() && checker.queuedFeatures.isEmpty()) {
                // Without check support, the mode is NOT_SUPPORTED and processNext runs directly,
                // with no read from the driver.
                checker.checkMode = checker.featureCheckSupported ? DeviceProvisioner.CheckMode.CHECK : DeviceProvisioner.CheckMode.NOT_SUPPORTED;
                checker.checking = true;
                checker.queuedFeatures.add(featureId);
                if (checker.checkMode == DeviceProvisioner.CheckMode.CHECK) {
                    // An empty feature cache makes the driver read features first. A filled cache
                    // goes straight to processNext.
                    if (checker.cachedFeatures.length == 0) {
                        checker.driver.readFeatures();
                    } else {
                        checker.processNext();
                    }
                } else {
                    checker.processNext();
                }
            } else {
                FeatureListener listener = checker.listener;
                if (listener != null) {
                    listener.onBusy();
                }
            }
            // The cursor advances whether the entry was queued or the checker was busy.
            ++this.featureIndex;
        } else if (this.featureView != null) {
            // The publishing step: it fills the adapter, updates the device info, runs the find
            // and store checks, and then shows the success toast.
            List<HashMap<String, Object>> syncedFeatures = this.features;
            PowerSettingsPresenter presenter = (PowerSettingsPresenter) this.featureView;
            boolean hasDisabledFeature = false;
            presenter.featureUpdatePending = false;
            if (presenter.view != null) {
                presenter.featureAdapter.clear();
                // featureList gets the raw maps, while the adapter gets string-only rows built
                // from them.
                presenter.featureList.addAll(syncedFeatures);
                for (HashMap<String, Object> syncedFeature : syncedFeatures) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("feature_name", (String) syncedFeature.get("feature_name"));
                    row.put("feature_status", String.valueOf(syncedFeature.get("feature_status")));
                    // A feature_status of Integer 0 counts as disabled and sets
                    // hasDisabledFeature for showDeviceInfo.
                    if (Integer.valueOf(0).equals(syncedFeature.get("feature_status"))) {
                        hasDisabledFeature = true;
                    }
                    presenter.featureAdapter.add(row);
                }
                presenter.featureAdapter.notifyDataSetChanged();
                Fragment fragment = presenter.fragment;
                String empty = "";
                String address;
                if (fragment != null) {
                    // Device info is shown only when the fragment's pending-registration address
                    // matches the stored primary or secondary device. With no fragment, the
                    // address is an empty string, so neither branch runs.
                    address = ((PowerSettingsFragment) fragment).deviceIdPendingRegistration;
                } else {
                    address = "";
                }
                String primaryAddress = DeviceManager.PowerDeviceInfo.deviceMac;
                if (primaryAddress != null && primaryAddress.equals(address)) {
                    String name = DeviceManager.PowerDeviceInfo.deviceName;
                    String displayName = name == null ? "" : name;
                    String firmwareVersion = DeviceManager.PowerDeviceInfo.version;
                    String displayVersion = firmwareVersion != null ? firmwareVersion : empty;
                    ((PowerSettingsViewImpl) presenter.view).updateDeviceInfo(displayName, displayVersion, address, hasDisabledFeature);
                    // Passes the full synced list, the device type and the serial number to the
                    // find-device check for this device.
                    new FindDevicePresenter(fragment.getActivity(), null).isFindFeatureEnabled(syncedFeatures,
                            this.deviceHost.deviceInfo.deviceType, address, DeviceManager.PowerDeviceInfo.serialNumber);
                    String featureCode = DeviceManager.PowerDeviceInfo.serialNumber;
                    // The store is marked updated for this device and firmware version only when
                    // it reports that the synced features need an update and a serial number is
                    // known.
                    if (featureCode != null && presenter.featureStore.needsUpdate(syncedFeatures, featureCode, DeviceManager.PowerDeviceInfo.deviceMac, DeviceManager.PowerDeviceInfo.version)) {
                        presenter.featureStore.markUpdated(DeviceManager.PowerDeviceInfo.deviceMac, DeviceManager.PowerDeviceInfo.version);
                    }
                } else {
                    // The same steps as the primary branch, using the secondary device's stored
                    // name, version and serial number.
                    String secondaryAddress = DeviceManager.OtherPowerDeviceInfo.deviceMac;
                    if (secondaryAddress != null && secondaryAddress.equals(address)) {
                        String displayName = DeviceManager.OtherPowerDeviceInfo.deviceName != null ? DeviceManager.OtherPowerDeviceInfo.deviceName : "";
                        String firmwareVersion = DeviceManager.OtherPowerDeviceInfo.version;
                        String displayVersion = firmwareVersion != null ? firmwareVersion : empty;
                        ((PowerSettingsViewImpl) presenter.view).updateDeviceInfo(displayName, displayVersion, address, hasDisabledFeature);
                        new FindDevicePresenter(fragment.getActivity(), null).isFindFeatureEnabled(syncedFeatures,
                                this.deviceHost.deviceInfo.deviceType, address, DeviceManager.OtherPowerDeviceInfo.serialNumber);
                        String featureCode = DeviceManager.OtherPowerDeviceInfo.serialNumber;
                        if (featureCode != null && presenter.featureStore.needsUpdate(syncedFeatures, featureCode, DeviceManager.OtherPowerDeviceInfo.deviceMac, DeviceManager.OtherPowerDeviceInfo.version)) {
                            presenter.featureStore.markUpdated(DeviceManager.OtherPowerDeviceInfo.deviceMac, DeviceManager.OtherPowerDeviceInfo.version);
                        }
                    }
                }
                ((PowerSettingsViewImpl) presenter.view).hideUpdatingFeatures();
                // The success toast needs an attached fragment, but the progress has already been
                // hidden whether or not one is attached.
                Fragment resultFragment = presenter.fragment;
                if (resultFragment != null && resultFragment.getActivity() != null) {
                    PowerSettingsView view = presenter.view;
                    String message = presenter.fragment.getActivity().getString(R.string.feature_update_successful);
                    FragmentActivity host = presenter.fragment.getActivity();
                    ((PowerSettingsViewImpl) view).showToast(message, host);
                }
            }
        }
    }

    /**
     * Rebuilds the feature list from name-to-id pairs, skipping ignored names and marking each
     * status false, and then submits the first entry. Because order follows HashMap key iteration,
     * the check order is not the caller's order. For example, the pairs ANT_BPWR=1 and X=2 produce
     * the single entry X with id 2.
     */
    public void setFeatures(HashMap<String, Integer> featureMap) {
        if (featureMap == null) return;
        if (this.features == null) return;
        this.features.clear();
        for (String featureName : featureMap.keySet()) {
            HashMap<String, Object> featureItem = new HashMap<>();
            if (FirmwareUpdatePresenter.ignoredFeatures.contains(featureName)) continue;
            featureItem.put("feature_name", featureName);
            featureItem.put("feature_id", featureMap.get(featureName));
            featureItem.put("feature_status", false);
            this.features.add(featureItem);
        }
        this.advanceFeatureCheck();
    }

    /**
     * Closes the firmware progress, shows the download-failed toast and lets the screen turn off.
     * It does nothing unless the handler has both a presenter and a fragment.
     */
    public void onFirmwareDownloadFailed() {
        String str = String.format("Firmware download failed...", new Object[0]);
        if (this.firmwareView != null) {
            WheelSettingsHandler handler = (WheelSettingsHandler)this.firmwareView;
            WheelSettingsPresenter presenter = handler.presenter;
            if (presenter != null && handler.fragment != null) {
                ((FlightSettingsView) presenter).dismissFirmwareProgress();
                ((FlightSettingsView) handler.presenter).showToast(handler.fragment.getString(R.string.flight_settings_fw_download_failed_msg));
                ((FlightSettingsView) handler.presenter).setKeepScreenOn(false);
            }
        }
    }

    /**
     * Same sequence as the download failure, with the update-failed message.
     */
    public void onFirmwareUpdateFailed() {
        String str = String.format("Firmware update failed", new Object[0]);
        if (this.firmwareView != null) {
            WheelSettingsHandler handler = (WheelSettingsHandler)this.firmwareView;
            WheelSettingsPresenter presenter = handler.presenter;
            if (presenter != null && handler.fragment != null) {
                ((FlightSettingsView) presenter).dismissFirmwareProgress();
                ((FlightSettingsView) handler.presenter).showToast(handler.fragment.getString(R.string.flight_settings_fw_update_failed_msg));
                ((FlightSettingsView) handler.presenter).setKeepScreenOn(false);
            }
        }
    }

    /**
     * The int is the transfer percentage. Each call cancels any pending idle timer and creates the
     * progress dialog if it is missing, and the first call after creation switches it from a
     * spinner to a bar before setting the value.
     */
    public void onTransferProgress(String str, int action) {
        String str2 = String.format("Firmware update happening %s, percentage: %d", str, action);
        if (this.firmwareView != null) {
            WheelSettingsPresenter view = ((WheelSettingsHandler)this.firmwareView).presenter;
            if (view != null) {
                FlightSettingsView presenter = (FlightSettingsView) view;
                IdleTimer statusDialog = presenter.firmwareUpdater;
                if (statusDialog != null) {
                    statusDialog.cancel();
                    presenter.firmwareUpdater = null;
                }
                // The dialog is created only when the root view has a context. Otherwise this call
                // sets no progress.
                if (presenter.firmwareProgress == null) {
                    View rootView = presenter.rootView;
                    if (rootView != null && rootView.getContext() != null) {
                        presenter.firmwareProgress = new ProgressDialog(presenter.rootView.getContext(), R.style.AlertDialogStyle);
                        presenter.firmwareProgress.setIndeterminate(true);
                    }
                }
                if (presenter.firmwareProgress != null) {
                    View rootView = presenter.rootView;
                    if (rootView != null && rootView.getResources() != null) {
                        // first progress update switches the dialog from spinner to progress bar
                        if (presenter.firmwareProgress.isIndeterminate()) {
                            presenter.firmwareProgress.setMessage("Transferring Firmware");
                            presenter.firmwareProgress.setIndeterminate(false);
                            presenter.firmwareProgress.setProgressDrawable(presenter.rootView.getResources().getDrawable(R.drawable.progressbar_4iiiicustom));
                            presenter.firmwareProgress.setProgressNumberFormat("%1d/%2d");
                            presenter.firmwareProgress.setProgressPercentFormat(NumberFormat.getPercentInstance());
                            if (!presenter.firmwareProgress.isShowing()) {
                                presenter.firmwareProgress.show();
                            }
                        }
                        // Runs on every call, and sets the bar to the value received.
                        presenter.firmwareProgress.setProgress(action);
                    }
                }
            }
        }
    }

    /**
     * Shows the version decoded from its packed number and sets the update button from whether an
     * entry was given. For example, 2003015 gives 2003015 / 1000000 % 1000 = 2, then 2003015 /
     * 1000 % 1000 = 3, then 2003015 % 1000 = 15, which displays as " 2.3.15".
     */
    public void showVersion(long version, Entry entry) {
        // version is packed as major * 1000000 + minor * 1000 + patch
        String str = String.format(" %s.%s.%s", Long.toString(version / 1000000L % 1000L), Long.toString(version / 1000L % 1000L), Long.toString(version % 1000L));
        if (this.firmwareView != null) {
            // A non-null entry means an update can be installed. It enables the button and gives
            // it the update title and accent shape, and a null entry disables it with the
            // up-to-date title and disabled shape.
            boolean updateAvailable = entry != null;
            WheelSettingsHandler handler = (WheelSettingsHandler)this.firmwareView;
            if (handler.presenter != null) {
                TextView versionText = ((FlightSettingsView) handler.presenter).firmwareVersionView;
                if (versionText != null) {
                    versionText.setText(str);
                }
                FlightSettingsView presenter = (FlightSettingsView) handler.presenter;
                TextView shownVersionText = presenter.firmwareVersionView;
                if (shownVersionText != null) {
                    shownVersionText.setVisibility(View.VISIBLE);
                }
                RelativeLayout progressLayout = presenter.firmwareLoadingPanel;
                if (progressLayout != null) {
                    // The loading panel is hidden so that the version text made visible above
                    // takes its place.
                    progressLayout.setVisibility(View.GONE);
                }
                View rootView = presenter.rootView;
                // The button is changed only when the root view can supply both strings and
                // drawables.
                if (rootView != null && rootView.getContext() != null && presenter.rootView.getResources() != null) {
                    Button updateButton = presenter.firmwareUpdateButton;
                    if (updateButton != null) {
                        updateButton.setEnabled(updateAvailable);
                        presenter.firmwareUpdateButton.setClickable(updateAvailable);
                        presenter.firmwareUpdateButton.setText(presenter.rootView.getContext()
                                .getString(updateAvailable ? R.string.power_settings_firmware_button_update_title
                                : R.string.power_settings_firmware_button_uptodate_title));
                        presenter.firmwareUpdateButton.setBackground(presenter.rootView.getResources()
                                .getDrawable(updateAvailable ? R.drawable.accent_button_shape
                                : R.drawable.accent_button_shape_disabled));
                    }
                }
            }
        }
    }

    /**
     * Constructor for the feature provisioning flow, with its feature checker; the firmware fields
     * stay null.
     */
    public FirmwareUpdatePresenter(Activity activity, BleStateListener deviceStateListener, DeviceSession deviceSession) {
        this.activity = activity;
        this.featureView = deviceStateListener;
        this.deviceHost = deviceSession;
        // The provisioner is given this instance as its callback, so its step and error reports
        // come back to onStepChanged and handleErrorCode.
        this.featureChecker = new DeviceProvisioner(activity, this, "YOUR_API_KEY");
    }

    /**
     * Firmware-flow constructor. It leaves featureChecker and featureView null, and
     * firmwareDownloader stays null until prepareDownloader runs.
     */
    public FirmwareUpdatePresenter(Activity activity, BleEventListener firmwareListener, TrainerConnector deviceCharacteristic) {
        this.activity = activity;
        this.firmwareView = firmwareListener;
        this.firmwareSource = deviceCharacteristic;
    }


    /**
     * Needs a prepared downloader, a firmware source, session info and the downloader's identity
     * provider, and returns silently if any is missing. It then builds a new bridge, arms the
     * updater's timeout and runs UpdaterState2Task on a new thread.
     */
    public void requestFirmware(MonitorClient info) {
        if (this.firmwareDownloader == null) return;
        CallbackDispatcher callback = this.firmwareDownloader.getIdentityProvider();
        if (this.firmwareSource == null) return;
        if (info == null) return;
        if (callback == null) return;

        this.updateSession = new CharacteristicBridge(this.firmwareSource, info, callback);
        FirmwareUpdater updater = this.firmwareDownloader;
        updater.appVersionCode = "1.0.0";
        // Registering this instance lets the updater report back here on the manual-update path.
        updater.manualUpdateCallback = this;
        updater.startTimeout();
        (new Thread(new UpdaterState2Task(updater))).start();
    }

    /**
     * Same preconditions as requestFirmware. Without a cache directory it reports a download
     * failure at once, yet the StartUpdateTask thread below is started in both branches.
     */
    public void startDownload(MonitorClient info) {
        if (this.firmwareDownloader == null) return;
        CallbackDispatcher callback = this.firmwareDownloader.getIdentityProvider();
        if (this.firmwareSource == null) return;
        if (info == null) return;
        if (callback == null) return;

        this.updateSession = new CharacteristicBridge(this.firmwareSource, info, callback);
        FirmwareUpdater updater = this.firmwareDownloader;
        updater.appVersionCode = "1.0.0";
        if (updater.cacheDirectory == null) {
            UpdateListener listener = updater.listener;
            if (listener != null) {
                ((FirmwareUpdatePresenter) listener).onFirmwareDownloadFailed();
            }
        } else {
            // Any pending timeout is removed before a new one is armed, so that only one is armed
            // at a time.
            Handler timeoutHandler = updater.timeoutHandler;
            if (timeoutHandler != null) {
                Runnable timeoutRunnable = updater.timeoutCallback;
                if (timeoutRunnable != null) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }
                updater.timeoutHandler = null;
                updater.timeoutCallback = null;
            }
            // The new timeout fires after 50000 ms, which is 50 seconds. A no-argument Handler
            // binds to the calling thread's Looper, so this call must come from a thread that has
            // one, such as the main thread.
            updater.timeoutCallback = new TimeoutTask(updater);
            (updater.timeoutHandler = new Handler()).postDelayed(updater.timeoutCallback, 50000L);
            // Serial number, product id and download state are reset so a new download does not
            // continue from a previous one's state.
            updater.serialNumber = null;
            updater.productId = -1;
            updater.dlState = 0;
        }
        (new Thread(new StartUpdateTask(updater))).start();
    }

    /**
     * Creates the GATT dispatcher around the driver if it is missing, then starts provisioning
     * step 1 on a new thread with a timeout armed, and shows the started message. Missing session
     * info, session or driver is reported as a failed update with a null device id, while a null
     * checker returns silently.
     */
    public void startUpdate(MonitorClient sessionInfo) {
        CallbackDispatcher idProvider = null;

        if (this.featureChecker == null) return;

        if (this.featureChecker.driver != null) {
            if (this.featureChecker.gatt == null) {
                this.featureChecker.gatt = new CallbackDispatcher(this.featureChecker.driver);
            }
            idProvider = this.featureChecker.gatt;
        }

        if (deviceHost != null && sessionInfo != null && idProvider != null) {
            // The bridge here wraps the device session, unlike the firmware paths, which wrap the
            // trainer connector.
            this.updateSession = new CharacteristicBridge(this.deviceHost, sessionInfo, idProvider);
            this.featureChecker.startTimeout();
            (new Thread(new ProvisionerStep1Task(featureChecker))).start();
            if (this.featureView != null && this.deviceHost != null) {
                String deviceId = this.deviceHost.bleConnection.address;
                PowerSettingsPresenter handler = (PowerSettingsPresenter)this.featureView;
                if (handler.view != null && handler.fragment != null && handler.fragment.getActivity() != null) {
                    ((PowerSettingsViewImpl) handler.view).showUpdatingFeatures(handler.fragment.getActivity().getString(R.string.feature_update_started));
                }
            }
        }
        else if (this.featureView != null) {
            ((PowerSettingsPresenter)this.featureView).onUpdateFailed(null);
        }
    }

    /**
     * Idempotent: a second call leaves the existing downloader untouched. The downloader's
     * listener is this instance, so its failures come back to onFirmwareDownloadFailed.
     */
    public void prepareDownloader() {
        if (this.firmwareDownloader == null) {
            this.firmwareDownloader = new FirmwareUpdater(false);
            this.firmwareDownloader.listener = this;
            if (this.activity != null) {
                // With no activity the cache directory stays null, and startDownload then reports
                // a download failure.
                this.firmwareDownloader.cacheDirectory = this.activity.getCacheDir().getAbsolutePath();
            }

            FirmwareUpdater updater = this.firmwareDownloader;
            // The same key is placed in the updater's pending session token and, when an HTTP
            // client exists, in that client.
            updater.pendingSessionToken = "YOUR_API_KEY";
            if (updater.httpClient != null) {
                updater.httpClient.apiKey = "YOUR_API_KEY";
            }
        }
    }

    /**
     * Drops the screen and device references, then clears the listener and callback slots on the
     * current bridge's connections and empties the bridge. Any exception during this is printed
     * and swallowed. updateSession itself, featureChecker and firmwareDownloader are left in
     * place.
     */
    public void release() {
        this.activity = null;
        this.featureView = null;
        this.firmwareView = null;
        this.deviceHost = null;
        this.firmwareSource = null;
        CharacteristicBridge bridge = this.updateSession;
        if (bridge != null) {
            try {
                if (bridge.connection != null) {
                    if (bridge.connection.bleConnection != null) {
                        // Only listener3 is cleared on this connection. Any other listener slots
                        // on it are left unchanged.
                        PacketHandler device = bridge.connection.bleConnection;
                        if (device.listener3 != null) {
                            device.listener3 = null;
                        }
                    }
                    DeviceSession session = bridge.connection;
                    if (session.callback != null) {
                        session.callback = null;
                    }
                }
                if (bridge.gattClient != null) {
                    if (bridge.gattClient.connection != null) {
                        MultiServiceDevice packetHandler = bridge.gattClient.connection;
                        if (packetHandler.listener2 != null) {
                            packetHandler.listener2 = null;
                        }
                    }
                    TrainerConnector trainer = bridge.gattClient;
                    if (trainer.stateCallback != null) {
                        trainer.stateCallback = null;
                    }
                }
                // The bridge's fields are cleared after its listeners are detached, because
                // detaching reads the connection and gattClient fields.
                bridge.connection = null;
                bridge.gattClient = null;
                bridge.session = null;
                bridge.requestSender = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
