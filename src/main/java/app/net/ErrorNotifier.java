package app.net;

/**
 * Runnable to notify listener that a request to the server has failed
 */
public class ErrorNotifier implements Runnable{
    public final ApiClient owner;
    public final String response;
    public ErrorNotifier(ApiClient client,String response) {
        this.owner=client;
        this.response=response;
    }
    /**
     * Does nothing when no listener is set. The text is passed unchanged to onError.
     */
    public void run() {
        if (owner.listener!=null) owner.listener.onError(response);
    }
}
