/*
 * Base for sessions that keep received byte payloads by key and pass data sources to a list of
 * DataListeners. Subclasses supply init(), which the constructor calls, and createSource().
 * dispatch posts the result of createSource() to every listener as its own task on an Android
 * Handler. writeGetSummary skips the payload map and dispatches a one-entry ByteStore instead.
 */
package app.device.sync;

import android.os.Handler;

import app.store.memory.DataListener;
import app.store.memory.DataSource;
import app.store.memory.ByteStore;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseSession {

    public HashMap<String, String[]> metadata = null;
    public HashMap<String, byte[]> payloads = null;
    public ResultListener resultListener = null;
    public DataReceiver receiver = null;
    public ValueListener valueListener = null;
    public ArrayList<DataListener> listeners = new ArrayList<>();
    public Tag marker = null;

    public abstract DataSource createSource();
    public abstract void init();

    public BaseSession() {
        super();
        // Runs before any subclass field initializers, so init sees those fields still at their
        // default values.
        init();
    }

    public ResultListener getResultListener() {
        return resultListener;
    }

    public DataSource sourceFor(final String key) {
        return createSource();
    }

    public void dispatch(final DataSource source) {
        // The Handler binds to the calling thread's Looper, so callers need a thread that has one;
        // every listener gets its own posted task.
        Handler handler = new Handler();
        for (DataListener listener : listeners) {
            handler.post(new DispatchTask(listener, source));
        }
    }

    public void dispatchKey(String key) {
        if (key != null) {
            dispatch(sourceFor(key));
        }
        else {
            dispatch(createSource());
        }
    }

    public void writeGetSummary(final byte[] value, final String key) {
        ByteStore source = new ByteStore(key);
        HashMap<String, byte[]> values = new HashMap<String, byte[]>();
        values.put(key, value);
        source.values = values;
        dispatch(source);

    }

    public void putBytes(final byte[] value, final String key) {
        if (payloads == null) {payloads = new HashMap<String, byte[]>();}
        payloads.put(key, value.clone());
    }

}
