/*
 * Describes a network request apart from the library type R that carries it, exposing its body,
 * headers, caching, retry policy, cancellation, sequence and tag. The setters return a request, so
 * calls can be chained. setErrorCallback reports failures as a plain Exception.
 */
package com.selnofen.core.network;

import com.selnofen.core.async.ICallback;

import java.util.Map;

/**
 * A network request, seen apart from the network library (R) that carries it.
 */
public interface IRequest<T, R> {
    R getRequest();

    byte[] getRequestBody();

    IRetryPolicy getRetryPolicy();

    String getRequestBodyContentType();

    Map<String, String> getRequestHeaders();

    boolean isRequestCanceled();

    void cancelRequest();

    String getRequestCacheKey();

    int getRequestSequence();

    IRequest<?, ?> setRequestSequence(int sequence);

    int getRequestTrafficStatsTag();

    Object getRequestTag();

    IRequest<?, ?> setRequestTag(Object tag);

    IRequest<?, ?> setRequestRetryPolicy(IRetryPolicy policy);

    IRequest<?, ?> setRequestShouldCache(boolean shouldCache);

    boolean shouldCache();

    void setErrorCallback(ICallback<Exception> callback);

    int getTimeoutMs();
}
