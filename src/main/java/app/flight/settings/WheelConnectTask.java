/*
 * Runnable that acts only while the handler's sensor link reports connected. It lazily creates the
 * handler's firmware update presenter, then has it prepare its downloader and request firmware
 * over the shared Bluetooth manager. Any exception is caught and dropped, so the task then ends
 * without effect.
 */
package app.flight.settings;

import app.devices.DeviceManager;
import app.ble.gatt.bridge.FirmwareUpdatePresenter;

public class WheelConnectTask implements Runnable
    {
    public final WheelSettingsHandler handler;



    public WheelConnectTask(final WheelSettingsHandler newHandler)
        {
        handler = newHandler;
        }



    @Override
    public void run()
        {
        if (Boolean.valueOf(handler.connection.connection.connected2))
            {
            try {
                // Creation needs a live fragment with an activity; an existing syncTask on the
                // handler is reused across runs.
                if ((handler.syncTask == null) && (handler.fragment != null) && (handler.fragment.getActivity() != null))
                    {
                    handler.syncTask = new FirmwareUpdatePresenter(handler.fragment.getActivity(), handler, handler.connection);
                    }
                handler.syncTask.prepareDownloader();
                handler.syncTask.requestFirmware(DeviceManager.getInstance().getBluetoothManager());
                }
            catch (Exception e)
                {
                }
            }
        }
    }
