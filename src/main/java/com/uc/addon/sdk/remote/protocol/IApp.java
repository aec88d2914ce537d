/*
 * Binder interface an addon calls on the host: application info as a string array, or an action
 * request with a Bundle and a reply callback.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The host application's side of the Binder connection, as an addon calls it.
 */
public interface IApp extends IInterface {
    String[] getApplicationInfo() throws RemoteException;

    void request(String action, Bundle args, IValueCallback callback) throws RemoteException;
}
