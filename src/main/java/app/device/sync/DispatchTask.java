/*
 * Runnable that delivers one data source to one listener, so that BaseSession.dispatch can post
 * each delivery to a Handler's thread.
 */
package app.device.sync;

import app.store.memory.DataListener;
import app.store.memory.DataSource;

public class DispatchTask implements Runnable {

    public final DataListener listener;
    public final DataSource source;

    public DispatchTask(final DataListener listener, final DataSource source) {
        super();
        this.listener = listener;
        this.source = source;
    }

    @Override
    public void run() {
        listener.onData(source);
    }
}
