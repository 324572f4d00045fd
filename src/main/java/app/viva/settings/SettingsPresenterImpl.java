/*
 * Presenter for the device settings screen. Each button handler checks the connection state kept
 * in DeviceManager, then either shows the holder's not-connected message or acts: it opens a
 * rename dialog, pushes the firmware upgrade or passthrough fragment, writes a new name over BLE,
 * or starts an activity file download. The host fragment drives it through RequestCallbacks. On
 * resume, onRequestCancelled registers it with DeviceManager and checks permissions; on pause,
 * onRequestFinished detaches the file saver and listener; on destroy, onRequestStarted drops the
 * fragment and view. sendText stores firmware update data for the upgrade fragment and enables the
 * update button.
 */
package app.viva.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ant.pair.AntSettingsFragment;

import app.bike.sensor.FirmwareUpgradeFragment;
import app.bike.sensor.StringIds;
import app.ble.profile.BaseDirectoryTransfer;
import app.ble.profile.BleService;
import app.ble.profile.DeviceSession2;
import app.ble.profile.FileSaver;
import app.ble.profile.ScanCallback2;
import app.device.DeviceController;
import app.device.ui.DeviceCommands;
import app.device.ui.PermissionChecker;
import app.devices.DeviceManager;
import app.permissions.BasePermissionRequest;
import app.permissions.PermissionGrantedListener;
import app.user.profile.UserProfileStore;

/**
 * Every view access casts view to SettingsViewHolder, so that is the only view type this presenter
 * works with. onRequestStarted sets fragment and view to null, and most UI paths check view for
 * null first.
 */
public class SettingsPresenterImpl implements DeviceCommands, SettingsPresenter, PermissionGrantedListener {

    public Fragment fragment = null;
    public SettingsView view = null;
    /**
     * After sendText these three hold firmwareFile, releaseNotes and
     * latestVersion respectively, not what their names say. All are null until then.
     */
    public String deviceName;
    public String firmwareVersion;
    public String deviceAddress;

    /**
     * Released and cleared by onPermissionsGranted and onRequestStarted, so the next
     * onRequestCancelled builds a new one.
     */
    public PermissionChecker permissionRequest;
    /**
     * Replaced on every showDownloadPrompt call, which detaches the one before; onRequestFinished
     * detaches the latest one.
     */
    public FileSaver fileSaver = null;


    /**
     * The fragment supplies the activity and fragment managers. The caller sets the holder's
     * presenter field itself.
     */
    public SettingsPresenterImpl(Fragment fragment, SettingsView view)
    {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onNameChangeClicked() {

        // Both the shared DeviceInfo state string and the scanner's readiness must hold; otherwise
        // the not-connected message is shown. The dialog is prefilled with the name stored in
        // DeviceInfo.
        if (DeviceManager.DeviceInfo.state.equals("CONNECTED") && DeviceManager.getInstance().getScanner().isReady()) {
            if (view != null) {
                String currentName = DeviceManager.DeviceInfo.deviceName;
                Activity currentActivity = this.fragment.getActivity();
                SettingsViewHolder viewHolder = (SettingsViewHolder) view;

                View promptsView = currentActivity.getLayoutInflater().inflate(R.layout.viiiiva_setname_dialog, null);

                EditText userInput = (EditText) promptsView.findViewById(R.id.setname_edit);
                userInput.setText(currentName);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(currentActivity, R.style.Dialog4iiiiCustom));
                // The dialog is not cancelable, so only its two buttons close it. OK goes to
                // ConfirmRenameListener, which reads userInput when clicked, and Cancel goes to
                // CancelRenameListener.
                alertDialogBuilder
                        .setTitle(viewHolder.rootView.getContext().getString(R.string.viva_settings_device_rename_dialog_title))
                        .setView(promptsView)
                        .setPositiveButton(viewHolder.rootView.getContext().getString(R.string.scan_setname_ok_buttontitle), new ConfirmRenameListener(viewHolder, userInput))
                        .setNegativeButton(viewHolder.rootView.getContext().getString(R.string.scan_setname_cancel_buttontitle), new CancelRenameListener(viewHolder, currentActivity))
                        .setCancelable(false);
                alertDialogBuilder.show();
            }
        } else {
            // show not connected prompt
            if (view != null) {
                ((SettingsViewHolder) view).showNotConnectedMessage();
            }
        }
    }

