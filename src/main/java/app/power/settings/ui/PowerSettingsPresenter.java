/*
 * Drives the power meter settings screen. Each user action arrives as a PowerSettingsListener call
 * that finds the meter's DeviceSession by matching the id against the two stored meter addresses
 * in DeviceManager, then acts on that session's connections. onRequestStarted wires the toolbar,
 * feature adapter and store, shows the stored name and version, and asks the server for the mobile
 * options, which come back through onOptionsLoaded. Renaming and forgetting a meter change the
 * static DeviceManager records and save them with savePowerState. Feature provisioning runs
 * through one FirmwareUpdatePresenter that is kept until cancel, and diagnostics register this
 * presenter as the session's data listener and turn its pages into view text that can be e-mailed.
 */
package app.power.settings.ui;

import android.content.Intent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.auth.AuthManager;
import app.auth.Observer;
import app.ble.gatt.bridge.BleStateListener;
import app.ble.gatt.bridge.FirmwareUpdatePresenter;
import app.device.calibration.DeviceSession;
import app.device.calibration.StatusCallback;
import app.devices.DeviceManager;
import app.feature.purchase.PurchaseFragment;
import app.flight.wheel.WheelFeatureAdapter;
import app.motion.protocol.DataListener;
import app.motion.protocol.DataSource;
import app.user.profile.UserProfileStore;

/**
 * Presenter of the power meter settings screen.
 */
public class PowerSettingsPresenter implements PowerSettingsListener, BleStateListener, Observer, DataListener {

    /**
     * Request code of the diagnostic log that the screen sends by e-mail; MainActivity leaves its
     * result to this screen.
     */
    public static final int REQUEST_CODE = 16706;

    /**
     * Most UI paths check this fragment and its activity for null first, so late callbacks after
     * the fragment detaches do nothing.
     */
    public Fragment fragment = null;
    /**
     * Every use casts this to PowerSettingsViewImpl, so any other PowerSettingsView implementation
     * would fail with a ClassCastException.
     */
    public PowerSettingsView view = null;
    public AuthManager authManager = null;
    /**
     * Null until the first onFeatureUpdate and again after onRequestCancelled; onViewFeatures does
     * nothing while it is null, because the product id is read from it.
     */
    public FirmwareUpdatePresenter featureUpdater = null;
    /**
     * Created in onRequestStarted, so it is null before that call.
     */
    public WheelFeatureAdapter featureAdapter = null;
    public FeatureStore featureStore = null;
    /**
     * Only read here: an empty list makes showStoredDevice pass false to updateDeviceInfo, and
     * onViewFeatures copies it into the store.
     */
    public List<HashMap<String, Object>> featureList = new ArrayList<>();
    /**
     * Set when an update starts and cleared by either failure path; nothing here clears it on
     * success.
     */
    public boolean featureUpdatePending = false;
    /**
     * Replaced whole by onOptionsLoaded rather than merged.
     */
    public ArrayList<String> options = new ArrayList<>();

    public PowerSettingsPresenter(Fragment fragment, PowerSettingsView view) {
        this.fragment = fragment;
        this.view = view;
        // The manager is registered as options listener before any request, so the GET sent in
        // onRequestStarted reports back to onOptionsLoaded until onRequestFinished unregisters it.
        this.authManager = AuthManager.create();
        this.authManager.optionsListener = this;
    }

    /**
     * The connection of the meter with this id: the first meter's, else the second's.
     */
    public final DeviceSession sessionFor(String deviceId) {
        // A null id, or one matching neither stored address, gives null, and callers then skip
        // their action; the first meter is checked first, so an id equal to both addresses
        // resolves to the first.
        if (deviceId == null) return null;
        if (deviceId.equals(DeviceManager.PowerDeviceInfo.deviceMac)) {
            return DeviceManager.getInstance().getFlightConnection();
        }
        if (deviceId.equals(DeviceManager.OtherPowerDeviceInfo.deviceMac)) {
            return DeviceManager.getInstance().getOtherConnection();
        }
        return null;
    }

    public final String deviceId() {
        // The id comes from the fragment, which must be a PowerSettingsFragment.
        return this.fragment == null ? null : ((PowerSettingsFragment) this.fragment).deviceIdPendingRegistration;
    }

