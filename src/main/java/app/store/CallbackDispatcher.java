/*
 * Sits between a DeviceSession and an optional ChannelListener delegate. The delegate sees each
 * message, data or binary event first, and only when it returns false is the event forwarded to
 * the session. Forwarding runs at once, or after a delay when a Handler is set. The constructor
 * links the session back to this dispatcher through its transport field, so the two objects refer
 * to each other.
 */
package app.store;

import android.os.Handler;

import app.device.sync.DeviceSession;
import app.device.sync.FirmwareUploader;

public class CallbackDispatcher implements CallbackListener {
    /**
     * Optional: without it, every event goes straight to the forwarding path, getSessionId returns
     * null and disconnect does nothing.
     */
    public ChannelListener delegate;
    /**
     * While null, forwarding runs synchronously on the calling thread instead of being posted.
     */
    public Handler handler = null;
    public DeviceSession transport;

    @Override
    public boolean handleMessage(String sessionId, final String status) {
        if (this.delegate != null && this.delegate.handleMessage(sessionId, status)) {
            return true;
        }

        // Status messages go to the FirmwareUploader held in transport.marker, delayed by 15000 ms
        // when a Handler is set.
        if (this.transport != null && this.transport.valueListener != null) {
            if (this.handler != null) {
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((FirmwareUploader) transport.marker).handleEvent(status, 0x101);
                    }
                }, 15000L);
            }
            else {
                ((FirmwareUploader) transport.marker).handleEvent(status, 0x101);
            }
        }

        // Returns false even after forwarding, so the caller cannot tell a forwarded event from
        // one that was dropped.
        return false;
    }

    @Override
    public boolean handleData(String sessionId, final String key, byte[] value) {
        if (this.delegate != null && this.delegate.handleData(sessionId, key, value)) {
            return true;
        }

        // Only the key reaches valueListener; the byte payload is not passed on. Posting is
        // delayed by 5000 ms when a Handler is set.
        if (this.transport != null && this.transport.valueListener != null) {
            if (this.handler != null) {
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        transport.valueListener.onValue(key, 0x101);
                    }
                }, 5000L);
            }
            else {
                this.transport.valueListener.onValue(key, 0x101);
            }
        }

        return false;
    }

    @Override
    public boolean handleBinary(String sessionId, final String key, byte[] value) {
        if (this.delegate != null && this.delegate.handleBinary(sessionId, key, value)) {
            return true;
        }

        // Forwarded exactly like handleData: the key goes to valueListener and the payload is not
        // passed on.
        if (this.transport != null && this.transport.valueListener != null) {
            if (this.handler != null) {
                this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        transport.valueListener.onValue(key, 0x101);
                    }
                }, 5000L);
            }
            else {
                this.transport.valueListener.onValue(key, 0x101);
            }
        }

        return false;
    }

    @Override
    public String getSessionId() {
        return this.delegate != null ? this.delegate.getSessionId() : null;
    }

    @Override
    public void disconnect() {
        if (this.delegate != null) {
            this.delegate.disconnect();
        }
    }

    public CallbackDispatcher(DeviceSession service) {
        this.transport = service;
        // Registers this dispatcher as the session's transport, so the session can reach it.
        service.transport = this;
    }
}
