/*
 * Bridges the wheel settings screen to the connected speed sensor. While the fragment is resumed,
 * it holds the sensor connection and registers itself as the app manager's listener and as the
 * device's data holder. It fills the view with the sensor name and a rim diameter derived from the
 * stored circumference. setCircumference and showName write GATT characteristics, showProgress
 * starts a firmware download, and showFailure counts failures toward a troubleshooting screen.
 * onRequestCancelled must run first, since it supplies the connection these writes use.
 */
package app.flight.settings;

import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.trainer.ble.DeviceInfo;
import app.trainer.ble.TrainerConnector;
import app.devices.DeviceManager;
import app.devices.TimedDispatcher;
import app.ble.gatt.bridge.BleEventListener;
import app.ble.gatt.bridge.FirmwareUpdatePresenter;
import app.flight.troubleshoot.TroubleshootFragment;
import app.device.ui.DeviceCommands;
import app.device.ui.DeviceListFragment;
import app.ble.profile.MonitorClient;
import app.ble.profile.MultiServiceDevice;
import app.ble.profile.ScanCallback2;
import app.ble.profile.ServiceCallback;

public class WheelSettingsHandler implements WheelSettingsView, DeviceCommands, BleEventListener, ServiceCallback
    {
    public Fragment fragment = null;
    public WheelSettingsPresenter presenter = null;
    public DeviceInfo wheelData = null;
    public TrainerConnector connection = null;
    /**
     * Created lazily on first use and then reused; onRequestFinished releases it.
     */
    public FirmwareUpdatePresenter syncTask = null;
    /**
     * Set once a firmware download has started; it switches sendRequest from refreshing the view
     * to watching for the CONNECTED signal.
     */
    public boolean connected = false;
    /**
     * Counts showFailure calls made while attached; reset to zero after navigating to
     * troubleshooting.
     */
    public int failureCount = 0;



    public WheelSettingsHandler(final Fragment fragment, final WheelSettingsPresenter presenter)
        {
        this.fragment = fragment;
        this.presenter = presenter;
        }



    @Override
    public void setFlag(final String actionSource, final Boolean state)
        {
        }




    @Override
    public void sendRequest(final String actionSource, final String action, final ScanCallback2.DeviceType deviceType, final String characteristic, final String service, final String device)
        {
        // Once a download is running, only a "CONNECTED" characteristic matters, and it cancels
        // the primary timed dispatch.
        if (connected)
            {
            if (characteristic.equals("CONNECTED"))
                {
                TimedDispatcher.cancelPrimary();
                }
            }
        else
            {
            // Before any download, the call just refreshes the view from the device manager's
            // cached sensor details.
            if (wheelData == null)
                {
                wheelData = DeviceManager.getInstance().sensorDetails;
                }
            // The diameter is recovered as circumference / π, truncated, plus one: 1954 / π ≈
            // 621.98 → 621 + 1 = 622. So each of the three rim presets reads back as the diameter
            // that was written.
            if ((wheelData != null) && (presenter != null))
                {
                ((FlightSettingsView)presenter).setDeviceName(wheelData.deviceName);
                ((FlightSettingsView)presenter).rimDiameter = (int) (wheelData.wheelRevs / Math.PI) + 1;
                }
            }
        }




    @Override
    public void sendCommand(final String actionSource, final String action, final ScanCallback2.DeviceType deviceType, final String characteristic, final String service, final String device)
        {
        }




    @Override
    public void sendText(final String actionSource, final String action, final String characteristic, final String service, final String device)
        {
        }



    @Override
    public void sendFloats(final String actionSource, final float[] values)
        {
        }


    @Override
    public void sendFloatsTimed(final String actionSource, final float[] values, final float interval, final long delay)
        {
        }


    @Override
    public void sendNotify(final String actionSource, final String action, final ScanCallback2.DeviceType deviceType, final String characteristic, final String service, final String device)
        {
        }


    @Override
    public void sendQuery(final String actionSource, final String action, final ScanCallback2.DeviceType deviceType, final String characteristic, final String service, final String device)
        {
        }



    /**
     * Switches notifications on the listed characteristics of the sensor's custom service through
     * the shared Bluetooth manager. It does nothing without both the manager and a connection.
     * onRequestCancelled passes false and onRequestFinished passes true.
     */
    public final void setNotifications(final boolean state)
        {
        MonitorClient client = DeviceManager.getInstance().getBluetoothManager();
        if (client != null)
            {
            TrainerConnector newConnection = connection;
            if (newConnection != null)
                {
                String[] mappings =
                    {
                    "2ebe4321-20f5-ec8e-374e-fc1900003c16",
                    "2ebe4324-20f5-ec8e-374e-fc1900003c16",  // Name
                    "2ebe4325-20f5-ec8e-374e-fc1900003c16",
                    "2ebe4326-20f5-ec8e-374e-fc1900003c16",
                    "2ebe4328-20f5-ec8e-374e-fc1900003c16",
                    "2ebe4333-20f5-ec8e-374e-fc1900003c16",
                    "2ebe4337-20f5-ec8e-374e-fc1900003c16",
                    "2ebe4338-20f5-ec8e-374e-fc1900003c16",
                    "2ebe4339-20f5-ec8e-374e-fc1900003c16",
                    "2ebe4340-20f5-ec8e-374e-fc1900003c16",
                    "2ebe4341-20f5-ec8e-374e-fc1900003c16",
                    "2ebe4343-20f5-ec8e-374e-fc1900003c16"
                    };

                client.setNotification(newConnection.connection, state, "2ebe1234-20f5-ec8e-374e-fc1900003c16", mappings);
                }
            }
        }



    /**
     * Drops the fragment and view, so callbacks that check them for null skip their UI work from
     * now on.
     */
    @Override
    public void onRequestStarted()
        {
        // Start by separating from the fragment that is handling our output
        fragment = null;
        presenter = null;
        }


    /**
     * Undoes onRequestCancelled: releases the firmware task, clears the device's data holder,
     * unregisters this listener and restores notifications.
     */
    @Override
    public void onRequestFinished()
        {
        // Start by clearing up any sync task that was running
        if (syncTask != null)
            {
            syncTask.release();
            }

        // Clear up references to us from the connection, so we can be garbage collected
        if (connection != null)
            {
            MultiServiceDevice service = connection.connection;
            if ((service != null) && (service.dataHolder != null))
                {
                service.dataHolder = null;
                }
            }
        // Clears the listener slot only if it still points here, so a screen that registered later
        // is not unhooked.
        if (DeviceListFragment.getAppManager().listener == this)
            {
            DeviceListFragment.getAppManager().listener = null;
            }
        setNotifications(true);
        }


    /**
     * Runs on every resume. It takes fresh sensor details and connection from DeviceManager,
     * registers as the app manager's listener, and updates the app bar. It then fills in the name
     * and diameter and hands the activity to the view.
     */
    @Override
    public void onRequestCancelled()
        {
        // Re-acquire any data sources required
        wheelData = DeviceManager.getInstance().sensorDetails;
        connection = DeviceManager.getInstance().getSensor();
        DeviceListFragment.getAppManager().listener = this;

        // Update the state of UI elements
        if (presenter != null)
            {
            ((FlightSettingsView)presenter).showAppBarTitle();
            // The action bar is looked up only with a live fragment and activity; the cast assumes
            // the host is an AppCompatActivity.
            ActionBar toolbar = ((fragment != null) && (fragment.getActivity() != null)) ? ((AppCompatActivity) fragment.getActivity()).getSupportActionBar() : null;
            if ((fragment != null) && (toolbar != null))
                {
                ((FlightSettingsView)presenter).updateActionBarState(false, toolbar);
                }
            }
        // onRequestStarted clears presenter and fragment together, so a non-null presenter here
        // comes with a fragment.
        if (presenter != null)
            {
            if (wheelData != null)
                {
                ((FlightSettingsView)presenter).setDeviceName(wheelData.deviceName);
                ((FlightSettingsView)presenter).rimDiameter = (int) (wheelData.wheelRevs / Math.PI) + 1;
                }
            ((FlightSettingsView)presenter).activity = fragment.getActivity();
            }
        if (connection != null)
            {
            // Routes the device's incoming data to this handler until onRequestFinished clears it.
            connection.connection.dataHolder = this;
            }

        setNotifications(false);
        }




    /**
     * Starts the firmware download on the UI thread. The connection is checked inside the runnable
     * because it runs later, when the state may have changed.
     */
    @Override
    public void showProgress()
        {
        if (fragment != null)
            {
            if (fragment.getActivity() != null)
                {
                fragment.getActivity().runOnUiThread(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        if ((connection != null) && Boolean.valueOf(connection.connection.connected2))
                            {
                            try {
                                if ((syncTask == null) && (fragment != null) && (fragment.getActivity() != null))
                                    {
                                    syncTask = new FirmwareUpdatePresenter(fragment.getActivity(), WheelSettingsHandler.this, connection);
                                    }
                                syncTask.prepareDownloader();
                                syncTask.startDownload(DeviceManager.getInstance().getBluetoothManager());
                                // Reached only when startDownload returns normally; a thrown
                                // exception skips this flag and the view updates.
                                connected = true;
                                if (presenter != null)
                                    {
                                    ((FlightSettingsView)presenter).startFirmwareUpdate();
                                    ((FlightSettingsView)presenter).setKeepScreenOn(true);
                                    }
                                }
                            catch (Exception e)
                                {
                                }
                            }
                        }
                    });
                }
            }
        }



    /**
     * Writes the new name as a fixed 20-byte value, encoded with the platform default charset and
     * zero-padded. It then records the name in the device manager and calls enableGap on the
     * device.
     */
    @Override
    public void showName(final String newName)
        {
        if ((connection != null) && (connection.connection != null))
            {
            byte[] value = new byte[20];
            // A 5-byte name fills value[0] to value[4] and leaves the other 15 bytes zero.
            for (int i=0; i<newName.getBytes().length;i++)
                {
                value[i] = newName.getBytes()[i];
                }
            connection.connection.gatt.writeCharacteristic(connection.connection, value, "2ebe1234-20f5-ec8e-374e-fc1900003c16", "2ebe4324-20f5-ec8e-374e-fc1900003c16");
            DeviceManager.FlightDeviceInfo.deviceName = newName;

            connection.connection.enableGap();
            }
        }



    /**
     * Converts a rim diameter in millimetres to a circumference truncated to an int. It writes
     * that as four little-endian bytes to the wheel-size characteristic, records it, then requests
     * a read of the same characteristic.
     */
    @Override
    public void setCircumference(int rimDiameter)
        {
        if (connection != null)
            {
            int value = (int)(rimDiameter * Math.PI);
            if (connection.connection != null)
                {
                byte[] wheelDataPayload = new byte[4];
                // Example: 622 mm gives 1954 = 0x07A2, sent as A2 07 00 00.
                wheelDataPayload[0] = (byte) (value & 0xFF);
                wheelDataPayload[1] = (byte) (value >> 8);
                wheelDataPayload[2] = (byte) (value >> 16);
                wheelDataPayload[3] = (byte) (value >> 24);
                connection.connection.gatt.writeCharacteristic(connection.connection, wheelDataPayload, "2ebe1234-20f5-ec8e-374e-fc1900003c16", "2ebe4328-20f5-ec8e-374e-fc1900003c16");
                // Stored as the decimal circumference string, e.g. "1954" for a 622 mm rim.
                DeviceManager.FlightDeviceInfo.wheelSize = Integer.toString(value);
                connection.connection.gatt.readCharacteristic(connection.connection, "2ebe1234-20f5-ec8e-374e-fc1900003c16", "2ebe4328-20f5-ec8e-374e-fc1900003c16");
                }
            }
        }



    /**
     * Ignored while detached from the fragment. The first two failures do nothing visible and the
     * third shows a warning toast. The fourth resets the count and opens the troubleshooting
     * screen.
     */
    @Override
    public void showFailure()
        {
        if (fragment == null)
            {
            return;
            }
        failureCount++;
        if (failureCount == 3)
            {
            if (presenter != null)
                {
                ((FlightSettingsView)presenter).showToast(fragment.getString(R.string.flight_settings_almost_navigate_to_configs));
                }
            }
        else
            if (failureCount >= 4)
                {
                failureCount = 0;

                // Navigate to the troubleshooting screen
                TroubleshootFragment showConfig = new TroubleshootFragment();
                FragmentManager manager = fragment.getFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.content_frame, showConfig, "FTTROUBLESHOOT");
                // Adding the transaction to the back stack lets Back return to the wheel settings.
                transaction.addToBackStack("FTTROUBLESHOOT");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
                }
        }
    }
