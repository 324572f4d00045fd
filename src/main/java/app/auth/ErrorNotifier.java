package app.auth;

import app.find.ui.FindDevicePresenter;

/**
 * Reports a failed request to the FindDevicePresenter listener, choosing the message by the
 * request kind in config.requestKind. The response is never read and requestKind is left unchanged,
 * so other values do nothing.
 */
public class ErrorNotifier implements Runnable {
    public final ApiClient service;
    public final String response;

    public ErrorNotifier(ApiClient service, String response) {
        this.service = service;
        this.response = response;
    }

    @Override
    public void run()
    {
        ClientConfig config = this.service.config;

        if (config != null) {


            switch(config.requestKind) {
                case 0:
                    if (config.listener != null) {

                        FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;
                        findDevicePresenter.onRegisterFailed("Error registering device");
                    }

                    break;
                case 1:
                    if (config.listener != null) {

                        FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;
                        // An unregister failure goes through onRegisterFailed, the same
                        // entry point as a register failure.
                        findDevicePresenter.onRegisterFailed("Error unregistering device");
                    }

                    break;
                case 4:
                    if (config.listener != null) {

                        FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;

                        if (findDevicePresenter.listener != null) findDevicePresenter.listener.onDeviceUpdated(findDevicePresenter.deviceType, findDevicePresenter.serialNumber, "Error changing the device status");
                    }

                    break;
                case 5:
                    if (config.listener != null) {

                        FindDevicePresenter findDevicePresenter = (FindDevicePresenter)config.listener;

                        if (findDevicePresenter.listener != null) findDevicePresenter.listener.onDevicesLoaded(findDevicePresenter.deviceType, findDevicePresenter.serialNumber, "Error getting device location", null);

                    }


                    break;
            }


        }
    }
}
