/*
 * Delivers successful response text to the client's listener when run; a listener that is null at
 * run time drops it.
 */
package app.firmware.update;

public class SuccessPoster implements Runnable {
    public final FirmwareClient client;
    public final String message;
    public SuccessPoster(FirmwareClient client, String message) {
        this.client = client;
        this.message = message;
    }
    @Override
    public void run()
    {
        FirmwareListener listener = client.listener;
        if(listener != null) {
            listener.onSuccess(message);
        }
    }
}
