package app.auth;

/**
 * Result callbacks: a message, raw response data, one key/value pair, or an error code.
 */
public interface ResultListener {

    /**
     * @param msg: message representing the result
     */
    public void onMessage(String msg);

    /**
     * @param ret: response data
     */
    public void onData(String ret);

    /**
     * @param key: Data's key
     * @param value: Data
     */
    public void onDataPair(String key, String value);

    /**
     * @param errCode: Error Code
     */
    public void onErrorCode(int errCode);
}