    /**
     * Shows the stored name and version of the meter the fragment was opened for.
     */
    public final void showStoredDevice() {
        String deviceId = deviceId();
        // An id that matches neither stored meter leaves the view untouched.
        if (this.view == null || deviceId == null) return;
        if (deviceId.equals(DeviceManager.PowerDeviceInfo.deviceMac)) {
            ((PowerSettingsViewImpl) this.view).updateDeviceInfo(DeviceManager.PowerDeviceInfo.deviceName, DeviceManager.PowerDeviceInfo.version, deviceId, !this.featureList.isEmpty());
        } else if (deviceId.equals(DeviceManager.OtherPowerDeviceInfo.deviceMac)) {
            ((PowerSettingsViewImpl) this.view).updateDeviceInfo(DeviceManager.OtherPowerDeviceInfo.deviceName, DeviceManager.OtherPowerDeviceInfo.version, deviceId, !this.featureList.isEmpty());
        }
    }

    @Override
    public void onRequestStarted() {
        if (this.view == null || this.fragment == null || this.fragment.getActivity() == null) return;
        PowerSettingsViewImpl viewImpl = (PowerSettingsViewImpl) this.view;
        viewImpl.initToolbar();
        // Without a support action bar the dialog buttons are left as they are.
        ActionBar actionBar = ((AppCompatActivity) this.fragment.getActivity()).getSupportActionBar();
        if (actionBar != null) {
            viewImpl.updateDialogButtons(false, actionBar);
        }
        // Adapter and store need the activity as context, which is why they are built here and not
        // in the constructor.
        this.featureAdapter = new WheelFeatureAdapter(this.fragment.getActivity(), R.layout.feature_list_item);
        this.featureStore = new FeatureStore(this.fragment.getActivity());
        if (viewImpl.featureList != null) {
            viewImpl.featureList.setAdapter(this.featureAdapter);
        }
        showStoredDevice();
        // The option list decides which settings the screen offers; it arrives in onOptionsLoaded.
        HashMap<String, String> params = new HashMap<>();
        this.authManager.requestType = 18;
        // The request carries the user token from UserProfileStore and an empty parameter map.
        this.authManager.client.token = UserProfileStore.getUserToken(this.fragment.getActivity());
        this.authManager.client.sendRequest("GET", this.authManager.client.mobileOptionsUrl, params, null);
    }

    @Override
    public void onRequestCancelled() {
        if (this.featureUpdater != null) {
            this.featureUpdater.release();
            this.featureUpdater = null;
        }
    }

    @Override
    public void onRequestFinished() {
        this.authManager.optionsListener = null;
    }

    @Override
    public void onOptionsLoaded(ArrayList<String> options) {
        this.options = options;
    }

    @Override
    public void onNameChange(String deviceId) {
        if (this.view == null || this.fragment == null || this.fragment.getActivity() == null) return;
        ((PowerSettingsViewImpl) this.view).showRenameDialog(((PowerSettingsViewImpl) this.view).deviceName, this.fragment.getActivity());
    }

    /**
     * Names of 1 to 20 encoded bytes are written to the meter; others show the length error.
     */
    @Override
    public void onRenameConfirmed(String name) {
        if (this.view == null || this.fragment == null || this.fragment.getActivity() == null) return;
        PowerSettingsViewImpl viewImpl = (PowerSettingsViewImpl) this.view;
        // Length is counted in bytes of the default charset, not characters: "Crank" is 5 bytes
        // and passes, while 21 ASCII characters fail, as does the empty name.
        if (name == null || name.getBytes().length < 1 || name.getBytes().length > 20) {
            viewImpl.showRenameError(this.fragment.getActivity());
            return;
        }
        // The session comes from the view's device id, not the fragment's, so both must name the
        // same meter.
        DeviceSession session = sessionFor(viewImpl.deviceId);
        if (session == null) return;
        if (session.bleConnection == null) return;
        // The name goes to the standard Generic Access Device Name characteristic.
        session.bleConnection.gatt.writeCharacteristic(session.bleConnection, name.getBytes(), "00001800-0000-1000-8000-00805f9b34fb", "00002a00-0000-1000-8000-00805f9b34fb");
        // Any id that is not the first meter's updates the second record; a non-null session
        // already proves the id matched one of the two.
        if (viewImpl.deviceId.equals(DeviceManager.PowerDeviceInfo.deviceMac)) {
            DeviceManager.PowerDeviceInfo.deviceName = name;
        } else {
            DeviceManager.OtherPowerDeviceInfo.deviceName = name;
        }
        // State is saved before the refresh so the stored and shown names agree.
        DeviceManager.getInstance().savePowerState();
        showStoredDevice();
    }

    @Override
    public void onReset(String deviceId) {
        DeviceSession session = sessionFor(deviceId);
        // The reset page, group 12 command 18.
        if (session != null && session.bleConnection != null) {
            session.bleConnection.onTransferReset();
        }
    }

    @Override
    public void onCalibrate(String deviceId) {
        DeviceSession session = sessionFor(deviceId);
        // Offset compensation through the Cycling Power control point.
        if (session != null && session.secondaryConnection != null) {
            session.secondaryConnection.enableFeatureNotify();
        }
    }

