/*
 * Binder form of a button listener, which lets a click reach another process.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * A button's click, forwarded to the other side of the connection.
 */
public interface IButtonClickListener extends IInterface {
    void onClickRemote() throws RemoteException;
}
