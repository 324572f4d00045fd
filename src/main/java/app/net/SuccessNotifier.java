package app.net;

/**
 * Runnable that passes a server response to the client's listener
 */
public class SuccessNotifier implements Runnable{
    public final ApiClient owner;
    public final String response;
    public SuccessNotifier(ApiClient client, String response) {
        this.owner=client;
        this.response=response;
    }
    /**
     * Runs wherever it is posted (ApiClient posts it to the main looper). It does nothing if the
     * client has no listener.
     */
    public void run() {
        if (owner.listener!=null) owner.listener.onSuccess(response);
    }
}
