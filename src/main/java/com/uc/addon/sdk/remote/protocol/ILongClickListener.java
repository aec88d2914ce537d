/*
 * Binder form of a long-click listener; LongClickListenerProxy implements it over an IBinder.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * A view's long click, forwarded to the other side of the connection.
 */
public interface ILongClickListener extends IInterface {
    void onLongClickRemote() throws RemoteException;
}
