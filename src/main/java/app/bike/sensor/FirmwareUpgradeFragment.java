package app.bike.sensor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;

import app.ble.profile.DeviceSession2;
import app.firmware.update.FirmwareListener;
import app.motion.codec.PacketCodec;
import app.net.ApiClient;

/**
 * Firmware update of the connected device: shows the installed and the offered version with the
 * release notes, fetches the firmware file from the update server and writes it to the device as
 * file 0xF000 over its file protocol, with the share sent shown. FirmwareDoneTask ends the update
 * when the device has taken the file; ActivityPoller leaves the screen when the file can't be had
 * or the transfer fails.
 */
public class FirmwareUpgradeFragment extends Fragment implements FirmwareListener {
    public String latestVersion = null;
    public String currentVersion = null;
    public String releaseNotes = null;
    public String firmwareFile = null;
    public String loggedInKey = null;
    public String deviceType = null;
    /** Runs when the update is no longer active, e.g. to disconnect so that the device restarts. */
    public Runnable pendingAction = null;
    public ProgressDialog progressDialog = null;
    public DeviceSession2 device = null;
    public boolean upgradeActive = false;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public void attachDevice(DeviceSession2 device) {
        this.device = device;
    }

    public void setUpgradeActive(boolean active) {
        if (upgradeActive && !active && pendingAction != null) {
            pendingAction.run();
        }
        upgradeActive = active;
    }

    public void setBusy(boolean busy) {
        if (busy && progressDialog == null && getActivity() != null) {
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.firmware_upgrade_title),
                    getString(R.string.firmware_upgrade_progress_msg), true, false);
        } else if (!busy && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_firmware_upgrade, container, false);
        ((TextView) root.findViewById(R.id.firmware_current_version)).setText(currentVersion);
        ((TextView) root.findViewById(R.id.firmware_latest_version)).setText(latestVersion);
        ((TextView) root.findViewById(R.id.firmware_release_notes)).setText(releaseNotes);
        root.findViewById(R.id.firmware_upgrade_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpgrade();
            }
        });
        return root;
    }

    /**
     * Asks the update server for the firmware file, saved in the cache folder.
     */
    public void startUpgrade() {
        if (upgradeActive || device == null || getActivity() == null) {
            return;
        }
        setUpgradeActive(true);
        setBusy(true);
        ApiClient client = new ApiClient("https://dev.example", this);
        HashMap<String, String> params = new HashMap<>();
        params.put("logged_in_key", loggedInKey);
        params.put("filename", firmwareFile);
        client.post(client.updateUrl, params, getActivity().getCacheDir().getPath());
    }

    /**
     * The file has been saved: it is written to the device, whose answer to the last frame runs
     * FirmwareDoneTask.
     */
    @Override
    public void onSuccess(String message) {
        try {
            byte[] firmware = Files.readAllBytes(new File(new JSONObject(message).getString("result")).toPath());
            device.readQueue = PacketCodec.readValue(firmware, 0);
            // the frame count, against which the session counts the share sent (its delay field)
            device.mode = device.readQueue.size();
            device.handler = handler;
            device.pendingAction = new Runnable() {
                @Override
                public void run() {
                    onTransferProgress();
                }
            };
            device.sendPacket(PacketCodec.buildHeader(firmware.length, 0xF000));
        } catch (JSONException | IOException e) {
            onError(e.getMessage());
        }
    }

    /**
     * Runs after each frame the device has taken and at the end of the transfer: the session's
     * delay holds the share sent in percent, 200 once the device has the file, -1 if it failed.
     */
    public void onTransferProgress() {
        if (!upgradeActive) {
            return;
        }
        if (device.delay == 200) {
            new FirmwareDoneTask(this).run();
        } else if (device.delay < 0) {
            fail(R.string.firmware_upgrade_transfer_failed_msg);
        } else if (progressDialog != null) {
            progressDialog.setMessage(getString(R.string.firmware_upgrade_progress_percent_msg, device.delay));
        }
    }

    @Override
    public void onError(String message) {
        fail(R.string.firmware_upgrade_failed_msg);
    }

    public void fail(int message) {
        setBusy(false);
        setUpgradeActive(false);
        if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
        handler.post(new ActivityPoller(this));
    }
}
