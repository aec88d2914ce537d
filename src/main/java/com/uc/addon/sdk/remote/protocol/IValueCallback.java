package com.uc.addon.sdk.remote.protocol;

import android.os.IInterface;

/**
 * A callback object passed across the connection by its Binder, for the answer to a request.
 */
public interface IValueCallback extends IInterface {
}
