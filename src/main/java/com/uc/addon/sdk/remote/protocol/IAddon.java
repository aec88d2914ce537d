/*
 * Binder interface the host calls on an addon: connection with the host's IApp, disconnection, and
 * action requests answered through an IValueCallback.
 */
package com.uc.addon.sdk.remote.protocol;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The addon side of the Binder connection, as the host calls it.
 */
public interface IAddon extends IInterface {
    void onConnected(IApp app) throws RemoteException;

    void onDisConnected() throws RemoteException;

    void request(String action, Bundle args, IValueCallback callback) throws RemoteException;
}
