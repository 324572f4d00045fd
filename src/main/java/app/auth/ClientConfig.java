package app.auth;

/**
 * Holds client, listener and retry limit. maxRetries starts at 6.
 */
public class ClientConfig {
    public ApiClient client;
    public ApiListener listener;

    public int maxRetries;

    public ClientConfig() {
        this.client = null;
        this.listener = null;
        this.maxRetries = 6;
    }

}
