/*
 * Presents the list of paired sensors and keeps it in step with DeviceManager's static device
 * records: a heart rate monitor, a first and a second power meter, and a trainer.
 * onRequestCancelled reloads those records from shared preferences when none are in memory. It
 * then fills the shared DeviceListAdapter through DeviceItemUpdater, schedules reconnect attempts
 * through TimedDispatcher for links that are down, and starts calibration reads on connected
 * meters. The read results come back in onReadStatus and onWriteStatus, which write a flag-bearing
 * timestamp to each meter and, when the two meters' flag bits differ, queue one write that aligns
 * the second meter with the first. Zero-offset runs start in onZeroConfirm and finish in setFlag
 * through the shared pendingResults map. applyDevice and the clear helpers forget devices, and
 * onRequestStarted releases the fragment, view, adapter and permission helper.
 */
package app.device.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;
import com.galmetix.app.gearconfig.main.workout.WorkoutRetainModel;

import app.ble.profile.CyclingPowerService;
import app.bike.sensor.BikePowerDevice;
import app.ble.profile.BleService;
import app.ble.profile.ScanCallback2;
import app.device.calibration.CalibrationState;
import app.device.calibration.DeviceSession;
import app.device.calibration.StatusCallback;
import app.device.DeviceController;
import app.permissions.PermissionGrantedListener;
import app.devices.DeviceManager;
import app.find.ui.FindDevicePresenter;
import app.devices.TimedDispatcher;
import app.device.host.DeviceHostFragment;
import app.flight.settings.WheelSettingsFragment;
import app.viva.settings.VivaSettingsFragment;
import app.power.settings.ui.PowerSettingsFragment;
import app.trainer.ble.TrainerConnector;
import app.util.PacketCodec;
import app.scan.IdleTimer;

import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

/**
 * Acts as list controller, permission listener, row-action listener, device command sink and
 * calibration status callback at once, so device sessions, the adapter and the permission helper
 * all call back into this one object and share its fields.
 */
public class DevicePairingPresenter implements ListController, PermissionGrantedListener, DeviceActionListener, DeviceCommands, StatusCallback
{

    /**
     * Host fragment, used for the activity, strings and the fragment manager. onRequestStarted
     * sets it to null, and most posted UI work checks it before use.
     */
    public Fragment fragment = null;
    /**
     * Screen the presenter drives. Every use casts it to DeviceListPresenter, so only that
     * implementation works here. onRequestStarted sets it to null.
     */
    public DeviceScreen view = null;

    /**
     * Writes rows into deviceAdapter. It is created on the first onRequestCancelled that finds a
     * known device, and until then the send* callbacks skip their updates.
     */
    public DeviceItemUpdater sensorReporter = null;
    /**
     * The adapter is shared through SchedulerHolder.scheduler, so a later presenter reuses the
     * same instance until onRequestStarted clears the holder.
     */
    public DeviceListAdapter deviceAdapter = null;
    /**
     * Created on demand in onAddDevice, and released and set to null when permissions are granted
     * or the presenter is torn down.
     */
    public PermissionChecker permissionHelper;

    /**
     * Calibration record of the first power meter, loaded in onReadStatus. While it is null,
     * sendNotify and sendRequest may start another calibration read, and onZeroConfirm reports a
     * calibration error when both meters are paired.
     */
    public CalibrationState powerSensor = null;
    /**
     * Calibration record of the second power meter, loaded in onReadStatus. Alignment of the two
     * meters' flag bits waits until both records are present.
     */
    public CalibrationState otherPowerSensor = null;

    /**
     * True from startCalibration on the first meter until onReadStatus reports for its MAC, so
     * only one read is outstanding per meter at a time.
     */
    public boolean powerConnectRequested = false;
    public boolean otherConnectRequested = false;

    /**
     * Timer guarding a zero-offset run. onZeroConfirm replaces it, and setFlag or the
     * missing-record branch cancels it.
     */
    public IdleTimer connectTimeout = new IdleTimer();

    /**
     * Maps a meter address to its zero-offset result. A null value means the meter was asked and
     * has not answered yet. setFlag updates only keys already present and reads the map under its
     * own lock.
     */
    public final HashMap<String, Boolean> pendingResults = new HashMap<>();

    /**
     * A write for the second meter queued by onReadStatus. It runs once, on the second meter's
     * next onWriteStatus.
     */
    public Runnable pendingRunnable = null;

    /**
     * Only stores the host and the screen. The adapter, the row writer and the listener
     * registration are set up later, in onRequestCancelled.
     */
    public DevicePairingPresenter(Fragment fragment, DeviceScreen view)
    {
        this.fragment = fragment;
        this.view = view;
    }

    /**
     * Has no effect. Rows are acted on only through onDeviceClicked and applyDevice in this
     * presenter.
     */
    @Override
    public void onItemClick()
    {

    }

    /**
     * Starts a zero-offset run on the paired meters. Each meter that is asked gets
     * zeroOffsetRequested set and feature notifications enabled on its secondary connection, and
     * its address is entered in pendingResults with a null value. setFlag reports once every entry
     * is filled, and ZeroOffsetErrorTask runs if 30 s pass first.
     */
    @Override
    public void onZeroConfirm()
    {
        IdleTimer timer = new IdleTimer();
        // The field now points at this timer, so setFlag and the missing-record branch below
        // cancel this run's timer.
        connectTimeout = timer;
        // 30000 ms is a 30 s wait before ZeroOffsetErrorTask fires.
        timer.idleTimeoutMs = 30000L;
        timer.schedule(new ZeroOffsetErrorTask(this));
        // Progress is shown before any request goes out, and setFlag or the error branch hides it.
        if (view != null)
        {
            String message = fragment.getActivity().getString(R.string.cpdata_status_zero_progress);
            ((DeviceListPresenter) view).showProgress(message);
        }

        // Both meters are paired. Otherwise the single-meter path below asks whichever one is set.
        if ((DeviceManager.OtherPowerDeviceInfo.deviceMac != null) && (DeviceManager.PowerDeviceInfo.deviceMac != null))
        {
            // Results from an earlier run are dropped so that setFlag waits only for the meters
            // asked now.
            pendingResults.clear();
            if (powerSensor != null)
            {
                // When the flag bit in the first meter's lastSeenTime is set, only the first
                // meter's session is asked, and only its address is awaited.
                if (DeviceManager.getInstance().getFlightConnection().hasFlagBit(powerSensor.lastSeenTime))
                {
                    DeviceSession connection = DeviceManager.getInstance().getFlightConnection();
                    if (connection != null)
                    {
                        connection.deviceInfo.zeroOffsetRequested = true;
                        connection.secondaryConnection.enableFeatureNotify();
                    }
                    // The null entry marks the first meter as awaited, and setFlag will not finish
                    // until its result arrives.
                    pendingResults.put(DeviceManager.PowerDeviceInfo.deviceMac, null);
                } else
                {
                    // Without the flag bit, both sessions are asked, and each address is awaited
                    // only if its session exists.
                    DeviceSession otherConnection = DeviceManager.getInstance().getOtherConnection();
                    DeviceSession connection = DeviceManager.getInstance().getFlightConnection();
                    if (connection != null)
                    {
                        connection.deviceInfo.zeroOffsetRequested = true;
                        connection.secondaryConnection.enableFeatureNotify();
                        pendingResults.put(DeviceManager.PowerDeviceInfo.deviceMac, null);
                    }
                    if (otherConnection != null)
                    {
                        otherConnection.deviceInfo.zeroOffsetRequested = true;
                        otherConnection.secondaryConnection.enableFeatureNotify();
                        pendingResults.put(DeviceManager.OtherPowerDeviceInfo.deviceMac, null);
                    }
                }
            } else
            {
                // No calibration record has been read for the first meter yet, so nothing is sent:
                // the timer stops and an error replaces the progress.
                if (connectTimeout != null)
                {
                    connectTimeout.cancel();
                }
                if (view != null)
                {
                    String message = fragment.getActivity().getString(R.string.device_calibration_error);
                    ((DeviceListPresenter) view).showError(message);
                }
            }
        } else
        {
            // Only one MAC can be set here, so at most one session is asked. The second meter is
            // checked first.
            DeviceSession connection;
            if (DeviceManager.OtherPowerDeviceInfo.deviceMac != null)
            {
                connection = DeviceManager.getInstance().getOtherConnection();
            } else if (DeviceManager.PowerDeviceInfo.deviceMac != null)
            {
                connection = DeviceManager.getInstance().getFlightConnection();
            } else
            {
                connection = null;
            }
            if (connection != null)
            {
                connection.deviceInfo.zeroOffsetRequested = true;
                connection.secondaryConnection.enableFeatureNotify();
                // The key here comes from the session's own deviceInfo.address, so setFlag must be
                // called with that same string for the run to complete.
                pendingResults.put(connection.deviceInfo.address, null);
            }
        }
    }

