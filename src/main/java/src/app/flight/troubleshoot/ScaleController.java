/*
 * Carries out the scale actions for the troubleshoot screen: it sends a new scale factor to the
 * connected sensor over BLE and opens the help article in a browser. The fragment's lifecycle
 * drives the three request callbacks. Resume loads the sensor and refreshes the dialog view,
 * destroy drops the fragment and UI references, and pause does nothing. Because the device is
 * fetched only on resume, setScaleFactor has no effect until the first resume.
 */
package app.flight.troubleshoot;

import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import app.trainer.ble.DeviceInfo;
import app.trainer.ble.TrainerConnector;
import app.devices.DeviceManager;

import java.nio.ByteBuffer;

public class ScaleController implements ScaleActions {
    public Fragment fragment = null;
    public ScaleUi ui = null;
    public DeviceInfo settings = null;
    public TrainerConnector device = null;

    public ScaleController(Fragment f, ScaleUi u) {
        fragment = f;
        ui = u;
    }

    @Override
    public void openHelpArticle() {
        if(fragment != null && fragment.getActivity() != null) {

            // Tries a browser-specific navigate scheme first; if no installed activity resolves
            // it, the plain https address is used instead.
            Uri link = Uri.parse("googlechrome://navigate?url=" + "https://support.example/articles/scale-factor-calibration");

            Intent intent = new Intent(Intent.ACTION_VIEW, link);
            if(intent.resolveActivity(fragment.getActivity().getPackageManager()) == null) {
                intent.setData(Uri.parse("https://support.example/articles/scale-factor-calibration"));
            }

            fragment.getActivity().startActivity(intent);
        }
    }

    @Override
    public void setScaleFactor(float scale) {
        if(device != null && device.connection != null) {
            // fixed-point scale followed by the raw float bits in little-endian order
            ByteBuffer buff = ByteBuffer.allocate(4).putInt((int)((scale) * 2137));
            // ByteBuffer writes big-endian by default, so the whole-number part goes most
            // significant byte first. For scale 2.0 it holds 4274 = 0x10B2, giving bytes 00 00 10
            // B2, and the int cast drops any fraction.
            byte[] inttoBytes = buff.array();

            int iFloat = Float.floatToIntBits(scale);

            byte[] bytes = new byte[4];

            // Splits the float bits by hand into little-endian order: 2.0 is 0x40000000, which
            // gives 00 00 00 40.
            bytes[0] = (byte)iFloat;
            bytes[1] = (byte)(iFloat >> 8);
            bytes[2] = (byte)(iFloat >> 16);
            bytes[3] = (byte)(iFloat >> 24);


            byte[] cmd = new byte[inttoBytes.length + bytes.length];

            System.arraycopy(inttoBytes, 0, cmd, 0, inttoBytes.length);
            System.arraycopy(bytes, 0, cmd, inttoBytes.length, bytes.length);

            // Writes the 8-byte command, records the new value as a string in the shared device
            // info, then reads the same characteristic back.
            device.connection.gatt.writeCharacteristic(device.connection, cmd, "2ebe1234-20f5-ec8e-374e-fc1900003c16", "2ebe4325-20f5-ec8e-374e-fc1900003c16");

            DeviceManager.FlightDeviceInfo.mvpv = Float.toString(scale);

            device.connection.gatt.readCharacteristic(device.connection, "2ebe1234-20f5-ec8e-374e-fc1900003c16", "2ebe4325-20f5-ec8e-374e-fc1900003c16");
        }
    }

    @Override
    public void onRequestStarted() {
        fragment = null;
        ui = null;
    }

    @Override
    public void onRequestFinished() {
    }

    @Override
    public void onRequestCancelled() {
        settings = DeviceManager.getInstance().sensorDetails;
        device = DeviceManager.getInstance().getSensor();

        if (ui != null) {
            ((ScaleDialogView) ui).updateTitle();

            if (fragment != null && fragment.getActivity() != null) {
                androidx.appcompat.app.ActionBar actionBarHandle = ((androidx.appcompat.app.AppCompatActivity) fragment.getActivity()).getSupportActionBar();

                if (actionBarHandle != null) {
                    ((ScaleDialogView) ui).configureDialog(false, actionBarHandle);
                }
            }

            ((ScaleDialogView) ui).scaleFactor = settings.mvpv;
            ((ScaleDialogView) ui).activity = fragment.getActivity();
        }
    }

}
