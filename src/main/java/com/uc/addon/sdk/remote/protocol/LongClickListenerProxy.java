/*
 * Implements ILongClickListener by sending a transaction through the remote IBinder it wraps.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side Binder proxy of a remote long-click listener, read back with a RemoteView.
 */
class LongClickListenerProxy implements ILongClickListener {
    /**
     * Written as the interface token on every call, so the receiving side can check which
     * interface the transaction targets.
     */
    static final String DESCRIPTOR = ILongClickListener.class.getName();
    private final IBinder remote;

    LongClickListenerProxy(IBinder remote) {
        this.remote = remote;
    }

    public IBinder asBinder() {
        return remote;
    }

    public void onLongClickRemote() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(DESCRIPTOR);
            // Flags 0 make the call synchronous, blocking until the reply arrives. readException
            // then rethrows any exception the remote side wrote into the reply.
            remote.transact(1, parcel, reply, 0);
            reply.readException();
        } finally {
            // Both parcels go back to the pool even when the transaction throws.
            reply.recycle();
            parcel.recycle();
        }
    }
}
