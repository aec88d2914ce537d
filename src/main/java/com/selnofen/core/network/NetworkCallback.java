/*
 * Adds an error path to ICallback: onFinished takes the parsed result, and onError takes the
 * failure.
 */
package com.selnofen.core.network;

import com.selnofen.core.async.ICallback;

/**
 * The outcome of a network request: the parsed response, or the error that ended it.
 */
public interface NetworkCallback<T> extends ICallback<T> {
    void onError(BaseNetworkError error);
}
