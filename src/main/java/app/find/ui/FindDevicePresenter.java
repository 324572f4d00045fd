/*
 * Sends find-feature requests to a remote device service and keeps local flags in step. Each of
 * the four request methods stores the device type and serial, sets a request kind on the shared
 * ClientConfig, and sends the user token plus serial through its ApiClient. Replies come back
 * through the ApiListener methods, which read the stored type and serial and forward them to the
 * DeviceCallback. Because every request overwrites those fields, a reply is reported with the ids
 * of the latest request. Flag changes for the two power devices are written to DeviceManager's
 * static info and to shared preferences.
 */
package app.find.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.galmetix.app.gearconfig.R;
import com.google.android.gms.maps.model.LatLng;

import app.auth.ApiClient;
import app.auth.ApiListener;
import app.auth.ClientConfig;
import app.devices.DeviceManager;
import app.util.PacketCodec;
import app.user.profile.UserProfileStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FindDevicePresenter implements ApiListener {

    public FindDevicePresenter(Context aContext, DeviceCallback aListener) {
        context = aContext;
        listener = aListener;

        //build the api client manager here.....
        ClientConfig config = new ClientConfig();
        config.client = new ApiClient("https://api.example/service", config);
        apiClient = config;
        // The config reports API results back to this presenter through its listener.
        config.listener = this;
    }

    public String deviceType = null;
    public String serialNumber = null;
    public Context context  = null;
    public DeviceCallback listener = null;
    public ClientConfig apiClient = null;

    // Reads the find feature state for the device type and stores it for the given device
    public boolean isFindFeatureEnabled(List<HashMap<String, Object>> devices, String aDeviceType, String aDeviceMac, String aSerialNumber) {

        // Only types 7 and 10 are checked, against feature ids 23 and 16. The first entry with
        // that id decides: a status of Integer 1 gives true, anything else gives false, and no
        // such entry also gives false. When both mac and serial are given, the result is stored
        // through setChipEnabled. Any other type returns false and stores nothing.
        if (devices == null || aDeviceType == null) return false;

        if (aDeviceType.equals("7")) {
            for (HashMap<String, Object> device : devices) {

                // Every map scanned up to the match must hold an Integer feature_id, or unboxing
                // throws.
                int id = ((Integer) device.get("feature_id")).intValue();
                if ( id != 23 ) continue;

                // Integer.valueOf(1).equals is false for a null or non-Integer status, so a Long 1
                // counts as disabled.
                if (Integer.valueOf(1).equals(device.get("feature_status"))) {
                    boolean b = true;
                    if (aDeviceMac != null && aSerialNumber != null) {
                        setChipEnabled(aDeviceMac, aSerialNumber, b);
                    }
                    return b;
                }
                // The scan stops at the first entry with the id even when it is disabled, so later
                // duplicates are never consulted.
                break;
            }

            boolean b = false;
            if (aDeviceMac != null && aSerialNumber != null) {
                setChipEnabled(aDeviceMac, aSerialNumber, b);
            }
            return b;
        } else if (aDeviceType.equals("10")) {
            for (HashMap<String, Object> device : devices) {
                int id = ((Integer) device.get("feature_id")).intValue();
                if ( id != 16 ) continue;

                if (Integer.valueOf(1).equals(device.get("feature_status"))) {
                    boolean b = true;
                    if (aDeviceMac != null && aSerialNumber != null) {
                        setChipEnabled(aDeviceMac, aSerialNumber, b);
                    }
                    return b;
                }
                break;
            }

            boolean b = false;
            if (aDeviceMac != null && aSerialNumber != null) {
                setChipEnabled(aDeviceMac, aSerialNumber, b);
            }
            return b;
        }

        return false;
    }

    /**
     * Updates the chip flag only on the power device whose mac matches, trying PowerDeviceInfo
     * before OtherPowerDeviceInfo, and saves it under a per-device key. An unmatched mac changes
     * nothing.
     */
    public final void setChipEnabled(String aDeviceMac, String aSerialNumber, boolean aRegistered) {

        if (context == null) return;
        if (aDeviceMac == null || aSerialNumber == null) return;

        // Power meter case
        if (DeviceManager.PowerDeviceInfo.deviceMac != null && DeviceManager.PowerDeviceInfo.deviceMac.equals(aDeviceMac)) {
            DeviceManager.PowerDeviceInfo.chipEnabled = aRegistered;

            SharedPreferences.Editor prefs = PacketCodec.getEditor(context);
            if (prefs != null) {
                prefs.putBoolean("PWRDEVCHIPENB", DeviceManager.PowerDeviceInfo.chipEnabled);
                // commit writes synchronously, so the preference is saved before the method
                // returns.
                prefs.commit();
            }
        } else if (DeviceManager.OtherPowerDeviceInfo.deviceMac != null && DeviceManager.OtherPowerDeviceInfo.deviceMac.equals(aDeviceMac)) {
            DeviceManager.OtherPowerDeviceInfo.chipEnabled = aRegistered;

            SharedPreferences.Editor prefs = PacketCodec.getEditor(context);
            if (prefs != null) {
                prefs.putBoolean("PWROTHERDEVCHIPENB", DeviceManager.OtherPowerDeviceInfo.chipEnabled);
                prefs.commit();
            }
        }
    }

    /**
     * Same matching and saving as setChipEnabled, but for the server registration flag and its own
     * keys.
     */
    public final void setRegisteredServer(String aDeviceMac, String aSerialNumber, boolean aRegistered) {

        if (context == null) return;
        if (aDeviceMac == null || aSerialNumber == null) return;

        // Power meter case
        if (DeviceManager.PowerDeviceInfo.deviceMac != null && DeviceManager.PowerDeviceInfo.deviceMac.equals(aDeviceMac)) {
            DeviceManager.PowerDeviceInfo.registeredServer = aRegistered;

            SharedPreferences.Editor prefs = PacketCodec.getEditor(context);
            if (prefs != null) {
                prefs.putBoolean("PWRDEVREGSERVR", DeviceManager.PowerDeviceInfo.registeredServer);
                prefs.commit();
            }
        } else if (DeviceManager.OtherPowerDeviceInfo.deviceMac != null && DeviceManager.OtherPowerDeviceInfo.deviceMac.equals(aDeviceMac)) {
            DeviceManager.OtherPowerDeviceInfo.registeredServer = aRegistered;

            SharedPreferences.Editor prefs = PacketCodec.getEditor(context);
            if (prefs != null) {
                prefs.putBoolean("PWROTHERDEVREGSERVR", DeviceManager.OtherPowerDeviceInfo.registeredServer);
                prefs.commit();
            }
        }
    }

    public void deregisterDevice(String aDeviceType, String aSerialNumber) {

        // On missing input or client, the error is reported with the previously stored type and
        // serial, because the new ones are saved only after this check; context must be non-null
        // here.
        if (aDeviceType == null || aSerialNumber == null || apiClient == null) {
            if (listener != null) listener.onUnregisterError(deviceType, serialNumber, context.getString(R.string.find_device_unregister_error));
            return;
        }

        deviceType = aDeviceType;
        serialNumber = aSerialNumber;

        String token = UserProfileStore.getUserToken(context);
        String serial = aSerialNumber;

        // Request kind 1 is a DELETE with the token and serial to the deregistration URL.
        apiClient.requestKind = 1;
        HashMap<String, String> params = new HashMap<>();
        params.put("Token", token);
        params.put("serialnumber", serial);
        ApiClient client = apiClient.client;
        client.authToken = null;
        // The client's token is replaced with the current user's before each send.
        client.authToken = token;
        client.sendRequest("DELETE", client.deregistrationUrl, params, null);
    }

    /**
     * Follows deregisterDevice, but as request kind 5 with a GET to the device history URL; bad
     * input is reported as an unregister error.
     */
    public void fetchDeviceStatus(String aDeviceType, String aSerialNumber) {

        if (aDeviceType == null || aSerialNumber == null || apiClient == null) {
            if (listener != null) listener.onUnregisterError(deviceType, serialNumber, context.getString(R.string.find_device_unregister_error));
            return;
        }

        deviceType = aDeviceType;
        serialNumber = aSerialNumber;

        String token = UserProfileStore.getUserToken(context);
        String serial = aSerialNumber;

        apiClient.requestKind = 5;
        HashMap<String, String> params = new HashMap<>();
        params.put("Token", token);
        params.put("serialnumber", serial);
        ApiClient client = apiClient.client;
        client.authToken = null;
        client.authToken = token;
        client.sendRequest("GET", client.deviceHistoryUrl, params, null);
    }

    /**
     * Request kind 0 is a POST to the registration URL, and bad input here goes to onRegisterError
     * instead.
     */
    public void registerDevice(String aDeviceType, String aSerialNumber) {

        if (aDeviceType == null || aSerialNumber == null || apiClient == null) {
            if (listener != null) listener.onRegisterError(deviceType, serialNumber, context.getString(R.string.find_device_register_error));
            return;
        }
        deviceType = aDeviceType;
        serialNumber = aSerialNumber;

        final String token = UserProfileStore.getUserToken(context);
        // Reads the field just assigned, which equals aSerialNumber.
        String serial = serialNumber;

        apiClient.requestKind = 0;
        HashMap<String, String> params = new HashMap<>();
        params.put("Token", token);
        params.put("serialnumber", serial);
        ApiClient client = apiClient.client;
        client.authToken = null;
        client.authToken = token;
        client.sendRequest("POST", client.registrationUrl, params, null);
    }

    /**
     * Request kind 4 is a POST to the lost-platform URL that adds the flag as true or false under
     * status; bad input is reported as an unregister error.
     */
    public void updateDeviceStatus(String aDeviceType, String aSerialNumber, boolean aStatus) {

        if (aDeviceType == null || aSerialNumber == null || apiClient == null) {
            if (listener != null) listener.onUnregisterError(deviceType, serialNumber, context.getString(R.string.find_device_unregister_error));
            return;
        }
        deviceType = aDeviceType;
        serialNumber = aSerialNumber;

        String token = UserProfileStore.getUserToken(context);
        String serial = aSerialNumber;
        String status = String.valueOf(aStatus);

        apiClient.requestKind = 4;
        HashMap<String, String> params = new HashMap<>();
        params.put("Token", token);
        params.put("serialnumber", serial);
        params.put("status", status);
        ApiClient client = apiClient.client;
        client.authToken = null;
        client.authToken = token;
        client.sendRequest("POST", client.platformLostUrl, params, null);
    }

    /**
     * An inner class, so each record reads the presenter's current serialNumber when it is built.
     */
    public class DeviceRecord {

        public Date timestamp = null;
        public LatLng location = null;
        public String deviceModel = null;


        public DeviceRecord(double aLatitude, double aLongitude, String aTimestamp, String aSerial, int aMaintainDays) {

            // A location is kept only when both coordinates are nonzero, so a point with either at
            // 0.0 has none.
            if (aLatitude != 0.0 && aLongitude != 0.0) {
                location = new LatLng(aLatitude, aLongitude);
            }
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // A parse failure, including a null string, is caught and leaves timestamp null.
            try {
                timestamp = formatter.parse(aTimestamp);
            } catch (Exception e) {
                e.printStackTrace();
                timestamp = null;
            }

            // aSerial must be non-null here. If the stored serial contains it, ignoring case, the
            // model name comes from whichever power device has exactly the stored serial.
            // Otherwise deviceModel stays null.
            if (serialNumber != null) {
                // case: this serial and serial from server is the same
                if (serialNumber.toUpperCase().contains(aSerial.toUpperCase()) || serialNumber.toUpperCase().equals(aSerial.toUpperCase())) {
                    if (serialNumber.equals(DeviceManager.PowerDeviceInfo.serialNumber)) {
                        deviceModel = DeviceManager.PowerDeviceInfo.deviceName;
                    } else if (serialNumber.equals(DeviceManager.OtherPowerDeviceInfo.serialNumber)) {
                        deviceModel = DeviceManager.OtherPowerDeviceInfo.deviceName;
                    }
                }
            }
        }
    }

    /**
     * Implemented by the screen showing results; deviceRecords is null when a load fails.
     */
    public interface DeviceCallback {
        void onDeviceUpdated(String deviceType, String serial, String message);
        void onDevicesLoaded(String deviceType, String aSerial, String message, List<DeviceRecord> deviceRecords);
        void onRegisterError(String deviceType, String serial, String message);
        void onUnregisterError(String deviceType, String serial, String message);
    }

    // API callback methods, reported to the listener
    @Override
    public void onRegisterFailed(String message) {

        // The two exact server texts set or clear the registration flag, and every message is then
        // forwarded; message must be non-null. The stored deviceType goes in as the mac argument,
        // so a flag changes only when it equals a power device's mac.
        if (message.equals("[\"Already registered\"]")) {

            setRegisteredServer(deviceType, serialNumber, true);

        }
        if (message.equals("[\"Registered to another user\"]")) {

            setRegisteredServer(deviceType, serialNumber, false);
        }

        // notify error on find devices
        if (listener != null) listener.onRegisterError(deviceType, serialNumber, message);
    }

    @Override
    public void onUnregisterFailed(String message) {
        if (listener != null) listener.onUnregisterError(deviceType, serialNumber, message);
    }

    @Override
    public void onDevicesLoadFailed(String message) {
        // Load failures go through onDevicesLoaded with the message and null records rather than
        // an error callback.
        if (listener != null) listener.onDevicesLoaded(deviceType, serialNumber, message, null);
    }
}
