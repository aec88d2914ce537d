/*
 * Adapts a JsonNetworkRequest to the IRequest interface by forwarding each call to the wrapped
 * Volley request. The constructor rejects a null or empty URL with messages decoded from
 * encodedTable. Setters return the wrapper so calls can be chained. Checked AuthFailureError from
 * the body or headers is reported to CaughtExceptionManager and turned into a null result.
 */
package com.selnofen.core.network;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.ICallback;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import java.util.Map;

/**
 * Volley Request wrapper - in general allows the library to use and modify request / response objects regardless of
 * the underlying implementation.
 *
 */
class RequestWrapper<T> implements IRequest<T, Request<T>>
{
    /**
     * The single Volley request that every IRequest call in this class acts on.
     */
    private final JsonNetworkRequest request;
    private static final byte[] encodedTable = {28, -86, 124, 67, -32, 3, 73, -70, -1, -16, 68, -80, 81, -69, -6, 66, -81, -10, 6, -3, 0, 3, 41, -70, -1, -16, -3, -4, -8, 81, -69, -6, 66, -72, -11, -6, -7, -8};

    /**
     * Fails fast on a null URL with a NullPointerException and on an empty URL with an
     * IllegalArgumentException. Either way the wrapper is never returned.
     */
    RequestWrapper(JsonNetworkRequest req) throws NullPointerException {
        this.request = req;

        if (req.getUrl() == null) {
            byte key = encodedTable[20];
            throw new NullPointerException(decodeText(key, key, (byte)-encodedTable[8]).intern());
        } else if (req.getUrl().length() == 0) {
            byte key = encodedTable[20];
            throw new IllegalArgumentException(decodeText((byte)-encodedTable[8], key, key).intern());
        }

    }

    @Override
    public Request<T> getRequest() {
        return request;
    }

    @Override
    public byte[] getRequestBody() {
        try {
            // Returns the stored body, or null when the request was built without one.
            return request.getBody();
        } catch (AuthFailureError exception) {
            CaughtExceptionManager.handleException(exception);
        }

        return null;
    }

    @Override
    public IRetryPolicy getRetryPolicy() {
        // Each call returns a new wrapper around the request's live policy, so changes made
        // through it reach the request.
        return new RetryPolicyWrapper(request.getRetryPolicy());
    }

    @Override
    public String getRequestBodyContentType() {
        return request.getBodyContentType();
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        try {
            // Returns the override map from setHeaderMap when one was set, or Volley's defaults
            // otherwise.
            return request.getHeaders();
        } catch (AuthFailureError exception) {
            CaughtExceptionManager.handleException(exception);
        }

        return null;
    }

    @Override
    public boolean isRequestCanceled() {
        return request.isCanceled();
    }

    @Override
    public void cancelRequest() {
        request.cancel();
    }

    @Override
    public String getRequestCacheKey() {
        return request.getCacheKey();
    }

    @Override
    public int getRequestSequence() {
        return request.getSequence();
    }

    @Override
    public IRequest<?, ?> setRequestSequence(int sequence) {
        request.setSequence(sequence);
        return this;
    }

    @Override
    public int getRequestTrafficStatsTag() {
        return request.getTrafficStatsTag();
    }

    @Override
    public Object getRequestTag() {
        return request.getTag();
    }

    @Override
    public IRequest<?, ?> setRequestTag(Object tag) {
        request.setTag(tag);
        return this;
    }

    @Override
    public IRequest<?, ?> setRequestRetryPolicy(IRetryPolicy policy) {
        // Unwraps the IRetryPolicy back to the Volley policy; a null policy argument fails here.
        request.setRetryPolicy(policy.getPolicy());
        return this;
    }

    @Override
    public IRequest<?, ?> setRequestShouldCache(boolean shouldCache) {
        request.setShouldCache(shouldCache);
        return this;
    }

    @Override
    public boolean shouldCache() {
        return request.shouldCache();
    }

    @Override
    public void setErrorCallback(ICallback<Exception> callback) {
        if(request instanceof AbstractNetworkRequest) {
            // Lets AbstractNetworkRequest.parseNetworkError notify the callback with each
            // VolleyError.
            request.setErrorCallback(callback);
        }
    }

    @Override
    public int getTimeoutMs() {
        return request.getTimeoutMs();
    }

    // Decodes a message from encodedTable; each following character is derived from the previous one.
    private static String decodeText(byte tableStart, byte seed, byte sizeKey) {
        byte[] source = encodedTable;
        int value = 85 - seed * 3;
        int position = (tableStart << 4) + 4;
        int length = 19 - sizeKey * 2;
        byte[] buffer = new byte[length];
        int index = 0;

        while (true) {
            buffer[index] = (byte) value;
            if (index == length - 1) {
                return new String(buffer, 0);
            }

            value = value - source[position] - 3;
            position++;
            index++;
        }
    }
}
