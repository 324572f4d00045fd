/*
 * Drives the flight diagnostic screen over Bluetooth LE. The fragment's lifecycle calls the
 * RequestCallbacks methods. onRequestCancelled, run on resume, attaches this object to the current
 * sensor and connection and turns notifications on after a short delay. onRequestFinished, run on
 * pause, detaches it and turns them off, and onRequestStarted, run on destroy, drops the screen
 * references. notifyChanged copies the calibration status into the view while a sensor is
 * attached. open, close and recenter each write one 4-byte little-endian command value to the same
 * characteristic.
 */
package app.flight.settings.diagnostic;

import android.os.Handler;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galmetix.app.gearconfig.R;

import app.ble.profile.BleService;
import app.ble.profile.MonitorClient;
import app.devices.DeviceManager;
import app.trainer.ble.DeviceInfo;
import app.trainer.ble.Display;
import app.trainer.ble.Listener;
import app.trainer.ble.TrainerConnector;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FlightPresenter implements FlightControl, Listener, Display {

    public Fragment fragment;

    public FlightView view;

    public DeviceInfo sensor;

    public TrainerConnector connection;

    /**
     * These hold the delayed task from onRequestCancelled, so onRequestFinished can remove it if a
     * pause comes within 150 ms.
     */
    private Handler flagHandler;

    private Runnable flagTask;

    public FlightPresenter() {
        this.fragment = null;
        this.view = null;
        this.sensor = null;
        this.connection = null;
    }

    public FlightPresenter(Fragment paramFragment, FlightView paramFlightView) {
        this.fragment = null;
        this.view = null;
        this.sensor = null;
        this.connection = null;
        this.fragment = paramFragment;
        this.view = paramFlightView;
    }

    /**
     * Turns notifications on or off for two characteristics of one service on the current
     * connection; it does nothing until onRequestCancelled has found a connection, or while
     * DeviceManager has no Bluetooth client.
     */
    public final void setFlightFlag(boolean paramBoolean) {
        MonitorClient monitorClient = DeviceManager.getInstance().getBluetoothManager();
        if (monitorClient != null && this.connection != null) {
            String str = "2ebe1234-20f5-ec8e-374e-fc1900003c16";
            monitorClient.setNotification(this.connection.connection, paramBoolean, str, new String[]{"2ebe4343-20f5-ec8e-374e-fc1900003c16", "2ebe4333-20f5-ec8e-374e-fc1900003c16"});
        }
    }

    public void close() {
        if (this.connection != null && this.connection.connection != null) {
            // Value 17 is written little-endian, so the four bytes sent are 0x11, 0, 0, 0.
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.putInt(17);
            byte[] arrayOfByte = byteBuffer.array();
            BleService bleService = this.connection.connection;
            bleService.gatt.writeCharacteristic(bleService, arrayOfByte, "2ebe1234-20f5-ec8e-374e-fc1900003c16", "2ebe4326-20f5-ec8e-374e-fc1900003c16");
        }
    }

    public void notifyChanged() {
        if (this.sensor != null) {
            // The status comes from the shared DeviceInfo.fecData and not from this.sensor; sensor
            // only decides whether anything is shown.
            String str = DeviceInfo.fecData.calibrationStatus;
            if (this.view != null && str != null) {
                FlightDiagnosticView diagnosticView = (FlightDiagnosticView)this.view;
                TextView textView = diagnosticView.statusText;
                if(textView!=null) textView.setText(String.format(diagnosticView.rootView.getContext().getString(R.string.flight_diag_current_position_text), new Object[]{str}));
            }
        }
    }

    public void onRequestCancelled() {
        // Notifications are turned on 150 ms later, not immediately; each resume makes a new
        // Handler bound to the calling thread's looper.
        this.flagHandler = new Handler();
        this.flagTask = new Runnable() {
            public void run() {
                FlightPresenter.this.setFlightFlag(true);
            }
        };
        this.flagHandler.postDelayed(this.flagTask, 150L);
        // Registering as display and listener sends sensor updates to this object until
        // onRequestFinished unregisters it.
        this.sensor = DeviceManager.getInstance().sensorDetails;
        if (this.sensor != null) {
            this.sensor.display = this;
            this.sensor.listener = this;
        }
        this.connection = DeviceManager.getInstance().getSensor();
        if (this.view != null) {
            ((FlightDiagnosticView)this.view).showAppBarTitle();
            // Passing false below switches on both the home-as-up and show-home flags through the
            // view's updateActionBarState.
            ActionBar actionBarHandle = ((AppCompatActivity)this.fragment.getActivity()).getSupportActionBar();
            if (this.fragment != null && actionBarHandle != null)
                ((FlightDiagnosticView)this.view).updateActionBarState(Boolean.valueOf(false), actionBarHandle);
        }
    }

    public void onRequestFinished() {
        if (this.sensor != null) {
            this.sensor.display = null;
            this.sensor.listener = null;
        }
        // The pending task is removed before notifications are turned off, so a pause within 150
        // ms of resume can't have them switched back on afterwards.
        if (this.flagHandler != null && this.flagTask != null)
            this.flagHandler.removeCallbacks(this.flagTask);
        setFlightFlag(false);
    }

    public void onRequestStarted() {
        // Called from the fragment's onDestroy; sensor and connection are kept.
        this.fragment = null;
        this.view = null;
    }

    public void open() {
        if (this.connection != null && this.connection.connection != null) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // Value 16 becomes the bytes 0x10, 0, 0, 0.
            byteBuffer.putInt(16);
            byte[] arrayOfByte = byteBuffer.array();
            BleService bleService = this.connection.connection;
            bleService.gatt.writeCharacteristic(bleService, arrayOfByte, "2ebe1234-20f5-ec8e-374e-fc1900003c16", "2ebe4326-20f5-ec8e-374e-fc1900003c16");
        }
    }

    public void recenter() {

        if (connection != null && connection.connection != null) {

            // Value 19 becomes the bytes 0x13, 0, 0, 0, sent to the same service and
            // characteristic as open and close.
            byte[] payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(19).array();
            BleService gatt = connection.connection;
            gatt.gatt.writeCharacteristic(gatt, payload, "2ebe1234-20f5-ec8e-374e-fc1900003c16", "2ebe4326-20f5-ec8e-374e-fc1900003c16");
        }

    }
}
