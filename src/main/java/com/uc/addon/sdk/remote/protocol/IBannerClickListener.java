/*
 * Binder form of a banner listener, so a click index and a dismissal can be delivered to another
 * process.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * A banner's clicks and its dismissal, forwarded to the other side of the connection.
 */
public interface IBannerClickListener extends IInterface {
    void onBannerClickRemote(int index) throws RemoteException;

    void onBannerDismissRemote() throws RemoteException;
}
