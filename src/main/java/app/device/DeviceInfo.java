/*
 * Holds the identifiers and status a device reports and turns each change into the next protocol
 * step. onDataChanged reads at most one key from a battery/model/name chain and one from a
 * version/serial/CMAC/write-status chain, stores the changed values, saves state through the
 * DeviceManager, and passes version and serial changes to processInfoKey. processInfoKey then
 * drives the controller's session: after the 422 version it sets the time format and enables
 * services, and once all four identifiers are known it posts them to the server.
 */
package app.device;

import app.ble.profile.BaseDirectoryTransfer;
import app.devices.DeviceManager;
import app.motion.protocol.DataListener;
import app.motion.protocol.DataSource;

import app.motion.codec.PacketCodec;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DeviceInfo implements DataListener {

	public String firmwareVersion = "";
	public String version822 = "";
	public String serial422 = "";
	public String serial822 = "";
	public String cmac = "";
	public String model = "";
	public String gapName = "";
	public int sensorReading = 0;
	/**
	 * reset and a failed battery read both restore 0xFF, and getBatteryLevel returns it unchanged
	 * as 255.
	 */
	public int batteryLevel = 0xFF;
	public String connectionId = null;

	public DeviceController controller = null;
	public DeviceCallback listener = null;

	/**
	 * gapName is left as it is. Clearing firmwareVersion makes the next v422 report count as a
	 * change.
	 */
	public void reset() {
		firmwareVersion = "";
		version822 = "";
		serial422 = "";
		serial822 = "";
		cmac = "";
		model = "";
		sensorReading = 0;
		batteryLevel = 0xFF;
		connectionId = null;
	}

	public int getBatteryLevel() {
		return (batteryLevel <= 0 ? 0 : batteryLevel);
	}

	public final void processInfoKey(String key) {
		DeviceController theController = controller;

		// supportedVersion is recomputed only while serial422 is empty or the fallback is active;
		// for example "1.3.1" sets it true and "1.3.2" sets it false.
		if ("v422".equals(key)) {
			if (theController.deviceInfo.firmwareVersion != null &&
					(theController.deviceInfo.serial422 == null || "".equals(theController.deviceInfo.serial422) || theController.legacyActive)) {

				theController.bleConnection.supportedVersion = false;
				for (String version : DeviceController.SUPPORTED_VERSIONS) {
					if (version.equals(theController.deviceInfo.firmwareVersion)) {

						theController.bleConnection.supportedVersion = true;
						break;
					}
				}

			}

			if (!theController.legacyActive && (theController.deviceInfo.serial422 == null || "".equals(theController.deviceInfo.serial422))) {

				if ("-.-.-".equals(theController.deviceInfo.firmwareVersion)) {

					theController.bleConnection.enableBattery();
					theController.bleConnection.enableGap();

				} else {
					// Only major and minor choose the time format: "1.11.0" gives 1 and 11, so
					// legacy format, while "1.12.0" and "2.0.0" do not. Fewer than three parts or
					// a non-numeric part leave both at 0, which also selects legacy format.
					String[] parts = theController.deviceInfo.firmwareVersion.split("\\.");
					int f1 = 0;
					int f2 = 0;

					if (parts.length >= 3) {
						try {
							f1 = Integer.valueOf(parts[0]);
							f2 = Integer.valueOf(parts[1]);
						} catch (NumberFormatException e) {
							f1 = f2 = 0;
						}
					}

					if ((f1 <= 1) && ((f1 != 1) || (f2 <= 11))) {
						theController.bleConnection.legacyTimeFormat = true;
						theController.bleConnection.sendTime(System.currentTimeMillis());
					} else {
						theController.bleConnection.legacyTimeFormat = false;
						theController.bleConnection.sendTime(System.currentTimeMillis());
					}

					// Device Information service, model number characteristic
					BaseDirectoryTransfer transfer = theController.bleConnection;
					transfer.gatt.readCharacteristic(transfer, "0000180a-0000-1000-8000-00805f9b34fb", "00002a24-0000-1000-8000-00805f9b34fb");
					theController.bleConnection.enableBattery();
					theController.bleConnection.enableGap();

					theController.bleConnection.sendPacket(PacketCodec.commandRequest(6));

				}

			} else if (theController.legacyActive && "".equals(theController.deviceInfo.serial422)) {
				// In the fallback with no serial yet, model is forced to "3" so that
				// requestLoginKey passes its isFullyReady check.
				theController.deviceInfo.model = "3";
				theController.requestLoginKey();
			}

		} else if ("v822".equals(key)) {
			theController.bleConnection.sendPacket(PacketCodec.commandRequest(5));

		} else if ("s422".equals(key)) {
			// An unknown model is likewise taken as "3". In the fallback, the login key is
			// requested even when a model is already set.
			if (theController.deviceInfo != null && "".equals(theController.deviceInfo.model)) {
				theController.deviceInfo.model = "3";
				theController.requestLoginKey();
			} else if (theController.legacyActive) {
				theController.requestLoginKey();
			}

		} else if ("s822".equals(key)) {
			// Posts only when connected, logged in, model "3" and all four identifiers are
			// non-empty. pendingOp 3 makes an empty reply abort the transfer in
			// DeviceController.onSuccess.
			if (!theController.connected || theController.loginKey == null || "".equals(theController.loginKey)) {
				return;
			}

			if (!theController.isFullyReady() || "".equals(theController.deviceInfo.firmwareVersion) || "".equals(theController.deviceInfo.version822) || "".equals(theController.deviceInfo.serial422) || "".equals(theController.deviceInfo.serial822))
				return;

			HashMap<String, String> params = new HashMap<>();
			params.put("logged_in_key", theController.loginKey);
			params.put("422ver", theController.deviceInfo.firmwareVersion);
			params.put("422ser", theController.deviceInfo.serial422);
			params.put("822ver", theController.deviceInfo.version822);
			params.put("822ser", theController.deviceInfo.serial822);
			try {
				throw new Exception("");
			} catch (Exception ex) {
				params.put("ios_id", null);
			}
			theController.httpClient.post(theController.httpClient.userUrl, params, null);
			theController.pendingOp = 3;
		}
	}

	@Override
	public void onDataChanged(final DataSource data) {
		// Each if/else-if chain handles at most one key per event, in the listed order, so an
		// event with both v422 and s422 only updates the version.
		Set<String> dataKeys = data.getKeys();
		if (dataKeys.contains("afstatus")) {
			byte[] arr = data.getBytes("afstatus");
			byte second = arr[1];
			byte third = arr[2];
			byte fourth = arr[3];
			byte fifth = arr[4];
			byte first = arr[0];
			byte firstAgain = arr[0];
		}

		if (dataKeys.contains("lvlbat")) {
			try {
				int theLevel = data.getInt("lvlbat") & 0xff;
				if (theLevel < 0)
					theLevel = 0;

				// The level is stored only when a listener is set and the value has changed.
				if (listener != null && batteryLevel != theLevel) {
					batteryLevel = theLevel;

					DeviceManager theListener = (DeviceManager) listener;
					theListener.saveDeviceState();
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				batteryLevel = 0xFF;
			} catch (NullPointerException e) {
				batteryLevel = 0xFF;
			}

		} else if (dataKeys.contains("moddinfo")) {
			String.format("device info model: %s", new String(data.getBytes("moddinfo")));
			// Decoded with the platform default charset. This value gates isReady and
			// isFullyReady.
			model = new String(data.getBytes("moddinfo"));
			((DeviceManager) listener).saveDeviceState();

		} else if (dataKeys.contains("dngap")) {
			String.format("GAP info name: %s", new String(data.getBytes("dngap")));
			gapName = new String(data.getBytes("dngap"));
			if (listener != null && !"".equals(gapName)) {
				((DeviceManager) listener).saveDeviceState();
			}
		}

		if (dataKeys.contains("v422")) {
			String theVersion = data.getString("v422");
			String.format("Found version info: %s", theVersion);

			// Each version or serial branch acts only on a change, so a repeated report neither
			// saves state nor repeats the processInfoKey step.
			if (!theVersion.equals(firmwareVersion)) {
				firmwareVersion = theVersion;
				((DeviceManager) listener).saveDeviceState();

				processInfoKey("v422");
			}

		} else if (dataKeys.contains("v822")) {
			String theVersion = data.getString("v822");
			String.format("Found version info: %s", theVersion);

			if (!theVersion.equals(version822)) {
				version822 = theVersion;
				((DeviceManager) listener).saveDeviceState();

				processInfoKey("v822");
			}

		} else if (dataKeys.contains("s422")) {
			String theSerial = data.getString("s422");
			String.format("Found serial info: %s", theSerial);

			if (!theSerial.equals(serial422)) {
				serial422 = theSerial;

				byte[] rawSerial = data.getBytes("s422");
				if (rawSerial != null) {
					if (rawSerial.length >= 2) {
						// Little-endian value of the first two raw bytes: 0x34 then 0x12 gives
						// 0x1234, which is 4660.
						sensorReading = (rawSerial[0] & 0xff) | ((rawSerial[1] & 0xff) << 8);
					}
				}
				((DeviceManager) listener).saveDeviceState();

				processInfoKey("s422");
			}

		} else if (dataKeys.contains("s822")) {
			String theSerial = data.getString("s822");
			String.format("Found serial info: %s", theSerial);

			if (!theSerial.equals(serial822)) {
				serial822 = theSerial;
				((DeviceManager) listener).saveDeviceState();

				processInfoKey("s822");
			}

		} else if (dataKeys.contains("cmac")) {
			String theCmac = data.getString("cmac");
			String.format("Found CMAC info: %s", theCmac);

			if (!theCmac.equals(cmac)) {
				cmac = theCmac;
				((DeviceManager) listener).saveDeviceState();

				DeviceController theController = controller;

				// Posted on each CMAC change. pendingOp 1 makes onSuccess compare the server's
				// cmac and call sendStatusReport on a mismatch.
				HashMap<String, String> params = new HashMap<>();
				params.put("logged_in_key", theController.loginKey);
				params.put("422ser", theController.deviceInfo.serial422);
				theController.httpClient.post(theController.httpClient.cmacUrl, params, null);
				theController.pendingOp = 1;
			}

		} else if (dataKeys.contains("wstatus") && data.getInt("wstatus") != -1 && connectionId != null) {
			// Runs only while connectionId is set and then clears it, so a write status is handled
			// once per connectionId. The controller's result is used as a file path to delete.
			data.getInt("wstatus");

			DeviceController theController = controller;
			if (theController.result != null) {
				File file = new File(theController.result);
				if (file.exists()) {
					file.delete();
				}
				theController.result = null;
			}
			if (theController.bleConnection != null)
				theController.bleConnection.retryDelay = -1;

			connectionId = null;
		}
	}
}