    /**
     * Rebuilds the device list. If nothing is paired in memory, it first reloads the saved
     * records. It then writes one row per known device, schedules reconnects for devices that are
     * not up, and starts calibration reads on connected power meters that do not already have one
     * pending.
     */
    @Override
    public void onRequestCancelled()
    {
        if (view != null)
        {
            ((DeviceListPresenter) view).updateTitle();
            // The action bar comes from the host activity, and the check state is applied only
            // when the bar exists.
            ActionBar actionBar = ((AppCompatActivity) fragment.getActivity()).getSupportActionBar();
            if ((fragment != null) && (actionBar != null))
            {
                ((DeviceListPresenter) view).setCheckState(Boolean.TRUE, actionBar);
            }

            // Saved records are reloaded only when the heart rate MAC, the first meter's name, the
            // second meter's MAC and the trainer MAC are all null. Any in-memory record wins over
            // the stored copy.
            if (DeviceManager.DeviceInfo.deviceMac == null)
            {
                if (DeviceManager.PowerDeviceInfo.deviceName == null)
                {
                    if (DeviceManager.OtherPowerDeviceInfo.deviceMac == null)
                    {
                        if (DeviceManager.FlightDeviceInfo.deviceMac == null)
                        {
                            // All four reload blocks read from the activity held by this
                            // DeviceManager. If that activity is null, the step is skipped and the
                            // records stay empty.
                            DeviceManager appManager = DeviceListFragment.getAppManager();

                            // restore the heart rate monitor
                            Activity heartRateActivity = appManager.activity;
                            if (heartRateActivity != null)
                            {
                                SharedPreferences preferences = PacketCodec.getPreferences(heartRateActivity);
                                if (preferences != null)
                                {
                                    // Each string is assigned and then tested in one expression. A
                                    // stored "" becomes null, so a missing key and a blank value
                                    // end up the same.
                                    if ("".equals(DeviceManager.DeviceInfo.deviceName = preferences.getString("DEVNAME", "")))
                                    {
                                        DeviceManager.DeviceInfo.deviceName = null;
                                    }
                                    // The MAC default is null, not "". A missing key leaves null
                                    // without the equals test matching.
                                    if ("".equals(DeviceManager.DeviceInfo.deviceMac = preferences.getString("DEVMAC", null)))
                                    {
                                        DeviceManager.DeviceInfo.deviceMac = null;
                                    }
                                    if ("".equals(DeviceManager.DeviceInfo.antennaId = preferences.getString("DEVANTID", "")))
                                    {
                                        DeviceManager.DeviceInfo.antennaId = null;
                                    }
                                    if ("".equals(DeviceManager.DeviceInfo.battery = preferences.getString("DEVBATTERY", "")))
                                    {
                                        DeviceManager.DeviceInfo.battery = null;
                                    }
                                    if ("".equals(DeviceManager.DeviceInfo.model = preferences.getString("DEVMODEL", "")))
                                    {
                                        DeviceManager.DeviceInfo.model = null;
                                    }
                                    if ("".equals(DeviceManager.DeviceInfo.version = preferences.getString("DEVVERSION", "")))
                                    {
                                        DeviceManager.DeviceInfo.version = null;
                                    }
                                    if ("".equals(DeviceManager.DeviceInfo.serialNumber = preferences.getString("DEVSN", "")))
                                    {
                                        DeviceManager.DeviceInfo.serialNumber = null;
                                    }
                                    // The session id is taken as stored, with null when absent.
                                    // Nothing converts a blank value here.
                                    appManager.sessionId = preferences.getString("SID", null);
                                    // When the keys are absent, the defaults are: last sync 0,
                                    // auto sync true, scan false, tap-first true.
                                    DeviceManager.DeviceInfo.lastFlightSync = preferences.getLong("FSLAST", 0L);
                                    DeviceManager.DeviceInfo.autoFlightSync = preferences.getBoolean("FSAUTO", true);
                                    DeviceManager.DeviceInfo.scanEnabled = preferences.getBoolean("SCANEX", false);
                                    DeviceManager.DeviceInfo.tapFirst = preferences.getBoolean("TAPFIRST", true);
                                }
                            }
                            // initDevices runs after the heart rate record is restored and before
                            // both power meter records and the trainer record.
                            appManager.initDevices();

                            // restore the power meter
                            Activity powerActivity = appManager.activity;
                            if (powerActivity != null)
                            {
                                // Each block fetches the preferences again from the same activity.
                                // A null result skips only that block.
                                SharedPreferences preferences = PacketCodec.getPreferences(powerActivity);
                                if (preferences != null)
                                {
                                    if ("".equals(DeviceManager.PowerDeviceInfo.deviceName = preferences.getString("PWRDEVNAME", "")))
                                    {
                                        DeviceManager.PowerDeviceInfo.deviceName = null;
                                    }
                                    // As for the heart rate MAC, the null default means an absent
                                    // key stays null.
                                    if ("".equals(DeviceManager.PowerDeviceInfo.deviceMac = preferences.getString("PWRDEVMAC", null)))
                                    {
                                        DeviceManager.PowerDeviceInfo.deviceMac = null;
                                    }
                                    if ("".equals(DeviceManager.PowerDeviceInfo.prantId = preferences.getString("PWRDEVPRANTID", "")))
                                    {
                                        DeviceManager.PowerDeviceInfo.prantId = null;
                                    }
                                    if ("".equals(DeviceManager.PowerDeviceInfo.antennaId = preferences.getString("PWRDEVDEVANTID", "")))
                                    {
                                        DeviceManager.PowerDeviceInfo.antennaId = null;
                                    }
                                    if ("".equals(DeviceManager.PowerDeviceInfo.battery = preferences.getString("PWRDEVDEVBATTERY", "")))
                                    {
                                        DeviceManager.PowerDeviceInfo.battery = null;
                                    }
                                    if ("".equals(DeviceManager.PowerDeviceInfo.model = preferences.getString("PWRDEVDEVMODEL", "")))
                                    {
                                        DeviceManager.PowerDeviceInfo.model = null;
                                    }
                                    if ("".equals(DeviceManager.PowerDeviceInfo.version = preferences.getString("PWRDEVDEVVERSION", "")))
                                    {
                                        DeviceManager.PowerDeviceInfo.version = null;
                                    }
                                    if ("".equals(DeviceManager.PowerDeviceInfo.serialNumber = preferences.getString("PWRDEVSN", "")))
                                    {
                                        DeviceManager.PowerDeviceInfo.serialNumber = null;
                                    }
                                    // SharedPreferences.getBoolean throws ClassCastException when
                                    // the key holds a value of another type. The flag then falls
                                    // back to false instead of aborting the reload.
                                    try
                                    {
                                        DeviceManager.PowerDeviceInfo.chipEnabled = preferences.getBoolean("PWRDEVCHIPENB", false);
                                    } catch (ClassCastException e)
                                    {
                                        DeviceManager.PowerDeviceInfo.chipEnabled = false;
                                    }
                                    try
                                    {
                                        DeviceManager.PowerDeviceInfo.markerListed = preferences.getBoolean("PWRDEVMRKLST", false);
                                    } catch (ClassCastException e)
                                    {
                                        DeviceManager.PowerDeviceInfo.markerListed = false;
                                    }
                                    try
                                    {
                                        DeviceManager.PowerDeviceInfo.registeredServer = preferences.getBoolean("PWRDEVREGSERVR", false);
                                    } catch (ClassCastException e)
                                    {
                                        DeviceManager.PowerDeviceInfo.registeredServer = false;
                                    }
                                }
                            }

                            // restore the second power meter
                            Activity otherPowerActivity = appManager.activity;
                            if (otherPowerActivity != null)
                            {
                                // The second meter's record uses its own set of keys, so the two
                                // meters keep separate saved state.
                                SharedPreferences preferences = PacketCodec.getPreferences(otherPowerActivity);
                                if (preferences != null)
                                {
                                    if ("".equals(DeviceManager.OtherPowerDeviceInfo.deviceName = preferences.getString("PWROTHERDEVNAME", "")))
                                    {
                                        DeviceManager.OtherPowerDeviceInfo.deviceName = null;
                                    }
                                    if ("".equals(DeviceManager.OtherPowerDeviceInfo.deviceMac = preferences.getString("PWROTHERDEVMAC", null)))
                                    {
                                        DeviceManager.OtherPowerDeviceInfo.deviceMac = null;
                                    }
                                    if ("".equals(DeviceManager.OtherPowerDeviceInfo.prantId = preferences.getString("PWRDEVOTHERPRANTID", "")))
                                    {
                                        DeviceManager.OtherPowerDeviceInfo.prantId = null;
                                    }
                                    if ("".equals(DeviceManager.OtherPowerDeviceInfo.antennaId = preferences.getString("PWROTHERDEVANTID", "")))
                                    {
                                        DeviceManager.OtherPowerDeviceInfo.antennaId = null;
                                    }
                                    if ("".equals(DeviceManager.OtherPowerDeviceInfo.battery = preferences.getString("PWROTHERDEVBATTERY", "")))
                                    {
                                        DeviceManager.OtherPowerDeviceInfo.battery = null;
                                    }
                                    if ("".equals(DeviceManager.OtherPowerDeviceInfo.model = preferences.getString("PWROTHERDEVMODEL", "")))
                                    {
                                        DeviceManager.OtherPowerDeviceInfo.model = null;
                                    }
                                    if ("".equals(DeviceManager.OtherPowerDeviceInfo.version = preferences.getString("PWROTHERDEVVERSION", "")))
                                    {
                                        DeviceManager.OtherPowerDeviceInfo.version = null;
                                    }
                                    if ("".equals(DeviceManager.OtherPowerDeviceInfo.serialNumber = preferences.getString("PWROTHERDEVSN", "")))
                                    {
                                        DeviceManager.OtherPowerDeviceInfo.serialNumber = null;
                                    }
                                    // The same type guard as for the first meter: a value of the
                                    // wrong type reads as false.
                                    try
                                    {
                                        DeviceManager.OtherPowerDeviceInfo.chipEnabled = preferences.getBoolean("PWROTHERDEVCHIPENB", false);
                                    } catch (ClassCastException e)
                                    {
                                        DeviceManager.OtherPowerDeviceInfo.chipEnabled = false;
                                    }
                                    try
                                    {
                                        DeviceManager.OtherPowerDeviceInfo.markerListed = preferences.getBoolean("PWROTHERDEVMRKLST", false);
                                    } catch (ClassCastException e)
                                    {
                                        DeviceManager.OtherPowerDeviceInfo.markerListed = false;
                                    }
                                    try
                                    {
                                        DeviceManager.OtherPowerDeviceInfo.registeredServer = preferences.getBoolean("PWROTHERDEVREGSERVR", false);
                                    } catch (ClassCastException e)
                                    {
                                        DeviceManager.OtherPowerDeviceInfo.registeredServer = false;
                                    }
                                }
                            }

                            // restore the flight device
                            Activity flightActivity = appManager.activity;
                            if (flightActivity != null)
                            {
                                // The trainer record has no model, version or serial. It keeps the
                                // wheel size and mvpv strings instead.
                                SharedPreferences preferences = PacketCodec.getPreferences(flightActivity);
                                if (preferences != null)
                                {
                                    if ("".equals(DeviceManager.FlightDeviceInfo.deviceName = preferences.getString("FLIGHTDEVNAME", "")))
                                    {
                                        DeviceManager.FlightDeviceInfo.deviceName = null;
                                    }
                                    if ("".equals(DeviceManager.FlightDeviceInfo.deviceMac = preferences.getString("FLIGHTDEVMAC", null)))
                                    {
                                        DeviceManager.FlightDeviceInfo.deviceMac = null;
                                    }
                                    if ("".equals(DeviceManager.FlightDeviceInfo.antennaId = preferences.getString("FLIGHTDEVANTID", "")))
                                    {
                                        DeviceManager.FlightDeviceInfo.antennaId = null;
                                    }
                                    if ("".equals(DeviceManager.FlightDeviceInfo.battery = preferences.getString("FLIGHTDEVBATTERY", "")))
                                    {
                                        DeviceManager.FlightDeviceInfo.battery = null;
                                    }
                                    if ("".equals(DeviceManager.FlightDeviceInfo.wheelSize = preferences.getString("FLIGHTDEVWHEEL", "")))
                                    {
                                        DeviceManager.FlightDeviceInfo.wheelSize = null;
                                    }
                                    if ("".equals(DeviceManager.FlightDeviceInfo.mvpv = preferences.getString("FLIGHTDEVMVPV", "")))
                                    {
                                        DeviceManager.FlightDeviceInfo.mvpv = null;
                                    }
                                    // The session id is read again from the same preferences, so
                                    // this assignment leaves the value set by the heart rate block
                                    // unchanged.
                                    appManager.sessionId = preferences.getString("SID", null);
                                }
                            }
                        }
                    }
                }
            }

            // The list is filled only if some record is known. The first meter is tested by name,
            // the second meter and trainer by MAC.
            if ((DeviceManager.DeviceInfo.deviceName != null) || (DeviceManager.PowerDeviceInfo.deviceName != null) || (DeviceManager.OtherPowerDeviceInfo.deviceMac != null) || (DeviceManager.FlightDeviceInfo.deviceMac != null))
            {
                // The adapter is created only when the holder is empty and the fragment has an
                // activity. In every other case the holder's instance is used, which is null when
                // both the holder and the activity are missing.
                if (deviceAdapter == null)
                {
                    if (SchedulerHolder.scheduler == null)
                    {
                        if ((fragment != null) && (fragment.getActivity() != null))
                        {
                            deviceAdapter = new DeviceListAdapter(fragment.getActivity(), R.id.applib_scan_general_listitem_layout, LayoutInflater.from(fragment.getActivity()));
                            // Storing the adapter in the holder lets later presenters reuse it
                            // until onRequestStarted clears the holder.
                            SchedulerHolder.scheduler = deviceAdapter;
                        } else
                        {
                            deviceAdapter = SchedulerHolder.scheduler;
                        }

                    } else
                    {
                        deviceAdapter = SchedulerHolder.scheduler;
                    }
                }

                // Set on every pass so that the adapter's callbacks reach this presenter,
                // including a reused adapter taken over from another presenter.
                deviceAdapter.listener = this;
                // The row writer, the app manager listener and the list binding are created
                // together, once per presenter.
                if (sensorReporter == null)
                {
                    sensorReporter = new DeviceItemUpdater(fragment.getActivity(), deviceAdapter);
                    DeviceListFragment.getAppManager().listener = this;
                    ListView listView = ((DeviceListPresenter) view).deviceList;
                    if (listView != null)
                    {
                        listView.setAdapter(deviceAdapter);
                    }
                }

                // Heart rate row. The status comes from the scanner's connected flag. Here the
                // serviceError flag is true when the link is healthy. With connected true but the
                // saved state "DISCONNECTED", it becomes false and a reconnect is scheduled.
                if ((DeviceManager.DeviceInfo.deviceName != null) && (DeviceManager.DeviceInfo.deviceMac != null))
                {
                    String chipName = DeviceManager.DeviceInfo.deviceName;
                    String chipAddress = DeviceManager.DeviceInfo.deviceMac;
                    String antennaId = DeviceManager.DeviceInfo.antennaId;
                    String chipState = DeviceManager.DeviceInfo.state;
                    String chipBattery = DeviceManager.DeviceInfo.battery;
                    DeviceController chipConnection = DeviceManager.getInstance().getScanner();

                    sensorReporter.addOrUpdateItem(chipName, null, ScanCallback2.DeviceType.HEARTRATEMONITOR, antennaId, null, (chipConnection.connected ? "CONNECTED" : "DISCONNECTED"), null, chipBattery, null, chipAddress, null);

                    boolean serviceError = ((chipConnection.connected) && !("DISCONNECTED".equals(chipState)));
                    if (!serviceError)
                    {
                        TimedDispatcher.scheduleQuaternary(DeviceManager.getInstance().getBluetoothManager(), DeviceManager.DeviceInfo.deviceMac);
                    }

                }

                // The first and second meters share one row: the first meter's fields go in the
                // primary slots and the second meter's in the secondary slots. Each status reads
                // CONNECTED only when its session is connected and has a serial number.
                if ((DeviceManager.PowerDeviceInfo.deviceName != null) && (DeviceManager.PowerDeviceInfo.deviceMac != null))
                {
                    String chipName = DeviceManager.PowerDeviceInfo.deviceName;
                    String chipAddress = DeviceManager.PowerDeviceInfo.deviceMac;
                    String antennaId = DeviceManager.PowerDeviceInfo.antennaId;
                    String chipState = DeviceManager.PowerDeviceInfo.state;
                    String chipBattery = DeviceManager.PowerDeviceInfo.battery;
                    String chipName2 = DeviceManager.OtherPowerDeviceInfo.deviceName;
                    String chipAddress2 = DeviceManager.OtherPowerDeviceInfo.deviceMac;
                    String antennaId2 = DeviceManager.OtherPowerDeviceInfo.antennaId;
                    String chipBattery2 = DeviceManager.OtherPowerDeviceInfo.battery;
                    DeviceSession chipConnection = DeviceManager.getInstance().getFlightConnection();
                    DeviceSession chipConnection2 = DeviceManager.getInstance().getOtherConnection();

                    sensorReporter.addOrUpdateItem(chipName, chipName2, ScanCallback2.DeviceType.CYCLINGPOWERMETER, antennaId, antennaId2, ((chipConnection.connected && chipConnection.hasSerialNumber()) ? "CONNECTED" : "DISCONNECTED"), ((chipConnection2.connected && chipConnection2.hasSerialNumber()) ? "CONNECTED" : "DISCONNECTED"), chipBattery, chipBattery2, chipAddress, chipAddress2);

                    // Here the flag is true when work is needed. A reconnect is scheduled if
                    // firmware was requested, the session is not connected, or the saved state is
                    // "DISCONNECTED".
                    boolean serviceError = chipConnection.firmwareRequested || !(((chipConnection.connected) && !("DISCONNECTED".equals(chipState))));
                    if (serviceError)
                    {
                        TimedDispatcher.scheduleSecondary(DeviceManager.getInstance().getBluetoothManager(), DeviceManager.PowerDeviceInfo.deviceMac);
                    }

                }


                // Second meter block. Its values are swapped back into the same argument order, so
                // the first meter stays in the primary slots whichever block writes the row.
                if ((DeviceManager.OtherPowerDeviceInfo.deviceName != null) && (DeviceManager.OtherPowerDeviceInfo.deviceMac != null))
                {
                    String chipName = DeviceManager.OtherPowerDeviceInfo.deviceName;
                    String chipAddress = DeviceManager.OtherPowerDeviceInfo.deviceMac;
                    String antennaId = DeviceManager.OtherPowerDeviceInfo.antennaId;
                    String chipState = DeviceManager.OtherPowerDeviceInfo.state;
                    String chipBattery = DeviceManager.OtherPowerDeviceInfo.battery;
                    String chipName2 = DeviceManager.PowerDeviceInfo.deviceName;
                    String chipAddress2 = DeviceManager.PowerDeviceInfo.deviceMac;
                    String antennaId2 = DeviceManager.PowerDeviceInfo.antennaId;
                    String chipBattery2 = DeviceManager.PowerDeviceInfo.battery;
                    DeviceSession chipConnection = DeviceManager.getInstance().getFlightConnection();
                    DeviceSession chipConnection2 = DeviceManager.getInstance().getOtherConnection();

                    sensorReporter.addOrUpdateItem(chipName2, chipName, ScanCallback2.DeviceType.CYCLINGPOWERMETER, antennaId2, antennaId, ((chipConnection.connected && chipConnection.hasSerialNumber()) ? "CONNECTED" : "DISCONNECTED"), ((chipConnection2.connected && chipConnection2.hasSerialNumber()) ? "CONNECTED" : "DISCONNECTED"), chipBattery2, chipBattery, chipAddress2, chipAddress);

                    // The reconnect decision uses the second session and the second meter's saved
                    // state, and it goes through the tertiary schedule.
                    boolean serviceError = chipConnection2.firmwareRequested || !(((chipConnection2.connected) && !("DISCONNECTED".equals(chipState))));
                    if (serviceError)
                    {
                        TimedDispatcher.scheduleTertiary(DeviceManager.getInstance().getBluetoothManager(), DeviceManager.OtherPowerDeviceInfo.deviceMac);
                    }

                }


                // Trainer row. Connected means its third service is ready. A reconnect is
                // scheduled when that service is not ready, info was never requested, or the saved
                // state is "DISCONNECTED".
                if ((DeviceManager.FlightDeviceInfo.deviceName != null) && (DeviceManager.FlightDeviceInfo.deviceMac != null))
                {
                    String chipName = DeviceManager.FlightDeviceInfo.deviceName;
                    String chipAddress = DeviceManager.FlightDeviceInfo.deviceMac;
                    String antennaId = DeviceManager.FlightDeviceInfo.antennaId;
                    String chipState = DeviceManager.FlightDeviceInfo.state;
                    String chipBattery = DeviceManager.FlightDeviceInfo.battery;
                    TrainerConnector chipConnection = DeviceManager.getInstance().getSensor();

                    sensorReporter.addOrUpdateItem(chipName, null, ScanCallback2.DeviceType.STACTRAINER, antennaId, null, (chipConnection.serviceCReady ? "CONNECTED" : "DISCONNECTED"), null, chipBattery, null, chipAddress, null);

                    boolean serviceError = ((!chipConnection.serviceCReady) || !chipConnection.infoRequested) || ("DISCONNECTED".equals(chipState));
                    if (serviceError)
                    {
                        TimedDispatcher.schedulePrimary(DeviceManager.getInstance().getBluetoothManager(), DeviceManager.FlightDeviceInfo.deviceMac);
                    }

                }

            }


            ((DeviceListPresenter) view).updateEmptyState();
            // A connected first meter with a known serial gets one calibration read. The flag
            // blocks repeats until onReadStatus reports.
            if ((DeviceManager.PowerDeviceInfo.deviceMac != null) && ("CONNECTED".equals(DeviceManager.PowerDeviceInfo.state)))
            {
                if (!powerConnectRequested)
                {
                    if (DeviceManager.getInstance().getFlightConnection().hasSerialNumber())
                    {
                        powerConnectRequested = true;
                        DeviceManager.getInstance().getFlightConnection().startCalibration(this);
                    }
                }

            }

            // The same single-read rule applies to the second meter and its session.
            if ((DeviceManager.OtherPowerDeviceInfo.deviceMac != null) && ("CONNECTED".equals(DeviceManager.OtherPowerDeviceInfo.state)))
            {
                if (!otherConnectRequested)
                {
                    if (DeviceManager.getInstance().getOtherConnection().hasSerialNumber())
                    {
                        otherConnectRequested = true;
                        DeviceManager.getInstance().getOtherConnection().startCalibration(this);
                    }
                }

            }

        }
    }