    /**
     * Clears a connected meter's factory flags; once the meter has taken them (or the write
     * failed or timed out) drops its connection and forgets it, then closes the screen.
     */
    @Override
    public void onUnpair(String deviceId) {
        DeviceSession session = sessionFor(deviceId);
        if (session == null) return;
        // An unconnected meter is forgotten at once, without the write.
        if (!session.connected) {
            forget(session, deviceId);
            return;
        }
        // Only the write result matters; whatever its status or error, the meter is forgotten.
        session.setDualPairing2(0L, new StatusCallback() {
            @Override
            public void onReadStatus(int status, int error, String msgId) {
            }

            @Override
            public void onWriteStatus(int status, int error, String msgId) {
                // The session's reference to this callback is dropped before the session is
                // released.
                session.callback = null;
                forget(session, deviceId);
            }
        });
    }

    /**
     * Releases the session, clears the address and name of the matching record (the second one for
     * any other id), saves, and leaves the screen.
     */
    public final void forget(DeviceSession session, String deviceId) {
        session.release();
        if (deviceId.equals(DeviceManager.PowerDeviceInfo.deviceMac)) {
            DeviceManager.PowerDeviceInfo.deviceMac = null;
            DeviceManager.PowerDeviceInfo.deviceName = null;
        } else {
            DeviceManager.OtherPowerDeviceInfo.deviceMac = null;
            DeviceManager.OtherPowerDeviceInfo.deviceName = null;
        }
        DeviceManager.getInstance().savePowerState();
        onClose();
    }

    @Override
    public void onConnect(String deviceId) {
        DeviceSession session = sessionFor(deviceId);
        if (session != null) {
            // Connects with the app's shared Bluetooth manager.
            session.connect(DeviceManager.getInstance().getBluetoothManager(), deviceId);
        }
    }

    @Override
    public void onRetry(String deviceId) {
        // A retry takes the same path as the first update and reuses any existing featureUpdater.
        onFeatureUpdate(deviceId);
    }

