package app.auth;

/**
 * Holds client, listener and the kind of request in flight, which the reply is read by.
 * requestKind starts at 6, which no request uses.
 */
public class ClientConfig {
    public ApiClient client;
    public ApiListener listener;

    public int requestKind;

    public ClientConfig() {
        this.client = null;
        this.listener = null;
        this.requestKind = 6;
    }

}
