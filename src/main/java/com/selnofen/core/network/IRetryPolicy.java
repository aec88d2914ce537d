/*
 * Exposes a retry policy's current timeout and retry count, plus the Volley policy of type RP
 * behind it.
 */
package com.selnofen.core.network;

import com.android.volley.RetryPolicy;

/**
 * A request's retry policy, with the library's own policy behind it.
 */
public interface IRetryPolicy<RP extends RetryPolicy> {
    int getCurrentTimeout();

    int getCurrentRetryCount();

    RP getPolicy();
}
