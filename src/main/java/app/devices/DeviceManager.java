/*
 * Keeps one shared manager that builds, links and saves the app's device connections: a
 * DeviceController for the heart-rate monitor, two DeviceSession objects for power meters and a
 * TrainerConnector. Each getter builds its connection and info object on the first call, links the
 * two to each other, and sets this manager as their callback, listener or controller, so those
 * objects report back here. The save methods copy the static nested device records and live
 * connection fields into SharedPreferences. saveDeviceState() and onDeviceStatus() then pass the
 * status on to the DeviceCommands listener. Set activity before building the power sessions or
 * saving, and deviceName before getScanner(), because each is read only at that point.
 */
package app.devices;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import app.ble.profile.MonitorClient;
import app.ble.profile.ScanCallback2;
import app.device.DeviceCallback;
import app.device.DeviceController;
import app.device.calibration.DeviceInfoHandler;
import app.device.calibration.DeviceListener;
import app.device.calibration.DeviceSession;
import app.device.ui.DeviceCommands;
import app.find.ui.FindDevicePresenter;
import app.trainer.ble.Sensor2;
import app.trainer.ble.TrainerConnector;
import app.util.PacketCodec;

public class DeviceManager implements DeviceCallback, DeviceListener, Sensor2 {

    /**
     * Shared manager: getInstance() builds it on the first call and returns the same object while
     * this field stays non-null. Setting the field to null makes the next call build a fresh
     * manager with no connections.
     */
    public static DeviceManager instance = null;

    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();

        }
        return instance;
    }

    /**
     * Every save method and onDeviceStatus() return at once while this is null.
     * getBluetoothManager() also needs it, and so does reading the app's package info when a power
     * session is first built.
     */
    public Activity activity = null;

    /**
     * Receives device status, the BCP flag and sample data. Each call to it is skipped while it is
     * null.
     */
    public DeviceCommands listener = null;
    public String sessionId = null;

    public MonitorClient bluetoothManager = null;

    /**
     * deviceName is copied into the scanner's loginKey only when getScanner() first builds the
     * scanner. A name set later does not reach a scanner that already exists.
     */
    public DeviceController scanner = null;
    public app.device.DeviceInfo heartRateDevice = null;
    public String deviceName = null;

    /**
     * Paired with flightDetails. Although named for flight, their values feed the PWRDEV keys and
     * PowerDeviceInfo, not the FLIGHTDEV keys.
     */
    public DeviceSession flightConnection = null;
    public DeviceInfoHandler flightDetails = null;

    /**
     * Paired with otherDetails for the second power meter. Their values feed the PWROTHER keys and
     * OtherPowerDeviceInfo.
     */
    public DeviceSession otherConnection = null;
    public DeviceInfoHandler otherDetails = null;

    /**
     * The connector behind the FLIGHTDEV keys. saveFlightState() reads its serviceCReady flag and
     * the values in sensorDetails.
     */
    public TrainerConnector sensor = null;
    public app.trainer.ble.DeviceInfo sensorDetails = null;

    /**
     * Lazily builds the connector. A sensorDetails assigned beforehand is reused, not replaced.
     * The info object and the connector are then linked both ways, so each can reach the other.
     * Later calls return the same connector untouched.
     */
    public TrainerConnector getSensor() {
        if (sensor == null) {
            sensor = new TrainerConnector();
            if (sensorDetails == null) {
                sensorDetails = new app.trainer.ble.DeviceInfo();
            }
            sensorDetails.callback = sensor;
            sensor.flightData = sensorDetails;
            // Sets this manager as the connector's controller, so the connector can call back into
            // it.
            sensor.controller = this;
        }
        return sensor;

    }

    /**
     * Same lazy pattern as getSensor(), but this manager becomes the listener of both the handler
     * and the session. The app's package info is attached only if activity is set at the moment
     * the session is first built. A session built earlier never gets it, because this block runs
     * once.
     */
    public DeviceSession getFlightConnection() {
        if (flightConnection == null) {
            flightConnection = new DeviceSession();
            if (flightDetails == null) {
                flightDetails = new DeviceInfoHandler();
            }
            flightDetails.device = flightConnection;
            flightDetails.listener = this;
            flightConnection.deviceInfo = flightDetails;
            flightConnection.calibrationListener = this;

            try {
                // Each step of the chain is checked, so a missing application or package manager
                // leaves packageInfo null instead of throwing.
                if (activity != null && activity.getApplication() != null && activity.getApplication().getPackageManager() != null) {
                    flightConnection.packageInfo = activity.getApplication().getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0);
                }
            } catch (PackageManager.NameNotFoundException nnf) {
                // An unknown package name also leaves packageInfo null, and the build still
                // returns the session.
                nnf.getLocalizedMessage();
            }
        }
        return flightConnection;
    }

    /**
     * Mirror of getFlightConnection() with its own DeviceInfoHandler. Both sessions report to this
     * same manager, and onDeviceStatus() tells them apart by the MAC address it receives.
     */
    public DeviceSession getOtherConnection() {
        if (otherConnection == null) {
            otherConnection = new DeviceSession();
            if (otherDetails == null) {
                otherDetails = new DeviceInfoHandler();
            }
            otherDetails.device = otherConnection;
            otherDetails.listener = this;
            otherConnection.deviceInfo = otherDetails;
            otherConnection.calibrationListener = this;
            try {
                if (activity != null && activity.getApplication() != null && activity.getApplication().getPackageManager() != null) {
                    otherConnection.packageInfo = activity.getApplication().getPackageManager().getPackageInfo(activity.getApplication().getPackageName(), 0);
                }
            } catch (PackageManager.NameNotFoundException nnf) {
                nnf.getLocalizedMessage();
            }
        }
        return otherConnection;

    }

    /**
     * Returns null until activity is set. The first call after that fetches the MonitorClient for
     * the application context and keeps it for later calls.
     */
    public MonitorClient getBluetoothManager() {
        if (bluetoothManager == null && activity != null) {
            bluetoothManager = MonitorClient.getInstance( activity.getApplicationContext());
        }
        return bluetoothManager;
    }

    /**
     * Builds the heart-rate controller and its DeviceInfo on the first call. It links them both
     * ways, sets this manager as both callback and listener, and hands over the current
     * deviceName.
     */
    public DeviceController getScanner() {
        if (scanner == null) {
            scanner = new DeviceController();
            if (heartRateDevice == null) {
                heartRateDevice = new app.device.DeviceInfo();
            }
            heartRateDevice.controller = scanner;
            heartRateDevice.listener = this;
            scanner.deviceInfo = heartRateDevice;
            scanner.callback = this;
            scanner.loginKey = deviceName;
        }

        return scanner;
    }

    /**
     * Builds the heart-rate, power and trainer connections with their info objects.
     */
    public void initDevices() {
        // Calling this again changes nothing, since each getter builds only while its field is
        // null. Set activity first, or the two sessions get no package info.
        getScanner();
        getFlightConnection();
        getOtherConnection();
        getSensor();
    }

    // Saves the flight device values (mvpv, wheel, state, battery) to the preferences
    public void saveFlightState() {
        if (this.activity == null) {
            return;
        }
        // getEditor() may return null, and then nothing is written for this call.
        SharedPreferences.Editor editor = PacketCodec.getEditor(this.activity);
        if (editor != null) {
            // A missing name is saved as an empty string. The MAC is passed as is, and a null
            // value makes the editor remove that key.
            editor.putString("FLIGHTDEVNAME", FlightDeviceInfo.deviceName != null ? FlightDeviceInfo.deviceName : "");
            editor.putString("FLIGHTDEVMAC", FlightDeviceInfo.deviceMac);

            // With no device name all detail keys are blanked. With a name they are written only
            // when sensorDetails exists; otherwise the values from an earlier save stay.
            // FLIGHTDEVANTID is only ever blanked here.
            if (FlightDeviceInfo.deviceName == null) {

                editor.putString("FLIGHTDEVMVPV", "");
                editor.putString("FLIGHTDEVWHEEL", "");
                editor.putString("FLIGHTDEVANTID", "");
                editor.putString("FLIGHTDEVSTATE", "");
                editor.putString("FLIGHTDEVBATTERY", "");
            } else {
                if (this.sensorDetails != null) {
                    editor.putString("FLIGHTDEVMVPV", String.valueOf(this.sensorDetails.mvpv));
                    editor.putString("FLIGHTDEVWHEEL", String.valueOf(this.sensorDetails.wheelRevs));
                    // State is CONNECTED or DISCONNECTED, taken from the connector's serviceCReady
                    // flag.
                    editor.putString("FLIGHTDEVSTATE", this.sensor.serviceCReady ? "CONNECTED" : "DISCONNECTED");
                    editor.putString("FLIGHTDEVBATTERY", String.valueOf(this.sensorDetails.level));
                }
            }
            // commit() writes all pending keys at once, synchronously, on the calling thread.
            editor.commit();
        }
    }

    // Saves both power devices to the preferences
    public void savePowerState() {
        if (this.activity == null) {
            return;
        }
        SharedPreferences.Editor editor = PacketCodec.getEditor(this.activity);
        if (editor != null) {
            // Primary power meter first. Its details come from flightDetails and flightConnection.
            editor.putString("PWRDEVNAME", PowerDeviceInfo.deviceName != null ? PowerDeviceInfo.deviceName : "");
            editor.putString("PWRDEVMAC", PowerDeviceInfo.deviceMac);
            editor.putString("PWRDEVPRANTID", PowerDeviceInfo.prantId != null ? PowerDeviceInfo.prantId : "");

            if (PowerDeviceInfo.deviceName == null) {
                editor.putString("PWRDEVSN", "");
                editor.putString("PWRDEVDEVMODEL", "");
                editor.putString("PWRDEVDEVANTID", "");
                editor.putString("PWRDEVDEVSTATE", "");
                editor.putString("PWRDEVDEVBATTERY", "");
                editor.putString("PWRDEVDEVVERSION", "");
            } else {
                // Details are written only when the handler holds a non-empty serial number and
                // the session exists. Otherwise the keys keep their earlier values, except that a
                // null name blanks them in the branch above.
                if (this.flightDetails != null && !flightDetails.serialInfo.equals("") && this.flightConnection != null) {
                    editor.putString("PWRDEVSN", this.flightDetails.serialInfo);
                    editor.putString("PWRDEVDEVANTID", String.valueOf(this.flightDetails.serialCode));
                    editor.putString("PWRDEVDEVSTATE", this.flightConnection.connected ? "CONNECTED" : "DISCONNECTED");
                    editor.putString("PWRDEVDEVBATTERY", String.valueOf(this.flightDetails.batteryLevel));
                    editor.putString("PWRDEVDEVMODEL", this.flightDetails.modelInfo);
                    editor.putString("PWRDEVDEVVERSION", this.flightDetails.versionInfo);

                }
            }
            // These three flags are written on every call, whether or not a device name is set.
            editor.putBoolean("PWRDEVREGSERVR", PowerDeviceInfo.registeredServer);
            editor.putBoolean("PWRDEVCHIPENB", PowerDeviceInfo.chipEnabled);
            editor.putBoolean("PWRDEVMRKLST", PowerDeviceInfo.markerListed);

            // Second meter, laid out the same way with PWROTHER keys. Its prant id goes under
            // PWRDEVOTHERPRANTID, the same key that onDeviceStatus() uses.
            editor.putString("PWROTHERDEVNAME", OtherPowerDeviceInfo.deviceName != null ? OtherPowerDeviceInfo.deviceName : "");
            editor.putString("PWROTHERDEVMAC", OtherPowerDeviceInfo.deviceMac);
            editor.putString("PWRDEVOTHERPRANTID", OtherPowerDeviceInfo.prantId != null ? OtherPowerDeviceInfo.prantId : "");

            if (OtherPowerDeviceInfo.deviceName == null) {
                editor.putString("PWROTHERDEVSN", "");
                editor.putString("PWROTHERDEVMODEL", "");
                editor.putString("PWROTHERDEVANTID", "");
                editor.putString("PWROTHERDEVSTATE", "");
                editor.putString("PWROTHERDEVBATTERY", "");
                editor.putString("PWROTHERDEVVERSION", "");
            } else {
                if (this.otherDetails != null && !otherDetails.serialInfo.equals("") && this.otherConnection != null) {
                    editor.putString("PWROTHERDEVSN", this.otherDetails.serialInfo);
                    editor.putString("PWROTHERDEVANTID", String.valueOf(this.otherDetails.serialCode));
                    editor.putString("PWROTHERDEVSTATE", this.otherConnection.connected ? "CONNECTED" : "DISCONNECTED");
                    editor.putString("PWROTHERDEVBATTERY", String.valueOf(this.otherDetails.batteryLevel));
                    editor.putString("PWROTHERDEVMODEL", this.otherDetails.modelInfo);
                    editor.putString("PWROTHERDEVVERSION", this.otherDetails.versionInfo);

                }
            }
            editor.putBoolean("PWROTHERDEVREGSERVR", OtherPowerDeviceInfo.registeredServer);
            editor.putBoolean("PWROTHERDEVCHIPENB", OtherPowerDeviceInfo.chipEnabled);
            editor.putBoolean("PWROTHERDEVMRKLST", OtherPowerDeviceInfo.markerListed);


            editor.commit();
        }
    }

    // Saves the heart rate device to the preferences and notifies the listener
    public void saveDeviceState() {
        if (this.activity == null) {
            return;
        }
        SharedPreferences.Editor editor = PacketCodec.getEditor(this.activity);
        if (editor != null) {
            // Heart-rate device record, read from the static DeviceInfo and from heartRateDevice.
            editor.putString("DEVNAME", DeviceInfo.deviceName != null ? DeviceInfo.deviceName : "");
            editor.putString("DEVMAC", DeviceInfo.deviceMac);

            // With no name, only DEVSN is blanked here. The other detail keys keep whatever an
            // earlier save left.
            if (DeviceInfo.deviceName == null) {
                editor.putString("DEVSN", "");
            } else {
                // A non-empty serial number means the device details have been read. The same
                // values are then copied into the static DeviceInfo, so getSerialNumber() and the
                // listener call below see them.
                if (this.heartRateDevice != null && !"".equals(this.heartRateDevice.serial422)) {
                    editor.putString("DEVSN", this.heartRateDevice.serial422);
                    editor.putString("DEVANTID", String.valueOf(this.heartRateDevice.sensorReading));
                    editor.putString("DEVBATTERY", String.valueOf(this.heartRateDevice.getBatteryLevel()));
                    editor.putString("DEVMODEL", this.heartRateDevice.model);
                    editor.putString("DEVVERSION", this.heartRateDevice.firmwareVersion);
                    //Update active device.
                    DeviceInfo.serialNumber = this.heartRateDevice.serial422;
                    DeviceInfo.version = this.heartRateDevice.firmwareVersion;
                    DeviceInfo.battery = String.valueOf(this.heartRateDevice.getBatteryLevel());
                    DeviceInfo.model = this.heartRateDevice.model;
                    DeviceInfo.antennaId = String.valueOf(this.heartRateDevice.sensorReading);
                }
            }
            // DEVSTATE and DeviceInfo.state are refreshed only once the scanner exists. Otherwise
            // the previous state stays and is what gets sent to the listener.
            if (this.scanner != null) {
                editor.putString("DEVSTATE", this.scanner.connected ? "CONNECTED" : "DISCONNECTED");
                DeviceInfo.state = this.scanner.connected ? "CONNECTED" : "DISCONNECTED";
            }
            // Sync and scan settings are saved on every call, with defaults 0, true, false and
            // true until changed.
            editor.putLong("FSLAST", DeviceInfo.lastFlightSync);
            editor.putBoolean("FSAUTO", DeviceInfo.autoFlightSync);
            editor.putBoolean("SCANEX", DeviceInfo.scanEnabled);
            editor.putBoolean("TAPFIRST", DeviceInfo.tapFirst);
            editor.commit();
        }
        // The listener is told even when the editor was null, using whatever DeviceInfo holds at
        // this point. Its name and antennaId may still be null.
        if (this.listener != null) {
            this.listener.sendCommand(DeviceInfo.deviceName, DeviceInfo.antennaId, ScanCallback2.DeviceType.HEARTRATEMONITOR,
                    DeviceInfo.state, DeviceInfo.battery, DeviceInfo.deviceMac);
        }

    }

    // Saves the heart rate device to the preferences
    public void saveDisconnectedState() {
        if (this.activity == null) {
            return;
        }
        SharedPreferences.Editor editor = PacketCodec.getEditor(this.activity);
        if (editor != null) {
            editor.putString("DEVNAME", DeviceInfo.deviceName != null ? DeviceInfo.deviceName : "");
            editor.putString("DEVMAC", DeviceInfo.deviceMac);

            // Unlike saveDeviceState(), a missing name blanks five detail keys; DEVVERSION is not
            // among them. This method also copies nothing into DeviceInfo and notifies no
            // listener.
            if (DeviceInfo.deviceName == null) {
                editor.putString("DEVSN", "");
                editor.putString("DEVMODEL", "");
                editor.putString("DEVANTID", "");
                editor.putString("DEVSTATE", "");
                editor.putString("DEVBATTERY", "");
            } else {
                if (this.heartRateDevice != null && !"".equals(this.heartRateDevice.serial422)) {

                    editor.putString("DEVSN", this.heartRateDevice.serial422);
                    editor.putString("DEVANTID", String.valueOf(this.heartRateDevice.sensorReading));
                    editor.putString("DEVSTATE", this.scanner.connected ? "CONNECTED" : "DISCONNECTED");
                    editor.putString("DEVBATTERY", String.valueOf(this.heartRateDevice.getBatteryLevel()));
                    editor.putString("DEVMODEL", this.heartRateDevice.model);
                    editor.putString("DEVVERSION", this.heartRateDevice.firmwareVersion);

                }
            }
            editor.putLong("FSLAST", DeviceInfo.lastFlightSync);
            editor.putBoolean("FSAUTO", DeviceInfo.autoFlightSync);
            editor.putBoolean("SCANEX", DeviceInfo.scanEnabled);
            editor.putBoolean("TAPFIRST", DeviceInfo.tapFirst);
            editor.commit();
        }
    }

    // Saves the power device with the given address and notifies the listener
    public void onDeviceStatus(String deviceMac) {
        if (this.activity == null) {
            return;
        }
        SharedPreferences.Editor editor = PacketCodec.getEditor(this.activity);
        if (editor != null) {
            // deviceMac must not be null. The primary meter is checked first, so if both records
            // hold the same MAC, only the primary branch runs.
            if (deviceMac.equals(PowerDeviceInfo.deviceMac)) {

                editor.putString("PWRDEVNAME", PowerDeviceInfo.deviceName != null ? PowerDeviceInfo.deviceName : "");
                editor.putString("PWRDEVMAC", PowerDeviceInfo.deviceMac);
                editor.putString("PWRDEVPRANTID", PowerDeviceInfo.prantId != null ? PowerDeviceInfo.prantId : "");

                if (PowerDeviceInfo.deviceName == null) {
                    editor.putString("PWRDEVSN", "");
                } else {
                    // Unlike savePowerState(), the session is not required to write details. The
                    // state is handled on its own further down.
                    if (this.flightDetails != null && !flightDetails.serialInfo.equals("")) {

                        editor.putString("PWRDEVSN", this.flightDetails.serialInfo);
                        editor.putString("PWRDEVDEVANTID", String.valueOf(this.flightDetails.serialCode));
                        editor.putString("PWRDEVDEVBATTERY", String.valueOf(this.flightDetails.batteryLevel));
                        editor.putString("PWRDEVDEVMODEL", this.flightDetails.modelInfo);
                        editor.putString("PWRDEVDEVVERSION", this.flightDetails.versionInfo);

                        // Update active device
                        PowerDeviceInfo.serialNumber = this.flightDetails.serialInfo;
                        PowerDeviceInfo.version = this.flightDetails.versionInfo;
                        PowerDeviceInfo.battery = String.valueOf(this.flightDetails.batteryLevel);
                        PowerDeviceInfo.model = this.flightDetails.modelInfo;
                        PowerDeviceInfo.antennaId = String.valueOf(this.flightDetails.serialCode);
                        // A meter is registered for finding once its serial number is known.
                        if (!PowerDeviceInfo.registeredServer) {
                            // registerDevice() is called on each status update while
                            // registeredServer stays false; this method never sets the flag
                            // itself.
                            new FindDevicePresenter(this.activity, null).registerDevice(PowerDeviceInfo.deviceMac, PowerDeviceInfo.serialNumber);
                        }
                    }
                }

                // State is saved whenever the session exists, even when no details were read.
                if (this.flightConnection != null) {
                    editor.putString("PWRDEVDEVSTATE", this.flightConnection.connected ? "CONNECTED" : "DISCONNECTED");
                    PowerDeviceInfo.state = this.flightConnection.connected ? "CONNECTED" : "DISCONNECTED";
                }


            } else if (deviceMac.equals(OtherPowerDeviceInfo.deviceMac)) {

                editor.putString("PWROTHERDEVNAME", OtherPowerDeviceInfo.deviceName != null ? OtherPowerDeviceInfo.deviceName : "");
                editor.putString("PWROTHERDEVMAC", OtherPowerDeviceInfo.deviceMac);
                editor.putString("PWRDEVOTHERPRANTID", OtherPowerDeviceInfo.prantId != null ? OtherPowerDeviceInfo.prantId : "");
                if (OtherPowerDeviceInfo.deviceName == null) {
                    editor.putString("PWROTHERDEVSN", "");
                } else {
                    if (this.otherDetails != null && !otherDetails.serialInfo.equals("") && this.otherDetails.serialInfo.length() > 0) {

                        editor.putString("PWROTHERDEVSN", this.otherDetails.serialInfo);
                        editor.putString("PWROTHERDEVANTID", String.valueOf(this.otherDetails.serialCode));
                        editor.putString("PWROTHERDEVBATTERY", String.valueOf(this.otherDetails.batteryLevel));
                        editor.putString("PWROTHERDEVMODEL", this.otherDetails.modelInfo);
                        editor.putString("PWROTHERDEVVERSION", this.otherDetails.versionInfo);

                        //update active device
                        OtherPowerDeviceInfo.serialNumber = this.otherDetails.serialInfo;
                        OtherPowerDeviceInfo.version = this.otherDetails.versionInfo;
                        OtherPowerDeviceInfo.battery = String.valueOf(this.otherDetails.batteryLevel);
                        OtherPowerDeviceInfo.model = this.otherDetails.modelInfo;
                        OtherPowerDeviceInfo.antennaId = String.valueOf(this.otherDetails.serialCode);
                        if (!OtherPowerDeviceInfo.registeredServer) {
                            new FindDevicePresenter(this.activity, null).registerDevice(OtherPowerDeviceInfo.deviceMac, OtherPowerDeviceInfo.serialNumber);
                        }
                    }
                }
                if (this.otherConnection != null) {
                    editor.putString("PWROTHERDEVSTATE", this.otherConnection.connected ? "CONNECTED" : "DISCONNECTED");
                    OtherPowerDeviceInfo.state = this.otherConnection.connected ? "CONNECTED" : "DISCONNECTED";
                }

            }
            // A MAC that matches neither meter writes no keys, and the commit has nothing to save.
            editor.commit();
        }

        // The primary meter is reported through sendRequest() and the second through sendNotify(),
        // both as CYCLINGPOWERMETER.
        if (this.listener != null) {
            if (deviceMac.equals(PowerDeviceInfo.deviceMac))
            {
                this.listener.sendRequest(PowerDeviceInfo.deviceName,PowerDeviceInfo.antennaId,ScanCallback2.DeviceType.CYCLINGPOWERMETER ,
                        PowerDeviceInfo.state ,PowerDeviceInfo.battery , PowerDeviceInfo.deviceMac);
            }
            else if (deviceMac.equals(OtherPowerDeviceInfo.deviceMac))
            {
                this.listener.sendNotify(OtherPowerDeviceInfo.deviceName,OtherPowerDeviceInfo.antennaId,ScanCallback2.DeviceType.CYCLINGPOWERMETER,
                        OtherPowerDeviceInfo.state,OtherPowerDeviceInfo.battery,OtherPowerDeviceInfo.deviceMac);
            }
        }
    }

    // Forwards the BCP flag of the power device with the given address
    public void applyBcpFlag(String devicePrantID, String anId, String deviceMac) {
        Boolean bool = false;
        if (PowerDeviceInfo.deviceMac != null && (PowerDeviceInfo.deviceMac.equals(deviceMac))) {
            if (flightDetails.bcpStatus == 1) {
                if (listener != null) {
                    listener.setFlag(deviceMac, true);
                }
            } else {
                if (listener != null) {
                    listener.setFlag(deviceMac, bool);
                }
            }
        } else if (OtherPowerDeviceInfo.deviceMac != null && (OtherPowerDeviceInfo.deviceMac.equals(deviceMac))) {
            if (otherDetails.bcpStatus == 1) {
                if (listener != null) {
                    listener.setFlag(deviceMac, true);
                }
            } else {
                if (listener != null) {
                    listener.setFlag(deviceMac, bool);
                }
            }
        }
    }

    /**
     * Passes samples on only for a known meter MAC. Both checks run, so if the two records held
     * the same MAC, the listener would get the data twice.
     */
    public void forwardFloatsTimed(String deviceMac, float[] fdata, float floatValue, long longValue) {
        if (this.listener != null) {
            if (deviceMac != null && deviceMac.equals(PowerDeviceInfo.deviceMac))
                this.listener.sendFloatsTimed(PowerDeviceInfo.deviceMac, fdata, floatValue, longValue);
            if (deviceMac != null && deviceMac.equals(OtherPowerDeviceInfo.deviceMac))
                this.listener.sendFloatsTimed(OtherPowerDeviceInfo.deviceMac, fdata, floatValue, longValue);

        }
    }


    /**
     * Same routing as forwardFloatsTimed() without the extra float and long. A null or unknown MAC
     * is dropped.
     */
    public void forwardFloats(String deviceMac, float[] fdata) {
        if (this.listener != null) {
            if (deviceMac != null && deviceMac.equals(PowerDeviceInfo.deviceMac))
                this.listener.sendFloats(PowerDeviceInfo.deviceMac, fdata);
            if (deviceMac != null && deviceMac.equals(OtherPowerDeviceInfo.deviceMac))
                this.listener.sendFloats(OtherPowerDeviceInfo.deviceMac, fdata);

        }
    }

    /**
     * Static record of the active heart-rate device, shared by every manager instance. Battery and
     * antennaId hold String.valueOf() of the device readings, e.g. a battery level of 85 is stored
     * as "85".
     */
    public static class DeviceInfo {
        public static String deviceName = null;
        public static String deviceMac = null;
        public static String antennaId = null;
        public static String state = null;
        public static String battery = null;
        public static String model = null;
        public static String serialNumber = null;
        public static String version = null;

        /**
         * Saved under FSAUTO, SCANEX and TAPFIRST, and lastFlightSync under FSLAST, by both
         * heart-rate save methods.
         */
        public static boolean autoFlightSync = true;
        public static boolean scanEnabled = false;
        public static boolean tapFirst = true;

        public static long lastFlightSync = 0;

        public static String getState() {
            return state;
        }

        public static String getSerialNumber() {
            return serialNumber;
        }
    }

    /**
     * Only deviceName and deviceMac are read in this class. saveFlightState() takes the mvpv and
     * wheel values from sensorDetails, not from here.
     */
    public static class FlightDeviceInfo {
        public static String deviceName = null;
        public static String deviceMac = null;
        public static String antennaId = null;
        public static String state = null;
        public static String battery = null;
        public static String wheelSize = null;
        public static String mvpv = null;

    }

    /**
     * Static record of the primary power meter, matched by deviceMac in onDeviceStatus(),
     * applyBcpFlag() and the forward methods. Its details are filled from flightDetails.
     */
    public static class PowerDeviceInfo {
        public static String deviceName = null;
        public static String deviceMac = null;
        public static String antennaId = null;
        public static String state = null;
        public static String battery = null;
        public static String model = null;
        public static String serialNumber = null;
        public static String prantId = null;
        public static String version = null;

        /**
         * Saved by savePowerState(). While registeredServer is false, onDeviceStatus() registers
         * the meter once its serial number is known.
         */
        public static boolean chipEnabled = false;
        public static boolean markerListed = false;
        public static boolean registeredServer = false;

        public static String getState() {
            return state;
        }

        public static String getSerialNumber() {
            return serialNumber;
        }

    }

    /**
     * Same fields and flags as PowerDeviceInfo for the second meter, filled from otherDetails,
     * with no getters.
     */
    public static class OtherPowerDeviceInfo {
        public static String deviceName = null;
        public static String deviceMac = null;
        public static String antennaId = null;
        public static String state = null;
        public static String battery = null;
        public static String model = null;
        public static String serialNumber = null;
        public static String prantId = null;
        public static String version = null;

        public static boolean chipEnabled = false;
        public static boolean markerListed = false;
        public static boolean registeredServer = false;

    }
}