    @Override
    public void onFirmwareUpdateClicked() {

        // Unlike the other actions, this checks the scanner object rather than DeviceInfo.state. A
        // null scanner, or connected being false, shows the not-connected message.
        if (DeviceManager.getInstance().getScanner() != null && DeviceManager.getInstance().getScanner().connected) {

            // This local named fragment shadows the field. The host fragment is reached here as
            // this.fragment and inside the runnables as SettingsPresenterImpl.this.fragment.
            FirmwareUpgradeFragment fragment = new FirmwareUpgradeFragment();
            fragment.attachDevice(DeviceManager.getInstance().getScanner().bleConnection);

            // These fields hold the values stored by sendText and are still null
            // if that callback has not run.
            fragment.latestVersion = this.deviceAddress;
            // heartRateDevice is dereferenced without a check, so it must exist when this runs.
            fragment.currentVersion = DeviceManager.getInstance().heartRateDevice.firmwareVersion;
            fragment.releaseNotes = this.firmwareVersion;
            fragment.firmwareFile = this.deviceName;
            fragment.loggedInKey = UserProfileStore.getUserToken(this.fragment.getActivity());
            fragment.deviceType = null;

            // Handed to the upgrade fragment to run later. It disconnects the scanner if it is
            // connected; 500 ms later it pops the back stack up to and including the entry named
            // FTHRDEVSET, but only if the host activity still exists and the stack is not empty.
            fragment.pendingAction = new Runnable() {
                @Override
                public void run() {
                    DeviceController deviceController = DeviceManager.getInstance().getScanner();
                    if (deviceController != null && deviceController.bleConnection != null & deviceController.connected) deviceController.disconnect();
                    // new Handler() binds to the looper of the thread that runs the action, so the
                    // pop runs on that thread 500 ms later.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (SettingsPresenterImpl.this.fragment != null && SettingsPresenterImpl.this.fragment.getActivity() != null && SettingsPresenterImpl.this.fragment.getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {

                                SettingsPresenterImpl.this.fragment.getActivity().getSupportFragmentManager().popBackStack("FTHRDEVSET", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        }
                    }, 500);
                }
            };