    @Override
    public void onClose() {
        // Pops whatever entry is on top of the back stack; a missing fragment manager makes this a
        // no-op.
        if (this.fragment != null && this.fragment.getFragmentManager() != null) {
            this.fragment.getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onFirmwareUpdate(String deviceId) {
        DeviceSession session = sessionFor(deviceId);
        if (session != null) {
            // The flag is set before connect so the session already has it when the connection
            // comes up.
            session.firmwareRequested = true;
            session.connect(DeviceManager.getInstance().getBluetoothManager(), deviceId);
        }
    }

    @Override
    public void onSettings(String deviceId) {
        if (this.view == null || this.fragment == null || this.fragment.getActivity() == null) return;
        ((PowerSettingsViewImpl) this.view).showSettingsSheet(this.fragment.getActivity());
    }

    /**
     * Starts provisioning of the meter's features; the progress goes to the view through
     * FirmwareUpdatePresenter.
     */
    @Override
    public void onFeatureUpdate(String deviceId) {
        DeviceSession session = sessionFor(deviceId);
        // A missing session or activity goes down the failure path, which clears the pending flag
        // and shows a toast.
        if (session == null || this.fragment == null || this.fragment.getActivity() == null) {
            onUpdateFailed(deviceId);
            return;
        }
        this.featureUpdatePending = true;
        // An existing updater is reused, so it keeps the session it was first built with even if a
        // later call names another meter.
        if (this.featureUpdater == null) {
            this.featureUpdater = new FirmwareUpdatePresenter(this.fragment.getActivity(), this, session);
        }
        this.featureUpdater.startUpdate(DeviceManager.getInstance().getBluetoothManager());
    }

    /**
     * Opens the feature store over this screen with the meter's checked features, its serial
     * number and the product id that the feature check got from it.
     */
    @Override
    public void onViewFeatures(String deviceId) {
        if (this.fragment == null || this.fragment.getFragmentManager() == null || this.featureUpdater == null) return;
        PurchaseFragment store = new PurchaseFragment();
        store.items.addAll(this.featureList);
        // The serial number is the first meter's when the id matches it, else the second's.
        store.serialNumber = deviceId.equals(DeviceManager.PowerDeviceInfo.deviceMac) ? DeviceManager.PowerDeviceInfo.serialNumber : DeviceManager.OtherPowerDeviceInfo.serialNumber;
        store.productId = String.valueOf(this.featureUpdater.featureChecker.productId);
        // Replacing content_frame with a back-stack entry lets Back return to this screen.
        this.fragment.getFragmentManager().beginTransaction().replace(R.id.content_frame, store, "FTFEATURES")
                .addToBackStack("FTFEATURES").commit();
    }

    public void onUpdateFailed(String deviceId) {
        // The two failure paths differ only in the message shown.
        this.featureUpdatePending = false;
        showFailure(R.string.feature_update_failed);
    }

    public void onProvisioningFailed(String deviceId) {
        this.featureUpdatePending = false;
        showFailure(R.string.feature_update_provisioning_failed);
    }

    public final void showFailure(int messageId) {
        // Progress is hidden before the toast, and neither happens without an attached activity.
        if (this.view == null || this.fragment == null || this.fragment.getActivity() == null) return;
        ((PowerSettingsViewImpl) this.view).hideUpdatingFeatures();
        ((PowerSettingsViewImpl) this.view).showToast(this.fragment.getActivity().getString(messageId), this.fragment.getActivity());
    }

    @Override
    public void onGaugeChanged(float gauge, String deviceId) {
        DeviceSession session = sessionFor(deviceId);
        if (session != null) {
            // The gauge factor goes to the session unchanged.
            session.setGaugeFactor(gauge);
        }
    }

    @Override
    public void onDialogCancelled() {
        if (this.view != null) {
            ((PowerSettingsViewImpl) this.view).hideUpdatingFeatures();
        }
    }

    @Override
    public void onDiagnosticStart(String deviceId) {
        DeviceSession session = sessionFor(deviceId);
        if (session != null) {
            // The listener is set before the diagnostic starts so the first pages reach
            // onDataChanged.
            session.diagnosticListener = this;
            session.startDiagnostic();
        }
    }

    @Override
    public void onDiagnosticDone() {
        // No id is passed in, so the session is found from the view's device id; without a view
        // nothing is stopped.
        DeviceSession session = sessionFor(this.view == null ? null : ((PowerSettingsViewImpl) this.view).deviceId);
        if (session != null) {
            session.stopDiagnostic();
            session.diagnosticListener = null;
        }
    }

    /**
     * Stops the log and hands its text to an e-mail app; the result comes back under REQUEST_CODE.
     */
    @Override
    public void onEmailDiagnostic() {
        // The diagnostic is stopped first so the listener is removed before the text is taken.
        onDiagnosticDone();
        if (this.view == null || this.fragment == null || this.fragment.getActivity() == null) return;
        PowerSettingsViewImpl viewImpl = (PowerSettingsViewImpl) this.view;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, this.fragment.getActivity().getString(R.string.power_settings_diagnostic_data));
        // The four texts are joined in the order gauge, temperature, accelerometer, calculated,
        // with no separator added here.
        intent.putExtra(Intent.EXTRA_TEXT, viewImpl.gaugeText + viewImpl.tempText + viewImpl.accelText + viewImpl.calcText);
        // The chooser's result returns to the fragment under REQUEST_CODE.
        this.fragment.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE);
    }

    /**
     * The running diagnostic's pages: acdata holds three 16-bit accelerometer values, temp two
     * 16-bit temperatures in hundredths of a degree.
     */
    @Override
    public void onDataChanged(DataSource data) {
        if (this.view == null || this.fragment == null || this.fragment.getActivity() == null) return;
        PowerSettingsViewImpl viewImpl = (PowerSettingsViewImpl) this.view;
        // The key set is checked first, so a page without acdata leaves accel null.
        byte[] accel = data.getKeys().contains("acdata") ? data.getBytes("acdata") : null;
        // Shorter data leaves the previous accelText in place; six bytes give three signed shorts,
        // low byte first, so bytes 10 00 F6 FF 00 00 read 16, -10 and 0.
        if (accel != null && accel.length >= 6) {
            ByteBuffer buffer = ByteBuffer.wrap(accel).order(ByteOrder.LITTLE_ENDIAN);
            viewImpl.accelText = String.format(Locale.getDefault(), this.fragment.getActivity().getString(R.string.power_settings_diagnostic_accel), buffer.getShort(), buffer.getShort(), buffer.getShort());
        }
        byte[] temp = data.getKeys().contains("temp") ? data.getBytes("temp") : null;
        // Only exactly four bytes are read; bytes 0A 09 give 0x090A, which is 2314 and shows as
        // 23.14.
        if (temp != null && temp.length == 4) {
            ByteBuffer buffer = ByteBuffer.wrap(temp).order(ByteOrder.LITTLE_ENDIAN);
            viewImpl.tempText = String.format(Locale.getDefault(), this.fragment.getActivity().getString(R.string.power_settings_diagnostic_temp), buffer.getShort() / 100.0, buffer.getShort() / 100.0);
        }
        // The message is refreshed on every page, even when neither key was present.
        viewImpl.refreshDiagnosticMessage();
    }
}
