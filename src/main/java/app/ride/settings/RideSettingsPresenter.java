/*
 * Presenter that links the ride settings view to the connected trainer. On resume it takes the
 * trainer details and connection from DeviceManager, registers itself as the trainer's listener
 * and turns on notifications. notifyChanged then pushes the trainer's current mode into the view.
 * Slider and picker input come back as setResistance and setTargetPower, which write control-point
 * commands over the connection. On pause it unregisters and turns notifications off, and on
 * destroy it drops its fragment and view references.
 */
package app.ride.settings;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Handler;
import android.view.Window;

import androidx.fragment.app.Fragment;

import app.ble.profile.BleService;
import app.ble.profile.MonitorClient;
import app.trainer.ble.DeviceInfo;
import app.trainer.ble.Listener;
import app.trainer.ble.TrainerConnector;
import app.devices.DeviceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

public class RideSettingsPresenter implements RideController, Listener {

    public Fragment fragment = null;
    public RideView rideView = null;

    public DeviceInfo trainer = null;
    public TrainerConnector connection = null;

    public boolean dialogMode = false;

    public RideSettingsPresenter(Fragment fragment, RideView rideView) {
        this.fragment = fragment;
        this.rideView = rideView;
    }

    @Override
    public void setDialogMode(boolean dialog) {
        this.dialogMode = dialog;
    }

    /**
     * Enables or disables notifications for the given characteristic on the current connection. It
     * does nothing until both the Bluetooth client and the connection exist.
     */
    public final void setTrainerControl(boolean enable) {
        MonitorClient client = DeviceManager.getInstance().getBluetoothManager();
        if(client != null && connection != null) {
            client.setNotification(connection.connection, enable, "2ebe1234-20f5-ec8e-374e-fc1900003c16",
                    new String [] {"2ebe4333-20f5-ec8e-374e-fc1900003c16"});
        }
    }

    @Override
    public void notifyChanged() {

        // Nothing happens before a trainer is attached. The mode chooses the view update: erg
        // passes the target watts, resistance passes a value scaled by trainer.nwsLimit, and sim,
        // any other mode or a null mode leave both sliders in their inactive look.
        if(trainer != null) {
            // fecData is a static field, so the data read here is not tied to the trainer instance
            // checked above.
            DeviceInfo.FecData fecData = DeviceInfo.fecData;
            String mode = fecData.mode;
            if (mode != null && mode.equals("erg")) {
                DeviceInfo.FecData.ErgData ergData = fecData.erg;

                if(rideView != null) {
                    ((RideSettingsView)rideView).updateErg((int)ergData.value);
                }

            }
            else if (mode != null && mode.equals("resistance")) {
                // Scales the raw resistance to a 0 to 100 figure relative to the trainer's limit;
                // the int cast in the call below truncates any fraction.
                float level = fecData.resistance / trainer.nwsLimit * 100f;

                if(rideView != null) {
                    ((RideSettingsView)rideView).updateResistance((int) level);
                }
            } else if (mode != null && mode.equals("sim")) {
                if(rideView != null) {
                    ((RideSettingsView)rideView).updateSim();
                }
            } else {
                if(rideView != null) {
                    ((RideSettingsView)rideView).updateOther();
                }
            }
        }
    }

    @Override
    public void setResistance(int level) {
        if(connection != null) {
            connection.sendInitCommand();
             BleService conn = connection.connection;
             if(conn != null) {
                 int resValue = (level)*2; //level is doubled before sending
                 // Two-byte command: op code 0x04 followed by one byte. The slider sends levels 1
                 // to 100, so the byte carries 2 to 200. The cast keeps the low 8 bits, so 200
                 // goes out as 0xC8.
                 byte [] mode = new byte[2];
                 mode[0] = 0x04;
                 mode[1] = (byte)(resValue);
                 // Both commands write to the same characteristic, the control point of the
                 // standard Bluetooth LE Fitness Machine service.
                 conn.gatt.writeCharacteristic(conn,
                         mode,
                         "00001826-0000-1000-8000-00805f9b34fb",
                         "00002ad9-0000-1000-8000-00805f9b34fb");
             }
        }
    }

    @Override
    public void setTargetPower(int targetPower) {
        //send power command (0x05)
        if(connection != null) {
            connection.sendInitCommand();
            BleService conn = connection.connection;
            if(conn != null) {
                // Three bytes: op code 0x05, then the watts little-endian, low byte first. 250 W
                // gives 0x05 0xFA 0x00, and 300 W gives 0x05 0x2C 0x01.
                byte [] power = new byte[3];
                power[0] = 0x05;
                power[1] = (byte)(targetPower & 0xFF);
                power[2] = (byte)(targetPower >> 8);
                conn.gatt.writeCharacteristic(conn,
                        power,
                        "00001826-0000-1000-8000-00805f9b34fb",
                        "00002ad9-0000-1000-8000-00805f9b34fb");
            }
        }
    }

    @Override
    public void onRequestStarted() {
        // Called from the fragment's onDestroy. With rideView null, later trainer callbacks skip
        // every view update in notifyChanged.
        fragment = null;
        rideView = null;
    }

    @Override
    public void onRequestFinished() {
        // Unregistering first stops further notifyChanged calls, and then notifications on the
        // trainer characteristic are switched off.
        if(trainer != null) {
            trainer.listener = null;
        }

        setTrainerControl(false);
    }

    @Override
    public void onRequestCancelled() {

        // The delayed Runnable runs on a later pass of the looper, after connection has been
        // reassigned below. setTrainerControl therefore sees the current connection rather than
        // the one from a previous resume.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setTrainerControl(true);
            }
        }, 150);



        // The trainer and connection are read fresh on every resume, so a trainer connected while
        // the screen was paused is picked up.
        trainer = DeviceManager.getInstance().sensorDetails;
        if(trainer != null) {
            trainer.listener = this;
        }

        connection = DeviceManager.getInstance().getSensor();

        if(rideView != null) {
            // Dialog mode sizes the window to 95% of the display width and 75% of its height; for
            // example, a 1080 x 1920 display gives 1026 x 1440. Otherwise the view updates the
            // title and action bar.
            if(dialogMode) {
                Dialog dialog = null;
                if (fragment != null) {
                    dialog = ((DialogFragment) fragment).getDialog();
                    if (dialog != null) {
                        Window window = dialog.getWindow();
                        if (window != null) {
                            Point point = new Point();
                            int width = 0;
                            int height = 0;
                            if(window.getWindowManager() != null) {
                                window.getWindowManager().getDefaultDisplay().getSize(point);
                                width = point.x;
                                height = point.y;
                                dialog.getWindow().setLayout((int) (width * 0.95), (int) (height * 0.75));
                            }
                        }
                    }
                }
            }
            else {
                ((RideSettingsView)rideView).setAppBarTitle();
                if (fragment != null && fragment.getActivity() != null) {
                    // Assumes the activity is an AppCompatActivity; any other type throws
                    // ClassCastException.
                    AppCompatActivity actionBarHost = (AppCompatActivity)fragment.getActivity();

                    // Passing false to setActionBarVisible turns the home and up button on.
                    ActionBar actionBar = actionBarHost.getSupportActionBar();
                    if (actionBar != null) {
                        ((RideSettingsView)rideView).setActionBarVisible(false, actionBar);
                    }
                }
            }
        }
    }
}
