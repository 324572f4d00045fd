package app.store.memory;

/**
 * Told of each set of device reply values that a session dispatches.
 */
public interface DataListener {
    void onData(DataSource source);
}