            // Begin the transaction
            FragmentManager manager = this.fragment.getActivity().getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            // This replaces whatever is in content_frame. Popping the VIIIIVA_OTA back stack entry
            // reverses the replace and restores the previous content.
            ft.replace(R.id.content_frame, fragment, null);
            String fragmentId = "VIIIIVA_OTA";
            ft.addToBackStack(fragmentId);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        } else {
            if(view != null) {
                ((SettingsViewHolder) view).showNotConnectedMessage();
                return;
            }
        }

    }

    @Override
    public void onPassthroughClicked() {
        // Only DeviceInfo.state is checked here, not scanner readiness. The transaction uses the
        // host fragment's own getFragmentManager, while the firmware path uses the activity's
        // support manager. The same name serves as both the tag and the back stack entry.
        if (DeviceManager.DeviceInfo.state.equals("CONNECTED")) {
            AntSettingsFragment fragment = new AntSettingsFragment();

            // Begin the transaction
            FragmentManager manager = this.fragment.getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.content_frame, fragment, "FTHRPASSSET");
            String fragmentId = "FTHRPASSSET";
            ft.addToBackStack(fragmentId);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
        else {
            if (view != null) {
                ((SettingsViewHolder) view).showNotConnectedMessage();
                return;
            }
        }
    }

    @Override
    public void onDeviceNameConfirmed(String deviceName) {
        // Confirm it is connected.
        if (DeviceManager.DeviceInfo.state.equals("CONNECTED") && DeviceManager.getInstance().getScanner().isReady()) {
            if (deviceName != null) {
                // The length counts the bytes getBytes returns in the default charset, not
                // characters, and 1 to 9 bytes pass. For example, "Bike 1" is 6 bytes and passes;
                // "MyBikeName" is 10 bytes and gets the length error; an empty string is 0 bytes
                // and is also rejected. A null name skips this check and falls through to the
                // generic error below.
                if (deviceName.getBytes().length > 9 || deviceName.getBytes().length < 1) {
                    if(view != null) {
                        Toast toast = Toast.makeText(this.fragment.getActivity(), ((SettingsViewHolder) view).rootView.getContext().getString(R.string.scan_setname_lenerror_msg), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    return;
                }
            }
            if (deviceName != null && DeviceManager.getInstance().getScanner() != null && DeviceManager.getInstance().getScanner().connected) {
                // Write the new name to the device name characteristic
                BleService conn = DeviceManager.getInstance().getScanner().bleConnection;
                // Writes the raw name bytes to the Device Name characteristic (0x2A00) of the
                // standard Bluetooth Generic Access service (0x1800). The local copies below are
                // updated as soon as this call returns.
                conn.gatt.writeCharacteristic(conn, deviceName.getBytes(), "00001800-0000-1000-8000-00805f9b34fb", "00002a00-0000-1000-8000-00805f9b34fb");
                if (DeviceManager.getInstance().heartRateDevice != null)
                    DeviceManager.getInstance().heartRateDevice.gapName = deviceName;

                // DeviceInfo.deviceName is what onNameChangeClicked prefills and what the labels
                // below show. Both state saves run after it, so the new name is already set when
                // they run.
                DeviceManager.DeviceInfo.deviceName = deviceName;

                DeviceManager.getInstance().saveDisconnectedState();
                DeviceManager.getInstance().saveDeviceState();


                if (view != null) {
                    // The labels are refreshed from DeviceInfo, the same source onRequestCancelled
                    // reads on resume.
                    String _deviceName = DeviceManager.DeviceInfo.deviceName;
                    String deviceVersion = DeviceManager.DeviceInfo.version;
                    SettingsViewHolder viewHolder = (SettingsViewHolder) view;

                    if (viewHolder.firmwareVersionLabel != null)
                        viewHolder.firmwareVersionLabel.setText(deviceVersion);
                    if (viewHolder.nameLabel != null)
                        viewHolder.nameLabel.setText(_deviceName);

                    Toast toast = Toast.makeText(this.fragment.getActivity(), ((SettingsViewHolder) view).rootView.getContext().getString(R.string.scan_setname_ok_msg), Toast.LENGTH_SHORT);
                    toast.show();
                    return;

                }
            } else { // no name given or device not connected
                if(view != null) {
                    Toast toast = Toast.makeText(this.fragment.getActivity(), ((SettingsViewHolder) view).rootView.getContext().getString(R.string.scan_setname_error_msg), Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
            }
        }
        else {
            // The connection check is repeated because the state can change while the dialog is
            // open. A device that dropped in the meantime ends up here with the not-connected
            // message.
            if (view != null) {
                ((SettingsViewHolder) view).showNotConnectedMessage();
                return;
            }
        }

    }

    @Override
    public void onActivityDownloadClicked() {
        // The button path passes true, so a download that finds nothing still shows the "no files"
        // dialog. The resume path in onRequestCancelled passes false.
        showDownloadPrompt(true);
    }


    // download the activity files from the device
    public final void showDownloadPrompt(final Boolean show) {
        // Confirm it is connected.
        if (DeviceManager.DeviceInfo.state.equals("DISCONNECTED")) {

            // update view with not connected message
            if (view != null) {
                ((SettingsViewHolder) view).showNotConnectedMessage();
            }
        } else if (this.fragment != null && this.fragment.getActivity() != null) {
            // Only one saver stays registered: the previous one is removed from its connection's
            // result listeners before a new one is built on the scanner's current connection. Only
            // the DISCONNECTED state blocks this branch; any other state string continues, and
            // getScanner() must return a scanner.
            if (fileSaver != null && fileSaver.device != null)
                fileSaver.device.resultListeners.remove(fileSaver);
            fileSaver = new FileSaver(fragment.getActivity(), DeviceManager.getInstance().getScanner().bleConnection);
            fileSaver.resourceClass = StringIds.class;
            fileSaver.progressDrawable = fragment.getActivity().getResources().getDrawable(R.drawable.progressbar_4iiiicustom);
            // saver is a final copy, so the callback keeps this instance even after fileSaver is
            // replaced by a later call or cleared by onRequestFinished.
            final FileSaver saver = fileSaver;
            saver.mode = 2;
            // Stored as saver.onFinished. Both outcomes need completed to be true. With 0 files,
            // the "none" dialog appears only when show is true; otherwise a toast is shown and
            // lastFlightSync is set. saveDisconnectedState runs whether or not the download
            // completed.
            Runnable dismissCallback = new Runnable() {
                @Override
                public void run() {

                    // Ensure finished
                    if (saver.completed) {
                        if (saver.downloadedCount == 0) {
                            // Show no files.
                            if (show) {
                                if (view != null) {
                                    SettingsViewHolder viewHolder = (SettingsViewHolder) view;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(viewHolder.rootView.getContext(), R.style.Dialog4iiiiCustom));
                                    builder.setTitle(viewHolder.rootView.getContext().getString(R.string.filesave_download_title))
                                            .setMessage(viewHolder.rootView.getContext().getString(R.string.filesave_download_none_msg))
                                            .setCancelable(true);
                                    builder.show();
                                }
                            }
                        }
                        else {
                            // Show ok message in toast.
                            if (view != null && fragment != null && fragment.getActivity() != null) {
                                Toast toast = Toast.makeText(fragment.getActivity(), ((SettingsViewHolder) view).rootView.getContext().getString(R.string.viva_file_download_complete), Toast.LENGTH_SHORT);
                                toast.show();
                            }

                            // Set to one hour (3,600,000 ms) after now. For example, a sync that
                            // finishes at time t stores t + 3600000.
                            DeviceManager.DeviceInfo.lastFlightSync = System.currentTimeMillis()+ 3600000L;
                        }
                    }

                    DeviceManager.getInstance().saveDisconnectedState();
                }
            };

            // Register the saver with the connection and reset its transfer state
            BaseDirectoryTransfer service = saver.device;
            // Registration and reset happen only when the saver has a device. Without one,
            // onFinished is never set and beginTransfer is never called.
            if (service != null) {
                // Guards against adding the same saver to the listener list twice.
                if (!service.resultListeners.contains(saver))
                    service.resultListeners.add(saver);
                // Resets the transfer fields to their starting values: directoryIndex -1, no data
                // or header, and zero for both lengths and the crc.
                service.directoryIndex = -1;
                service.directoryData = null;
                service.header = null;
                service.receivedLength = 0;
                service.expectedLength = 0;
                service.crc = 0;
                // beginTransfer(0) runs only when transferState is 0. Any other value skips it,
                // but the fields above are reset either way.
                if (service.transferState == 0)
                    service.beginTransfer(0);
                // completed and downloadedCount start as false and 0, which are the values the
                // callback reads later.
                saver.timestamp = System.currentTimeMillis();
                saver.downloadedCount = 0;
                saver.onFinished = dismissCallback;
                saver.completed = false;
                saver.aborted = false;
                saver.running = false;
            }
        }
    }

    // Called if permission successful
    @Override
    public void onPermissionsGranted()
    {
        // Release resources
        if (this.permissionRequest != null)
            this.permissionRequest.release();
        // The checker is released before the token request, so the next onRequestCancelled builds
        // a new one.
        this.permissionRequest = null;

        // loginKey holds the user token only for the requestLoginKey call and is cleared right
        // after.
        DeviceManager.getInstance().getScanner().loginKey = UserProfileStore.getUserToken(this.fragment.getActivity());
        DeviceManager.getInstance().getScanner().requestLoginKey();
        DeviceManager.getInstance().getScanner().loginKey = null;

        // Can show prompt now
        showDownloadPrompt(true);
    }



    /**
     * Runs from the fragment's onDestroy. Afterwards fragment and view are null, so view-guarded
     * paths skip their UI. A download callback still pending after this shows nothing but still
     * sets lastFlightSync and saves state.
     */
    @Override
    public void onRequestStarted() {
        // Drop the references
        this.fragment = null;
        this.view = null;
        if (this.permissionRequest != null)
            this.permissionRequest.release();
        this.permissionRequest = null;
    }


    /**
     * Runs from onPause. It removes the current saver from its connection's result listeners,
     * forgets it, and clears DeviceManager's listener, undoing the registration made in
     * onRequestCancelled.
     */
    @Override
    public void onRequestFinished() {
        if (this.fileSaver != null)
        {
            BleService service = this.fileSaver.device;
            if (service != null && service.resultListeners.contains(this.fileSaver))
                service.resultListeners.remove(this.fileSaver);
            this.fileSaver = null;
        }
        DeviceManager.getInstance().listener = null;
    }

    /**
     * Runs from onResume. It refreshes the action bar and labels and registers as DeviceManager's
     * listener. Then it either downloads at once, when permissions are already held, or starts the
     * permission request.
     */
    @Override
    public void onRequestCancelled() {
        if (this.view != null) {
            ((SettingsViewHolder) view).updateActionBarTitle();
            if (this.fragment != null && this.fragment.getActivity() != null) {
                // The cast assumes the host activity is an AppCompatActivity.
                androidx.appcompat.app.ActionBar handle = ((AppCompatActivity) this.fragment.getActivity()).getSupportActionBar();
                if (handle != null)
                    ((SettingsViewHolder) view).updateActionBar(false, handle);
            }

            // The labels are reloaded from DeviceInfo, so a name changed elsewhere shows up after
            // resume.
            String _deviceName = DeviceManager.DeviceInfo.deviceName;
            String deviceVersion = DeviceManager.DeviceInfo.version;
            SettingsViewHolder viewHolder = (SettingsViewHolder) view;

            if (viewHolder.firmwareVersionLabel != null)
                viewHolder.firmwareVersionLabel.setText(deviceVersion);
            if (viewHolder.nameLabel != null)
                viewHolder.nameLabel.setText(_deviceName);

        }
        DeviceManager.getInstance().listener = this;

        DeviceSession2 info = DeviceManager.getInstance().getScanner().bleConnection;
        Boolean f1 = info.flag1;
        Boolean f2 = info.flag2;
        f1.toString();
        f2.toString();
        // Created only when absent, with this presenter as its PermissionGrantedListener.
        // onPermissionsGranted repeats the token request and then shows the prompt with show set
        // to true.
        if (this.permissionRequest == null) {
            this.permissionRequest = new PermissionChecker(this.fragment, this);
        }

        // When permissions are already held, the token request and download run directly with show
        // set to false, so resuming with nothing to fetch stays silent.
        if (this.permissionRequest.hasPermissions()) {
            DeviceManager.getInstance().getScanner().loginKey = UserProfileStore.getUserToken(this.fragment.getActivity());
            DeviceManager.getInstance().getScanner().requestLoginKey();
            DeviceManager.getInstance().getScanner().loginKey = null;

            // Already have permissions
            showDownloadPrompt(false);
        }
        else {
            // Initiate the request
            try
            {
                // An IllegalStateException from the request is swallowed, and the screen stays as
                // it is until the next resume tries again.
                BasePermissionRequest request = this.permissionRequest;
                this.fragment.getString(R.string.storage_permissions_rationale);
                request.requestPermissions();
            }
            catch (IllegalStateException ex)
            {
                // ignored
            }
        }
    }

    @Override
    public void sendText(String device, String latestVersion, String releaseNotes, String firmwareFile, String details) {
        this.deviceName = firmwareFile;
        this.firmwareVersion = releaseNotes;
        this.deviceAddress = latestVersion;
        // The update button is enabled and restyled only when this callback arrives, and only
        // while the holder still has a root view with a context and resources.
        if (view != null) {
            SettingsViewHolder viewHolder = (SettingsViewHolder) view;
            View rootView = viewHolder.rootView;
            if (rootView != null && rootView.getContext() != null && viewHolder.rootView.getResources() != null) {
                Button updateButton = viewHolder.firmwareUpdateButton;
                if (updateButton != null) {
                    updateButton.setEnabled(true);
                    updateButton.setClickable(true);
                    updateButton.setText(viewHolder.rootView.getContext().getString(R.string.power_settings_firmware_button_update_title));
                    updateButton.setBackground(viewHolder.rootView.getResources().getDrawable(R.drawable.accent_button_shape));
                }
            }
        }
    }

    /**
     * The other DeviceCommands callbacks are accepted and ignored.
     */
    @Override
    public void setFlag(String device, Boolean state) {}

    @Override
    public void sendCommand(String device, String name, ScanCallback2.DeviceType type, String address, String model, String version) {}

    @Override
    public void sendFloats(String device, float[] values) {}

    @Override
    public void sendFloatsTimed(String device, float[] values, float value, long timestamp) {}

    @Override
    public void sendQuery(String device, String name, ScanCallback2.DeviceType type, String address, String model, String version) {}

    @Override
    public void sendRequest(String device, String name, ScanCallback2.DeviceType type, String address, String model, String version) {}

    @Override
    public void sendNotify(String device, String name, ScanCallback2.DeviceType type, String address, String model, String version) {}

}
