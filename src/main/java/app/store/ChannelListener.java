/*
 * Callback contract for session events; CallbackDispatcher treats a true result as meaning the
 * event was handled.
 */
package app.store;

public interface ChannelListener {
    boolean handleBinary(String value, String key, byte[] value2);

    boolean handleData(String id, String key, byte[] value);

    boolean handleMessage(String key, String value);

    String getSessionId();

    void disconnect();
}
