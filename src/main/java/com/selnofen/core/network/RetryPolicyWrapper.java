/*
 * Exposes a Volley RetryPolicy through IRetryPolicy. The timeout and retry count are read live
 * from the wrapped policy on each call, and getPolicy hands the same instance back so
 * RequestWrapper can set it on a request.
 */
package com.selnofen.core.network;

import com.android.volley.RetryPolicy;

/**
 * Volley retry policy wrapper.
 *
 */
final class RetryPolicyWrapper<RP extends RetryPolicy> implements IRetryPolicy<RP> {
    private RP policy;

    public RetryPolicyWrapper(RP retryPolicy) {
        this.policy = retryPolicy;
    }

    @Override
    public final int getCurrentTimeout() {
        return this.policy.getCurrentTimeout();
    }

    @Override
    public final int getCurrentRetryCount() {
        return this.policy.getCurrentRetryCount();
    }

    @Override
    public final RP getPolicy() {
        return this.policy;
    }



}
