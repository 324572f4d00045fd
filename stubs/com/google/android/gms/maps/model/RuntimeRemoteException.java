package com.google.android.gms.maps.model;

import android.os.RemoteException;

/**
 * Stand-in for Play services' RuntimeRemoteException (maps need Google Play services on a
 * device): a RemoteException carried unchecked.
 */
public final class RuntimeRemoteException extends RuntimeException {

    public RuntimeRemoteException(RemoteException e) {
        super(e);
    }
}