    /**
     * Stops all four reconnect schedules at once: heart rate, first meter, second meter and
     * trainer.
     */
    @Override
    public void onRequestFinished()
    {
        TimedDispatcher.cancelQuaternary();
        TimedDispatcher.cancelSecondary();
        TimedDispatcher.cancelTertiary();
        TimedDispatcher.cancelPrimary();
    }

    /**
     * getString throws IllegalStateException when the fragment is not attached. The call acts only
     * as that check, and its result is discarded, so permissions are requested only while
     * attached.
     */
    @Override
    public void onDismissRequested()
    {
        if (permissionHelper == null)
        {
            return;
        }

        try
        {
            fragment.getString(R.string.settings_permissions_rationale);
            permissionHelper.requestPermissions();

        } catch (IllegalStateException e)
        {
            // the fragment is no longer attached
        }
    }

    /**
     * Tears the presenter down. The shared adapter leaves the holder, so the next presenter builds
     * one for its own activity. The list and the app manager stop pointing here, and the
     * permission helper is released. Callbacks that check fragment or view after this skip their
     * UI work.
     */
    @Override
    public void onRequestStarted()
    {
        if (deviceAdapter != null)
        {
            deviceAdapter.listener = null;
            SchedulerHolder.scheduler = null;
        }
        deviceAdapter = null;
        DeviceListFragment.getAppManager().listener = null;
        fragment = null;
        if (view != null)
        {
            ListView listView = ((DeviceListPresenter) view).deviceList;
            if (listView != null)
            {
                listView.setAdapter(null);
            }
        }
        view = null;
        if (permissionHelper != null)
        {
            permissionHelper.release();
        }
        permissionHelper = null;
    }

