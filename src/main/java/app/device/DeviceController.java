/*
 * Drives one device link. connect opens a BLE session and a HeartRateDevice, then registers a
 * ResultListener that tracks link status, retries once with alternative UUIDs on status 6, and
 * asks for the firmware version once connected. Device replies fill the shared DeviceInfo, whose
 * processInfoKey calls back here to request a login key. HTTP replies arrive in onSuccess, and
 * pendingOp is the only thing tying a post to its reply, so each post sets it and onSuccess resets
 * it to -1 when it returns.
 */
package app.device;

import android.os.Handler;

import app.ble.profile.DeviceSession2;
import app.ble.profile.HeartRateDevice;
import app.ble.profile.MonitorClient;
import app.ble.profile.ResultListener;
import app.devices.DeviceManager;
import app.device.ui.DeviceCommands;
import app.firmware.update.FirmwareListener;
import app.net.ApiClient;

import app.motion.codec.PacketCodec;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceController implements FirmwareListener {

	/**
	 * Compared by exact string equality with the firmware version in DeviceInfo.processInfoKey to
	 * set the session's supportedVersion flag, so order does not matter.
	 */
	public static final String[] SUPPORTED_VERSIONS = new String[] {"1.2.0", "2.3.1", "1.3.0", "1.3.1", "1.3.3"};

	public DeviceCallback callback = null;
	public DeviceInfo deviceInfo = null;

	public DeviceSession2 bleConnection = null;
	public HeartRateDevice serialConnection = null;

	public ResultListener stateListener = null;
	/**
	 * Tells onSuccess which reply to expect: 0 after the newest-firmware post, 1 after the CMAC
	 * post, 2 for a reply carrying a result field, and 3 after DeviceInfo's user post; -1 means
	 * none.
	 */
	public int pendingOp = -1;

	public ApiClient httpClient = new ApiClient("https://dev.example", this);
	public boolean connected = false;
	public boolean firmwareRequested = false;
	/**
	 * While modernMode is true, the next status 6 failure triggers one retry with the alternative
	 * UUIDs, and legacyActive marks that this fallback is in use.
	 */
	public boolean modernMode = true;
	public boolean legacyActive = false;
	public String result = null;
	public String loginKey = null;

	/**
	 * Existing sessions are reused, so a new address only takes effect after disconnect has nulled
	 * them. callback must be a DeviceManager and deviceInfo must be set before any status arrives.
	 */
	public void connect(MonitorClient parent, String address) {
		this.connected = false;
		this.legacyActive = false;

		if (bleConnection == null) {
			bleConnection = new DeviceSession2(parent, address, null);
			bleConnection.addListener(deviceInfo);
		}
		bleConnection.setBusy(true, bleConnection.priority);

		if (serialConnection == null)
			serialConnection = new HeartRateDevice(parent, address, null);

		// Each callback runs three checks in order: disconnect, then connect, then firmware
		// request. Because the disconnect check runs first, it clears connected before the
		// firmware check. Example: status 0 with state 2 fails the disconnect test, marks the link
		// connected, then sends command 4.
		stateListener = new ResultListener() {
			@Override
			public void onValues(int result, int state) {
				String.format("status = %d, state = %d", result, state);
				if ((result == 0 && state == 0) || (result != 0 && state == 2) || result == 133) {
					String.format("\t---- Disconnected");

					connected = false;
					firmwareRequested = false;

					deviceInfo.reset();

					// new Handler() binds to the calling thread's Looper, so this callback must
					// run on a thread that has one; the UUID swap and re-register happen 500 ms
					// after the disconnect.
					if (modernMode && (result == 6)) {
						String.format("\t---- Disconnected -- Trying Legacy Mode");
						modernMode = false;
						legacyActive = true;

						bleConnection.disconnect();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								bleConnection.primaryKey = "00004111-0000-1000-8000-00805f9b34fb";
								bleConnection.secondaryKey = "00004321-0000-1000-8000-00805f9b34fb";
								bleConnection.initUuids();

								bleConnection.register(stateListener);
							}
						}, 500);
					} else {
						bleConnection.disconnect();

						if (result == 0x6) {
							modernMode = true;
							legacyActive = false;
						}

						((DeviceManager) callback).saveDeviceState();
						((DeviceManager) callback).saveDisconnectedState();
					}
				}

				if (result == 0 && state == 2) {
					String.format("\t++++ Connected");
					if (!connected) {
						connected = true;

						((DeviceManager) callback).saveDeviceState();
						((DeviceManager) callback).saveDisconnectedState();
					}
				}

				if (connected && !firmwareRequested) {
					String.format("\t++++ Get firmware version");

					// Once connected, modernMode is false, so a later status 6 disconnect takes
					// the plain branch, and that branch sets modernMode back to true.
					modernMode = false;

					firmwareRequested = true;
					deviceInfo.reset();
					byte[] version = PacketCodec.commandRequest(4);
					bleConnection.sendPacket(version);
				}
			}
		};

		bleConnection.register(stateListener);
	}

	public void disconnect() {
		if (bleConnection != null) {
			bleConnection.removeListener(deviceInfo);
			bleConnection.disconnect();
			bleConnection = null;
		}

		if (serialConnection != null) {
			serialConnection.disconnect();
			serialConnection = null;
		}

		connected = false;
		firmwareRequested = false;

		deviceInfo.reset();

		modernMode = true;
		legacyActive = false;
	}

	public boolean isReady() {
		return (deviceInfo != null &&
				(("3".equals(deviceInfo.model) ||
						"9".equals(deviceInfo.model))));
	}

	public boolean isFullyReady() {
		return (deviceInfo != null &&
				"3".equals(deviceInfo.model));
	}

	/**
	 * Does nothing unless the model is "3", the link is connected and a firmware version is known.
	 * With a login key, it asks the server for the newest firmware (pendingOp 0); without one, it
	 * sends command 3 to the device.
	 */
	public void requestLoginKey() {
		if (!isFullyReady())
			return;

		if (connected && deviceInfo.firmwareVersion != null && !"".equals(deviceInfo.firmwareVersion)) {

			if (loginKey != null && !"".equals(loginKey)) {

				HashMap<String, String> params = new HashMap<>();
				params.put("logged_in_key", loginKey);
				httpClient.post(httpClient.newestUrl, params, null);
				pendingOp = 0;

			} else {

				byte[] cmd = PacketCodec.commandRequest(3);
				bleConnection.sendPacket(cmd);

			}
		}
	}

	public final void sendStatusReport() {
		HashMap<String, String> params = new HashMap<>();
		params.put("logged_in_key", loginKey);
		params.put("422ser", deviceInfo.serial422);
		// Always fails: no device id is available for the report
		throw new NullPointerException();
	}

	@Override
	public void onSuccess(String result) {
		// An empty body after the user post (pendingOp 3) aborts the session transfer, and the
		// NullPointerException from a missing session is ignored. A non-empty reply under
		// pendingOp 3 matches no case below.
		if (result != null && result.length() == 0 && pendingOp == 0x03) {
			try {
				bleConnection.sendAbort();
			} catch (NullPointerException e) {}
			pendingOp = -1;
			return;
		}

		JSONObject json = null;

		try {
			json = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		if (json == null) {
			pendingOp = -1;
			return;
		}

		switch (pendingOp) {
			case 0:
				try {
					json = json.getJSONObject("update");
					if (json != null) {
						final String version = json.getString("version");
						// A different version while connected is reported through the manager's
						// DeviceCommands listener with the scanner session's address, and break
						// skips command 3; an equal version goes on to send command 3.
						if (!deviceInfo.firmwareVersion.equals(version) && connected) {
							final String ver = json.getString("version");
							final String detail = json.getString("releaseNotes");
							final String prefix = json.getString("filename");

							DeviceManager manager = (DeviceManager) callback;
							String address = manager.scanner.bleConnection.address;
							DeviceCommands updateListener = manager.listener;
							if (updateListener != null) {
								updateListener.sendText(address, ver, detail, prefix, "");
							}
							break;
						}

						try {
							bleConnection.sendPacket(PacketCodec.commandRequest(3));
						} catch (NullPointerException e) {}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				break;

			case 1:
				try {
					json = json.getJSONObject("viiiiva");
					if (json != null) {
						final String status = json.getString("cmac");
						if (!status.equals(deviceInfo.cmac)) {
							sendStatusReport();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				break;

			case 2:
				try {
					this.result = json.getString("result");
					pendingOp = -1;
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				break;
		}
		pendingOp = -1;
	}

	@Override
	public void onError(String result) {}

}