    /**
     * With Bluetooth permissions already granted, it opens the scan screen directly. Otherwise it
     * shows the disclosure dialog, whose positive button and cancel path go to
     * DeviceDismissListener and DeviceCancelListener. Without a view, nothing is shown.
     */
    @Override
    public void onAddDevice()
    {
        if (permissionHelper == null)
        {
            // The helper is kept between calls, so repeated taps reuse one checker until it is
            // released.
            permissionHelper = new PermissionChecker(fragment, this, PermissionChecker.BLUETOOTH_PERMISSIONS);
        }

        if (permissionHelper.hasPermissions())
        {
            showDeviceScan();

        } else
        {
            if (view != null)
            {
                DeviceListPresenter screen = (DeviceListPresenter) view;
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(screen.rootView.getContext(), R.style.Dialog4iiiiCustom));
                builder.setTitle(R.string.gear_location_disclosure_title).setView(R.layout.dialog_location_disclosure)
                        .setPositiveButton(R.string.gear_location_disclosure_button, new DeviceDismissListener(screen))
                        .setOnCancelListener(new DeviceCancelListener(screen)).setCancelable(true);
                // The dialog's custom layout exists only after show(), so the message view is
                // looked up on the shown dialog and filled in if found.
                TextView messageView = (TextView) builder.show().findViewById(R.id.disclosureMessage);
                if (messageView != null)
                {
                    messageView.setText(R.string.gear_location_disclosure);
                }
            }
        }
    }


    /**
     * Replaces the content frame with the scan host. The same tag is used for the fragment and the
     * back-stack entry, so Back returns to the list.
     */
    public final void showDeviceScan()
    {
        DeviceHostFragment hostFragment = new DeviceHostFragment();
        // show the device scan screen and add it to the history
        final androidx.fragment.app.FragmentManager supportManager = fragment.getFragmentManager();
        FragmentTransaction transaction = supportManager.beginTransaction();
        transaction.replace(R.id.content_frame, hostFragment, "FTDEVSCAN");
        transaction.addToBackStack("FTDEVSCAN");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    /**
     * Opens the trainer wheel settings the same way. The deviceId argument is not passed to the
     * new fragment.
     */
    public final void showLightSettings(String deviceId)
    {
        WheelSettingsFragment settingsFragment = new WheelSettingsFragment();

        // show the flight settings screen and add it to the history
        final androidx.fragment.app.FragmentManager supportManager = fragment.getFragmentManager();
        FragmentTransaction transaction = supportManager.beginTransaction();
        transaction.replace(R.id.content_frame, settingsFragment, "FTFLIIGHTSET");
        transaction.addToBackStack("FTFLIIGHTSET");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    /**
     * Opens the heart rate settings screen. It takes no device id because only one heart rate
     * record is kept.
     */
    public final void showHeartRateSettings()
    {
        VivaSettingsFragment settingsFragment = new VivaSettingsFragment();

        // show the heart rate settings screen and add it to the history
        final androidx.fragment.app.FragmentManager supportManager = fragment.getFragmentManager();
        FragmentTransaction transaction = supportManager.beginTransaction();
        transaction.replace(R.id.content_frame, settingsFragment, "FTHRDEVSET");
        transaction.addToBackStack("FTHRDEVSET");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    /**
     * The chosen meter's id is set on the settings fragment before the commit, so that screen
     * knows which meter it is for.
     */
    public final void showPowerSettings(String deviceId)
    {
        PowerSettingsFragment settingsFragment = new PowerSettingsFragment();
        settingsFragment.deviceIdPendingRegistration = deviceId;

        // show the power settings screen and add it to the history
        final androidx.fragment.app.FragmentManager supportManager = fragment.getFragmentManager();
        FragmentTransaction transaction = supportManager.beginTransaction();
        transaction.replace(R.id.content_frame, settingsFragment, "FTPWRDEVSET");
        transaction.addToBackStack("FTPWRDEVSET");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }

    /**
     * The helper is released once it has done its job. A later onAddDevice builds a fresh one and
     * checks again.
     */
    @Override
    public void onPermissionsGranted()
    {
        if (permissionHelper != null)
        {
            permissionHelper.release();
        }
        permissionHelper = null;
        showDeviceScan();
    }

    /**
     * Handles the result of startCalibration for one meter. The pending flag is cleared first for
     * whichever MAC msgId matches. On status 1, it loads that meter's calibration record, decides
     * whether to request registration, and writes the resulting timestamp. Once both records are
     * loaded and no read is pending, it compares the two flag bits and may queue an alignment
     * write for the second meter.
     */
    @Override
    public void onReadStatus(int status, int error, String msgId)
    {
        if (msgId.equals(DeviceManager.PowerDeviceInfo.deviceMac))
        {
            powerConnectRequested = false;
        } else if (msgId.equals(DeviceManager.OtherPowerDeviceInfo.deviceMac))
        {
            otherConnectRequested = false;
        }


        if (status == 1)
        {
            if (msgId.equals(DeviceManager.PowerDeviceInfo.deviceMac))
            {
                powerSensor = DeviceManager.getInstance().getFlightConnection().loadCalibrationRecord();
                DeviceSession connection = DeviceManager.getInstance().getFlightConnection();
                // A request is made when there is no record, when prantId is missing or blank, or
                // when the record's lastSeenTime already carries the flag bit.
                boolean registrationRequest = ((powerSensor == null || DeviceManager.PowerDeviceInfo.prantId == null) || "".equals(DeviceManager.PowerDeviceInfo.prantId)) || connection.hasFlagBit(powerSensor.lastSeenTime);
                if ((!registrationRequest) && (powerSensor != null))
                {
                    try
                    {
                        // Otherwise, the low 16 bits of lastSeenTime decide. For example, 0x30000
                        // & 0xFFFF is 0, so a request is made; 0x30001 gives 1, so it is not.
                        registrationRequest = ((powerSensor.lastSeenTime & 0xFFFFL) == 0) && (DeviceManager.PowerDeviceInfo.prantId != null);
                    } catch (NullPointerException e)
                    {
                        // keep the previous decision
                    }

                }

                // prantId is read as a decimal number, or 0 when it is absent. Long.parseLong
                // throws NumberFormatException for text that is not a number, and that exception
                // is not caught here.
                long timestamp = (DeviceManager.PowerDeviceInfo.prantId != null) ? Long.parseLong(DeviceManager.PowerDeviceInfo.prantId) : 0;
                // applyFlagBit folds the registration decision into the timestamp, and the
                // returned value is what gets written.
                timestamp = connection.applyFlagBit(registrationRequest, timestamp);
                // The write goes out only when the session has a serial number. The session
                // reports back to this presenter's onWriteStatus.
                if (connection.hasSerialNumber())
                {
                    connection.setDualPairing2(timestamp, this);
                }


            } else if (msgId.equals(DeviceManager.OtherPowerDeviceInfo.deviceMac))
            {
                // The same decision for the second meter, using its own session, record and
                // prantId.
                otherPowerSensor = DeviceManager.getInstance().getOtherConnection().loadCalibrationRecord();
                DeviceSession connection = DeviceManager.getInstance().getOtherConnection();
                boolean registrationRequest = ((otherPowerSensor == null || DeviceManager.OtherPowerDeviceInfo.prantId == null) || "".equals(DeviceManager.OtherPowerDeviceInfo.prantId)) || connection.hasFlagBit(otherPowerSensor.lastSeenTime);
                if ((!registrationRequest) && (otherPowerSensor != null))
                {
                    try
                    {
                        registrationRequest = ((otherPowerSensor.lastSeenTime & 0xFFFFL) == 0) && (DeviceManager.OtherPowerDeviceInfo.prantId != null);
                    } catch (NullPointerException e)
                    {
                        // keep the previous decision
                    }

                }

                long timestamp = (DeviceManager.OtherPowerDeviceInfo.prantId != null) ? Long.parseLong(DeviceManager.OtherPowerDeviceInfo.prantId) : 0;
                timestamp = connection.applyFlagBit(registrationRequest, timestamp);
                if (connection.hasSerialNumber())
                {
                    connection.setDualPairing2(timestamp, this);
                }


            }

            // Alignment is considered only after both reads have finished and both records exist,
            // which means after whichever meter reports second.
            if (!(powerConnectRequested || otherConnectRequested) && (powerSensor != null) && (otherPowerSensor != null))
            {
                if ((DeviceManager.PowerDeviceInfo.deviceMac != null) && !("".equals(DeviceManager.PowerDeviceInfo.deviceMac)))
                {
                    if ((DeviceManager.OtherPowerDeviceInfo.deviceMac != null) && !("".equals(DeviceManager.OtherPowerDeviceInfo.deviceMac)))
                    {
                        final DeviceSession otherConnection = DeviceManager.getInstance().getOtherConnection();
                        DeviceSession flightConnection = DeviceManager.getInstance().getFlightConnection();
                        // The flag bits match, so nothing is queued. Any earlier queued write is
                        // dropped in the else branch.
                        if (!(flightConnection.hasFlagBit(powerSensor.lastSeenTime) == otherConnection.hasFlagBit(otherPowerSensor.lastSeenTime)))
                        {
                            // align the second meter with the first one once the pending write is done
                            boolean flagBit = flightConnection.hasFlagBit(powerSensor.lastSeenTime);
                            // The second meter gets its own prantId combined with the first
                            // meter's flag bit. The value is computed now and captured for the
                            // deferred write.
                            long timestamp = otherConnection.applyFlagBit(flagBit, (DeviceManager.OtherPowerDeviceInfo.prantId != null) ? Long.parseLong(DeviceManager.OtherPowerDeviceInfo.prantId) : 0);
                            final long finalTimestamp = timestamp;
                            pendingRunnable = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The write reports back to this presenter, so its status also
                                    // reaches onWriteStatus.
                                    otherConnection.setDualPairing2(finalTimestamp, DevicePairingPresenter.this);
                                }
                            };

                        } else
                        {
                            pendingRunnable = null;
                        }
                    } else
                    {
                        pendingRunnable = null;
                    }
                } else
                {
                    pendingRunnable = null;
                }
            }

        } else
        {
            // A failed read drops any alignment still queued from an earlier read.
            pendingRunnable = null;
        }
    }

    /**
     * Runs the queued write, if any, once the second meter's own write has reported (a write
     * still running on the meter would drop it).
     */
    @Override
    public void onWriteStatus(int status, int error, String msgId)
    {
        // Only a write report from the second meter releases the queued write. The field is
        // cleared before posting, so the write runs at most once. new Handler() uses the calling
        // thread's Looper, and posting starts the write after this callback returns.
        if ((pendingRunnable != null) && msgId.equals(DeviceManager.OtherPowerDeviceInfo.deviceMac))
        {
            final Runnable runnable = pendingRunnable;
            pendingRunnable = null;
            new Handler().post(runnable);
        }
    }

    /**
     * Forgets the device behind a row. Ordinal 2 is handled as the trainer, ordinal 1 as the heart
     * rate monitor, and ordinal 0 as the power row, where first and second name the two meters.
     * The work is posted to the UI thread, and the row is then removed from the adapter right
     * away.
     */
    @Override
    public void applyDevice(final int itemPosition, final String first, final String second, ScanCallback2.DeviceType deviceType, boolean isHeader)
    {
        int ordinal = deviceType.ordinal();
        if (ordinal != 0)
        {
            if (ordinal != 1)
            {
                if (ordinal == 2)
                {
                    // Trainer removal. A 1.5 s disconnect progress is shown, then the engine's
                    // primary device is released, the trainer record cleared, its reconnect
                    // cancelled, and all three trainer channels shut down before the state is
                    // saved.
                    if ((fragment != null) && (fragment.getActivity() != null))
                    {
                        fragment.getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (view != null)
                                {
                                    ((DeviceListPresenter) view).showProgress(fragment.getString(R.string.device_remove_disconnect_progress_title));
                                    android.os.Handler handler = new android.os.Handler();
                                    handler.postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            if (view != null)
                                            {
                                                ((DeviceListPresenter) view).hideProgress();
                                            }
                                        }
                                    }, 1500L);
                                }

                                // The engine is optional. When it exists, its active sensor and
                                // primary device are released so that it stops reading from the
                                // trainer.
                                WorkoutRetainModel model = WorkoutRetainModel.getInstance();
                                BikePowerDevice engine = model.calculator;
                                if (engine != null)
                                {
                                    engine.resetActiveSensor();
                                    model.calculator.releasePrimaryDevice();
                                    model.calculator.primaryDevice = null;
                                }

                                DeviceManager.FlightDeviceInfo.deviceName = null;
                                DeviceManager.FlightDeviceInfo.deviceMac = null;
                                DeviceManager.FlightDeviceInfo.antennaId = null;
                                DeviceManager.FlightDeviceInfo.state = null;
                                DeviceManager.FlightDeviceInfo.battery = null;
                                DeviceManager.FlightDeviceInfo.wheelSize = null;
                                DeviceManager.FlightDeviceInfo.mvpv = null;

                                TimedDispatcher.cancelPrimary();
                                TrainerConnector trainer = DeviceManager.getInstance().getSensor();
                                if (DeviceManager.getInstance().getBluetoothManager().connected)
                                {
                                    DeviceManager.getInstance().getBluetoothManager().disconnect();
                                }
                                if (trainer != null)
                                {
                                    // Each channel's listener is removed before the channel
                                    // disconnects, and the field is then set to null, so a later
                                    // connect builds fresh channels.
                                    BleService firstChannel = trainer.connection;
                                    if (firstChannel != null)
                                    {
                                        firstChannel.removeListener(trainer.flightData);
                                        trainer.connection.disconnect();
                                        trainer.connection = null;
                                    }
                                    BleService secondChannel = trainer.serviceOne;
                                    if (secondChannel != null)
                                    {
                                        secondChannel.removeListener(trainer.flightData);
                                        trainer.serviceOne.disconnect();
                                        trainer.serviceOne = null;
                                    }
                                    BleService thirdChannel = trainer.serviceTwo;
                                    if (thirdChannel != null)
                                    {
                                        thirdChannel.removeListener(trainer.flightData);
                                        trainer.serviceTwo.disconnect();
                                        trainer.serviceTwo = null;
                                    }
                                    // The readiness flags and retry count go back to their
                                    // starting values, so the trainer row reads DISCONNECTED until
                                    // a new connection sets serviceCReady.
                                    trainer.serviceAReady = false;
                                    trainer.serviceBReady = false;
                                    trainer.serviceCReady = false;
                                    trainer.retryCount = 0;
                                    trainer.infoRequested = false;
                                    trainer.flightData.reset();
                                }

                                // Saving after the clear stores the empty trainer record, so the
                                // next reload in onRequestCancelled finds nothing to restore.
                                DeviceListFragment.getAppManager().saveFlightState();
                            }
                        });
                    }
                }
            } else
            {
                // Heart rate removal. The record is cleared, the scanner disconnected, the state
                // saved, and the reconnect cancelled. The engine's three sensors are then
                // released.
                if ((fragment != null) && (fragment.getActivity() != null))
                {
                    fragment.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (view != null)
                            {
                                ((DeviceListPresenter) view).showProgress(fragment.getString(R.string.device_remove_disconnect_progress_title));
                                android.os.Handler handler = new android.os.Handler();
                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (view != null)
                                        {
                                            ((DeviceListPresenter) view).hideProgress();
                                        }
                                    }
                                }, 1500L);
                            }

                            DeviceManager.DeviceInfo.deviceName = null;
                            DeviceManager.DeviceInfo.deviceMac = null;
                            DeviceManager.DeviceInfo.antennaId = null;
                            DeviceManager.DeviceInfo.model = null;
                            DeviceManager.DeviceInfo.battery = null;
                            DeviceManager.DeviceInfo.serialNumber = null;
                            DeviceManager.DeviceInfo.state = null;

                            DeviceController chipConnection = DeviceManager.getInstance().getScanner();
                            if (DeviceManager.getInstance().getBluetoothManager().connected)
                            {
                                DeviceManager.getInstance().getBluetoothManager().disconnect();
                            }
                            if (chipConnection != null)
                            {
                                chipConnection.disconnect();
                            }

                            // The empty record is saved before the reconnect is cancelled. Its MAC
                            // is already null at this point.
                            DeviceListFragment.getAppManager().saveDeviceState();
                            TimedDispatcher.cancelQuaternary();

                            // Power updates keep running when either power meter's device is still
                            // the engine's activeSensor.
                            WorkoutRetainModel model = WorkoutRetainModel.getInstance();
                            BikePowerDevice engine = model.calculator;
                            if (engine != null)
                            {
                                // Each of the engine's three sensors is released and its field set
                                // to null, one after another.
                                engine.releaseSensorOne();
                                engine.sensorOne = null;
                                model.calculator.releaseSensorTwo();
                                model.calculator.sensorTwo = null;
                                model.calculator.releaseSensorThree();
                                model.calculator.sensorThree = null;
                                // stop the power updates unless one of the power meters still feeds them
                                if (DeviceManager.getInstance().getFlightConnection().secondaryConnection != model.calculator.activeSensor)
                                {
                                    // The comparison is by reference: the active sensor is reset
                                    // only if it is neither meter's CyclingPowerService.
                                    CyclingPowerService otherDevice = DeviceManager.getInstance().getOtherConnection().secondaryConnection;
                                    if (otherDevice != model.calculator.activeSensor)
                                    {
                                        model.calculator.resetActiveSensor();
                                    }
                                }
                            }
                        }
                    });
                }
            }
        } else if ((first != null) && (second != null))
        {
            if (isHeader)
            {
                if ((fragment != null) && (fragment.getActivity() != null))
                {
                    fragment.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (view != null)
                            {
                                ((DeviceListPresenter) view).showProgress(fragment.getString(R.string.device_remove_unpair_progress_title));
                            }
                        }
                    });
                }

                // Factory flags of 0 are sent only to sessions that are connected. A disconnected
                // meter is cleared without this write.
                if (DeviceManager.getInstance().getFlightConnection().connected)
                {
                    DeviceManager.getInstance().getFlightConnection().sendFactoryFlags(0L);
                }
                if (DeviceManager.getInstance().getOtherConnection().connected)
                {
                    DeviceManager.getInstance().getOtherConnection().sendFactoryFlags(0L);
                }

                // Both records are cleared only 6000 ms after the factory-flag writes were issued.
                // Until then, the unpair progress stays on screen.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Each meter is deregistered, cleared and saved before the calculator
                        // restarts, so the restart sees no power meter records.
                        clearPowerDevice(DevicePairingPresenter.this);
                        clearOtherPowerDevice(DevicePairingPresenter.this);
                        WorkoutRetainModel.getInstance().restartCalculator();

                        if ((fragment != null) && (fragment.getActivity() != null))
                        {
                            fragment.getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (view != null)
                                    {
                                        ((DeviceListPresenter) view).hideProgress();
                                        ((DeviceListPresenter) view).showProgress(fragment.getString(R.string.device_remove_disconnect_progress_title));
                                        // The unpair progress is replaced by the standard 1.5 s
                                        // disconnect progress once clearing is done.
                                        android.os.Handler handler = new android.os.Handler();
                                        handler.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (view != null)
                                                {
                                                    ((DeviceListPresenter) view).hideProgress();
                                                }
                                            }
                                        }, 1500);
                                    }
                                }
                            });
                        }

                    }
                }, 6000L);
            } else
            {
                if ((fragment != null) && (fragment.getActivity() != null))
                {
                    fragment.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (view != null)
                            {
                                ((DeviceListPresenter) view).showProgress(fragment.getString(R.string.device_remove_disconnect_progress_title));
                                android.os.Handler handler = new android.os.Handler();
                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (view != null)
                                        {
                                            ((DeviceListPresenter) view).hideProgress();
                                        }
                                    }
                                }, 1500);
                            }
                            clearPowerDevice(DevicePairingPresenter.this);
                            clearOtherPowerDevice(DevicePairingPresenter.this);
                            WorkoutRetainModel model = WorkoutRetainModel.getInstance();
                            model.restartCalculator();

                        }
                    });
                }
            }
        } else
        {
            // Only one meter id is set. The first id clears the first meter and the second id
            // clears the second meter. In both cases, and when neither is set, the posted block
            // after them restarts the calculator.
            if (first != null)
            {
                if ((fragment != null) && (fragment.getActivity() != null))
                {
                    fragment.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (view != null)
                            {
                                ((DeviceListPresenter) view).showProgress(fragment.getString(R.string.device_remove_disconnect_progress_title));
                                android.os.Handler handler = new android.os.Handler();
                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (view != null)
                                        {
                                            ((DeviceListPresenter) view).hideProgress();
                                        }
                                    }
                                }, 1500);
                            }
                            clearPowerDevice(DevicePairingPresenter.this);
                        }
                    });
                }

            } else if (second != null)
            {
                if ((fragment != null) && (fragment.getActivity() != null))
                {
                    fragment.getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (view != null)
                            {
                                ((DeviceListPresenter) view).showProgress(fragment.getString(R.string.device_remove_disconnect_progress_title));
                                android.os.Handler handler = new android.os.Handler();
                                handler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (view != null)
                                        {
                                            ((DeviceListPresenter) view).hideProgress();
                                        }
                                    }
                                }, 1500);
                            }
                            clearOtherPowerDevice(DevicePairingPresenter.this);
                        }
                    });
                }

            }
            // This block runs after either single-meter branch and also when both ids are null. It
            // shows the disconnect progress again and restarts the calculator.
            if ((fragment != null) && (fragment.getActivity() != null))
            {
                fragment.getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (view != null)
                        {
                            ((DeviceListPresenter) view).showProgress(fragment.getString(R.string.device_remove_disconnect_progress_title));
                            android.os.Handler handler = new android.os.Handler();
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (view != null)
                                    {
                                        ((DeviceListPresenter) view).hideProgress();
                                    }
                                }
                            }, 1500);
                        }
                        WorkoutRetainModel.getInstance().restartCalculator();

                    }
                });
            }
        }

        // The row is removed on the calling thread immediately. The clearing work posted above may
        // still be queued or, in the header case, waiting for its 6 s delay.
        if (deviceAdapter != null)
        {
            deviceAdapter.remove(deviceAdapter.getItem(itemPosition));
            deviceAdapter.notifyDataSetChanged();
        }
        ((DeviceListPresenter) view).updateEmptyState();
    }

    /**
     * Forgets the first power meter. It deregisters the meter from the find service if it was
     * registered, clears every field of its record, cancels its reconnect, drops the Bluetooth
     * link, releases the session and saves the empty state. The presenter argument is not read.
     */
    public static void clearPowerDevice(DevicePairingPresenter presenter)
    {
        // A meter registered for finding is taken off the server before it is forgotten.
        if (DeviceManager.PowerDeviceInfo.registeredServer)
        {
            // The MAC and serial are read here before the fields are set to null below, so this
            // step has to stay first.
            new FindDevicePresenter(DeviceManager.getInstance().activity, null).deregisterDevice(DeviceManager.PowerDeviceInfo.deviceMac, DeviceManager.PowerDeviceInfo.serialNumber);
        }
        DeviceManager.PowerDeviceInfo.deviceName = null;
        DeviceManager.PowerDeviceInfo.deviceMac = null;
        DeviceManager.PowerDeviceInfo.antennaId = null;
        DeviceManager.PowerDeviceInfo.model = null;
        DeviceManager.PowerDeviceInfo.battery = null;
        DeviceManager.PowerDeviceInfo.serialNumber = null;
        DeviceManager.PowerDeviceInfo.state = null;
        DeviceManager.PowerDeviceInfo.chipEnabled = false;
        DeviceManager.PowerDeviceInfo.registeredServer = false;
        DeviceManager.PowerDeviceInfo.markerListed = false;
        DeviceManager.PowerDeviceInfo.prantId = null;

        // Cancelling the secondary schedule stops the reconnects that onRequestCancelled and
        // sendRequest set up for this meter.
        TimedDispatcher.cancelSecondary();
        DeviceSession chipConnection = DeviceManager.getInstance().getFlightConnection();
        if (DeviceManager.getInstance().getBluetoothManager().connected)
        {
            DeviceManager.getInstance().getBluetoothManager().disconnect();
        }
        if (chipConnection != null)
        {
            chipConnection.release();
        }

        // The save stores the cleared record, so a reload in onRequestCancelled finds no first
        // meter.
        DeviceListFragment.getAppManager().savePowerState();
    }

    /**
     * Forgets the second power meter in the same order as clearPowerDevice, using its own record,
     * the tertiary schedule and the other session.
     */
    public static void clearOtherPowerDevice(DevicePairingPresenter presenter)
    {
        if (DeviceManager.OtherPowerDeviceInfo.registeredServer)
        {
            new FindDevicePresenter(DeviceManager.getInstance().activity, null).deregisterDevice(DeviceManager.OtherPowerDeviceInfo.deviceMac, DeviceManager.OtherPowerDeviceInfo.serialNumber);
        }
        DeviceManager.OtherPowerDeviceInfo.deviceName = null;
        DeviceManager.OtherPowerDeviceInfo.deviceMac = null;
        DeviceManager.OtherPowerDeviceInfo.antennaId = null;
        DeviceManager.OtherPowerDeviceInfo.model = null;
        DeviceManager.OtherPowerDeviceInfo.battery = null;
        DeviceManager.OtherPowerDeviceInfo.serialNumber = null;
        DeviceManager.OtherPowerDeviceInfo.state = null;
        DeviceManager.OtherPowerDeviceInfo.chipEnabled = false;
        DeviceManager.OtherPowerDeviceInfo.registeredServer = false;
        DeviceManager.OtherPowerDeviceInfo.markerListed = false;
        DeviceManager.OtherPowerDeviceInfo.prantId = null;

        TimedDispatcher.cancelTertiary();
        DeviceSession chipConnection = DeviceManager.getInstance().getOtherConnection();
        if (DeviceManager.getInstance().getBluetoothManager().connected)
        {
            DeviceManager.getInstance().getBluetoothManager().disconnect();
        }
        if (chipConnection != null)
        {
            chipConnection.release();
        }

        DeviceListFragment.getAppManager().savePowerState();
    }

    /**
     * Opens the settings screen for a tapped device. first must match the row's primary or
     * secondary id, and on a mismatch nothing opens. Ordinal 0 goes to power settings with the id,
     * 1 to heart rate settings, and 2 to the wheel settings.
     */
    public void onDeviceClicked(int itemPosition, final String first, ScanCallback2.DeviceType deviceType)
    {
        if (deviceAdapter != null)
        {
            DeviceListAdapter.DeviceItem deviceItem = (DeviceListAdapter.DeviceItem) deviceAdapter.getItem(itemPosition);

            // The primary and secondary ids lead to the same screen choices. The two branches
            // differ only in which id matched.
            if ((deviceItem.deviceId != null) && deviceItem.deviceId.equals(first))
            {
                switch (deviceType.ordinal())
                {
                    case 0:
                        showPowerSettings(first);
                        break;
                    case 1:
                        showHeartRateSettings();
                        break;
                    case 2:
                        showLightSettings(first);
                        break;
                }
            } else if ((deviceItem.secondaryDeviceId != null) && deviceItem.secondaryDeviceId.equals(first))
            {
                switch (deviceType.ordinal())
                {
                    case 0:
                        showPowerSettings(first);
                        break;
                    case 1:
                        showHeartRateSettings();
                        break;
                    case 2:
                        showLightSettings(first);
                        break;
                }
            }

        }
    }

    /**
     * Stores the "don't show again" choice under skipFWMsg, which sendText reads before showing
     * the firmware dialog. Mode 0 is a private preferences file, and apply() writes
     * asynchronously.
     */
    @Override
    public void onCheckChanged(boolean isChecked)
    {
        if ((fragment != null) && (fragment.getActivity() != null))
        {
            SharedPreferences settings = fragment.getActivity().getSharedPreferences("doNotShowDevMain", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("skipFWMsg", isChecked);
            editor.apply();
        }

    }

    /**
     * Updates the list when the second power meter provides a status notification
     */
    @Override
    public void sendNotify(String first, String second, ScanCallback2.DeviceType deviceType, String serial, String hasService, String msgId)
    {
        // By position, first is the second meter's name, second its antenna id, serial its state,
        // hasService its battery and msgId its address. The first meter's fields are filled in
        // only when the second meter's MAC and both prantIds are known. Otherwise the primary
        // slots stay null.
        if ((sensorReporter != null) && (first != null) && (msgId != null))
        {
            String chipName = null;
            String chipBattery = null;
            String chipState = null;
            String chipAddress = null;
            String antennaId = null;

            if ((DeviceManager.OtherPowerDeviceInfo.deviceMac != null) && (DeviceManager.OtherPowerDeviceInfo.prantId != null) && (DeviceManager.PowerDeviceInfo.prantId != null))
            {
                chipName = DeviceManager.PowerDeviceInfo.deviceName;
                chipAddress = DeviceManager.PowerDeviceInfo.deviceMac;
                antennaId = DeviceManager.PowerDeviceInfo.antennaId;
                chipBattery = DeviceManager.PowerDeviceInfo.battery;
                chipState = DeviceManager.PowerDeviceInfo.state;
            }

            // The second meter gets one calibration read while it has a serial number and no
            // record yet, with no extra state check.
            if (DeviceManager.getInstance().getOtherConnection().hasSerialNumber() && (otherPowerSensor == null) && (!otherConnectRequested))
            {
                otherConnectRequested = true;
                DeviceManager.getInstance().getOtherConnection().startCalibration(this);
            }

            // The first meter's read also needs its saved state to be CONNECTED. That state is
            // null when the prantId check above failed.
            if ("CONNECTED".equals(chipState) && DeviceManager.getInstance().getFlightConnection().hasSerialNumber() && (powerSensor == null) && (!powerConnectRequested))
            {
                powerConnectRequested = true;
                DeviceManager.getInstance().getFlightConnection().startCalibration(this);
            }

            DeviceManager.getInstance().getFlightConnection().hasSerialNumber();
            DeviceManager.getInstance().getOtherConnection().hasSerialNumber();

            // Each status reads "DISCONNECTED" when its session has no serial number, whatever
            // state was reported.
            sensorReporter.addOrUpdateItem(chipName, first, deviceType, antennaId, second, (DeviceManager.getInstance().getFlightConnection().hasSerialNumber() ? chipState : "DISCONNECTED"), (DeviceManager.getInstance().getOtherConnection().hasSerialNumber() ? serial : "DISCONNECTED"), chipBattery, hasService, chipAddress, msgId);

            // The flag is true when the link is up. The second meter's reconnect is scheduled when
            // the link is down or the reported state is "DISCONNECTED", and cancelled otherwise.
            boolean serviceError = ((DeviceManager.getInstance().getOtherConnection().connected) && !("DISCONNECTED".equals(serial)));
            if (!serviceError)
            {
                TimedDispatcher.scheduleTertiary(DeviceManager.getInstance().getBluetoothManager(), DeviceManager.OtherPowerDeviceInfo.deviceMac);
            } else
            {
                TimedDispatcher.cancelTertiary();
            }
        }
    }

    @Override
    public void sendRequest(String first, String second, ScanCallback2.DeviceType deviceType, String antennaId, String state, String msgId)
    {
        // The first meter's counterpart of sendNotify. By position, first is the name, second the
        // antenna id, antennaId the state, state the battery and msgId the address. The second
        // meter fills the secondary slots only when its MAC and both prantIds are known.
        if ((sensorReporter != null) && (first != null) && (msgId != null))
        {
            String chipName = null;
            String chipBattery = null;
            String chipState = null;
            String chipAddress = null;
            String otherAntennaId = null;

            if ((DeviceManager.OtherPowerDeviceInfo.deviceMac != null) && (DeviceManager.OtherPowerDeviceInfo.prantId != null) && (DeviceManager.PowerDeviceInfo.prantId != null))
            {
                chipName = DeviceManager.OtherPowerDeviceInfo.deviceName;
                chipAddress = DeviceManager.OtherPowerDeviceInfo.deviceMac;
                otherAntennaId = DeviceManager.OtherPowerDeviceInfo.antennaId;
                chipBattery = DeviceManager.OtherPowerDeviceInfo.battery;
                chipState = DeviceManager.OtherPowerDeviceInfo.state;
            }

            // The first meter gets one read while it has a serial number and no record. The second
            // meter also needs a CONNECTED saved state.
            if (DeviceManager.getInstance().getFlightConnection().hasSerialNumber() && (powerSensor == null) && (!powerConnectRequested))
            {
                powerConnectRequested = true;
                DeviceManager.getInstance().getFlightConnection().startCalibration(this);
            }

            if ("CONNECTED".equals(chipState) && DeviceManager.getInstance().getOtherConnection().hasSerialNumber() && (otherPowerSensor == null) && (!otherConnectRequested))
            {
                otherConnectRequested = true;
                DeviceManager.getInstance().getOtherConnection().startCalibration(this);
            }

            DeviceManager.getInstance().getFlightConnection().hasSerialNumber();
            DeviceManager.getInstance().getOtherConnection().hasSerialNumber();

            sensorReporter.addOrUpdateItem(first, chipName, deviceType, second, otherAntennaId, (DeviceManager.getInstance().getFlightConnection().hasSerialNumber() ? antennaId : "DISCONNECTED"), (DeviceManager.getInstance().getOtherConnection().hasSerialNumber() ? chipState : "DISCONNECTED"), state, chipBattery, msgId, chipAddress);

            // The test is made on the antennaId parameter because, by position, it carries the
            // first meter's state. A down link or "DISCONNECTED" schedules the secondary
            // reconnect, and anything else cancels it.
            boolean serviceError = ((DeviceManager.getInstance().getFlightConnection().connected) && !("DISCONNECTED".equals(antennaId)));
            if (!serviceError)
            {
                TimedDispatcher.scheduleSecondary(DeviceManager.getInstance().getBluetoothManager(), DeviceManager.PowerDeviceInfo.deviceMac);
            } else
            {
                TimedDispatcher.cancelSecondary();
            }

        }
    }

    @Override
    public void sendQuery(String first, String second, ScanCallback2.DeviceType deviceType, String serial, String state, String msgId)
    {
        // Trainer row update. By position, first is the name, second the antenna id, serial the
        // state, state the battery and msgId the address.
        if ((sensorReporter != null) && (first != null) && (msgId != null))
        {
            String chipName = first;
            String chipAddress = msgId;
            String antennaId = second;
            String chipState = serial;
            String chipState2 = state;

            sensorReporter.addOrUpdateItem(chipName, null, deviceType, antennaId, null, chipState, null, chipState2, null, chipAddress, null);

            // Healthy means the trainer's third service is ready and the state is not
            // "DISCONNECTED". Otherwise the primary reconnect is scheduled, and when healthy it is
            // cancelled.
            boolean serviceError = (DeviceManager.getInstance().getSensor().serviceCReady && !("DISCONNECTED".equals(chipState)));
            if (!serviceError)
            {
                TimedDispatcher.schedulePrimary(DeviceManager.getInstance().getBluetoothManager(), DeviceManager.FlightDeviceInfo.deviceMac);
            } else
            {
                TimedDispatcher.cancelPrimary();
            }
        }

    }

    @Override
    public void sendCommand(String first, String second, ScanCallback2.DeviceType deviceType, String serial, String state, String msgId)
    {
        // Heart rate row update, with serial carrying the state. "CONNECTED" cancels the reconnect
        // and "DISCONNECTED" schedules it. Any other value leaves the schedule as it is.
        if ((sensorReporter != null) && (first != null) && (msgId != null))
        {
            sensorReporter.addOrUpdateItem(first, null, deviceType, second, null, serial, null, state, null, msgId, null);
            if ("CONNECTED".equals(serial))
            {
                TimedDispatcher.cancelQuaternary();
            }
            if ("DISCONNECTED".equals(serial))
            {
                TimedDispatcher.scheduleQuaternary(DeviceManager.getInstance().getBluetoothManager(), DeviceManager.DeviceInfo.deviceMac);
            }
        }
    }

    /**
     * Records one meter's zero-offset result and finishes the run only when no awaited meter is
     * left. Unknown ids are not added. With meters A and B awaited, A=true leaves B null and the
     * call returns. Then B=false gives allStable false, and the unstable message is shown. With an
     * empty map, nothing is awaited, so the call goes straight on with allStable true.
     */
    @Override
    public void setFlag(String msgId, Boolean stable)
    {
        boolean allStable;
        synchronized (pendingResults)
        {
            if (pendingResults.containsKey(msgId))
            {
                pendingResults.put(msgId, stable);
            }
            // wait until every meter has reported
            if (pendingResults.containsValue(null))
            {
                return;
            }
            // Stable only if no meter reported false. A single false result marks the whole run as
            // unstable.
            allStable = !pendingResults.containsValue(false);
        }

        // Progress and timer are settled once all results are in, even when msgId matches neither
        // meter's MAC.
        if (view != null)
        {
            ((DeviceListPresenter) view).hideProgress();
        }
        if (connectTimeout != null)
        {
            connectTimeout.cancel();
        }

        // The result message is shown only when the last reporting id equals a meter's MAC field.
        // It names the combined outcome, not just this meter's.
        if ((DeviceManager.PowerDeviceInfo.deviceMac != null) && DeviceManager.PowerDeviceInfo.deviceMac.equals(msgId))
        {
            if (view != null)
            {
                ((DeviceListPresenter) view).hideProgress();
                if ((fragment != null) && (fragment.getActivity() != null))
                {
                    if (allStable)
                    {
                        String message = fragment.getActivity().getString(R.string.zerooffset_error_success);
                        ((DeviceListPresenter) view).showError(message);
                    } else
                    {
                        String message = fragment.getActivity().getString(R.string.zerooffset_error_unstable);
                        ((DeviceListPresenter) view).showError(message);
                    }
                }
            }
        }

        if ((DeviceManager.OtherPowerDeviceInfo.deviceMac != null) && DeviceManager.OtherPowerDeviceInfo.deviceMac.equals(msgId))
        {
            if (view != null)
            {
                ((DeviceListPresenter) view).hideProgress();
                if ((fragment != null) && (fragment.getActivity() != null))
                {
                    if (allStable)
                    {
                        String message = fragment.getActivity().getString(R.string.zerooffset_error_success);
                        ((DeviceListPresenter) view).showError(message);
                    } else
                    {
                        String message = fragment.getActivity().getString(R.string.zerooffset_error_unstable);
                        ((DeviceListPresenter) view).showError(message);
                    }
                }
            }
        }
        // Results are dropped once the run is reported. onZeroConfirm also clears the map before
        // the next run.
        pendingResults.clear();
    }

    /**
     * Offers a firmware update dialog for a device. The title is the device name when
     * chipSignalling matches a known MAC. For the power meters, that holds only when the stored
     * version is missing or differs from antennaId. The dialog is skipped when the title is null
     * or empty, chipName is null, there is no view, or skipFWMsg is set.
     */
    @Override
    public void sendText(String chipSignalling, String antennaId, String chipName, String chipBattery, String chipState)
    {
        String title = "";
        if (chipSignalling.equals(DeviceManager.PowerDeviceInfo.deviceMac))
        {
            // A version that is not set counts as differing from antennaId.
            if ((DeviceManager.PowerDeviceInfo.version == null) || !DeviceManager.PowerDeviceInfo.version.equals(antennaId))
            {
                title = DeviceManager.PowerDeviceInfo.deviceName;
            }
        } else if (chipSignalling.equals(DeviceManager.DeviceInfo.deviceMac))
        {
            // The heart rate monitor always gets its name as the title. No version comparison is
            // made for it.
            title = DeviceManager.DeviceInfo.deviceName;

        } else if (chipSignalling.equals(DeviceManager.OtherPowerDeviceInfo.deviceMac))
        {
            if ((DeviceManager.OtherPowerDeviceInfo.version == null) || !DeviceManager.OtherPowerDeviceInfo.version.equals(antennaId))
            {
                title = DeviceManager.OtherPowerDeviceInfo.deviceName;
            }
        }

        // Without an attached activity the stored choice cannot be read, so the dialog defaults to
        // being shown.
        boolean showDialog = true;
        if ((fragment != null) && (fragment.getActivity() != null))
        {
            SharedPreferences settings = fragment.getActivity().getSharedPreferences("doNotShowDevMain", 0);
            showDialog = !settings.getBoolean("skipFWMsg", false);
        }

        if ((view != null) && (title != null) && !title.equals("") && (chipName != null) && showDialog)
        {
            DeviceListPresenter screen = (DeviceListPresenter) view;
            View rootView = screen.rootView;
            if ((rootView != null) && (rootView.getContext() != null))
            {
                // The message template receives the title, antennaId and chipName in that order.
                String message = String.format(screen.rootView.getContext().getString(R.string.power_meter_firmware_update_body), title, antennaId, chipName);
                View dialogView = LayoutInflater.from(screen.rootView.getContext()).inflate(R.layout.checkbox, null);
                AppCompatCheckBox skipBox = (AppCompatCheckBox) dialogView.findViewById(R.id.skip);
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(screen.rootView.getContext(), R.style.AlertDialogStyle));
                // The single button goes to CheckBoxConfirmListener together with the checkbox,
                // which can store the skip choice.
                builder.setTitle(R.string.power_meter_firmware_update_title).setView(dialogView).setMessage(message)
                        .setNegativeButton(screen.rootView.getContext().getString(R.string.power_meter_firmware_okay_button_title), new CheckBoxConfirmListener(screen, skipBox))
                        .setCancelable(true);
                builder.show();
            }
        }
    }

    /**
     * Float samples delivered here are ignored by this presenter.
     */
    @Override
    public void sendFloats(String msgId, float[] values)
    {

    }

    /**
     * Timed float samples and their magnitude are ignored as well.
     */
    @Override
    public void sendFloatsTimed(String chipSignalling, float[] values, float magValue, long timeDiff)
    {

    }

}
