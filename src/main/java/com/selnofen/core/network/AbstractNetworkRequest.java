/*
 * Builds a Volley request whose body is a fixed byte array and whose error path is routed to a
 * NetworkCallback as a BaseNetworkError. setHeaderMap is the only way to replace Volley's default
 * headers: it also pulls one entry, named by the string getHeaderKeyName decodes, out of the map
 * and uses its value as the body content type. Subclasses get the parsed result through
 * onResponse, because deliverResponse is final and forwards to it. An optional errorCallback is
 * told about each network error before Volley's own handling goes on.
 */
package com.selnofen.core.network;

import com.selnofen.core.async.ICallback;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.Map;

/**
 * Base Volley request with a raw body, optional header overrides and an optional error callback.
 *
 */
abstract class AbstractNetworkRequest<T> extends Request<T> {


    /**
     * Set only by setHeaderMap; while null, getHeaders falls back to Volley's defaults.
     */
    private Map<String, String> overrideHeaders;
    /**
     * Taken from the header map by setHeaderMap; while null, the content type comes from the
     * superclass.
     */
    private String contentType;
    /**
     * May be null when the constructor received no body.
     */
    private final byte[] body;

    private ICallback<Exception> errorCallback;

    /**
     * Builds a request for any HTTP method from a string body. The listener wraps each VolleyError
     * in a BaseNetworkError and does nothing when the callback is null.
     */
    AbstractNetworkRequest(int method, String url, String requestBody, final NetworkCallback<T> callback) {
        super(method, url, new Response.ErrorListener() {
            public final void onErrorResponse(VolleyError error) {
                if(callback != null) {
                    callback.onError(new BaseNetworkError(error));
                }
            }
        });

        // getBytes() uses the platform default charset, so a non-ASCII body depends on the device
        // setting.
        if (requestBody != null) {
            this.body = requestBody.getBytes();
        } else {
            this.body = null;
        }
    }

    /**
     * Always a POST; the caller's array is kept as the body without copying, so later changes to
     * it reach the request.
     */
    AbstractNetworkRequest(String url, byte[] requestBody, final NetworkCallback<T> callback) {
        super(Method.POST, url, new Response.ErrorListener() {
            public final void onErrorResponse(VolleyError error) {
                if(callback != null) {
                    callback.onError(new BaseNetworkError(error));
                }
            }
        });

        this.body = requestBody;
    }

    protected final void setErrorCallback(ICallback<Exception> callback) {
        this.errorCallback = callback;
    }

    /**
     * The map passed in is kept and, when it holds the decoded key, has that entry removed, so it
     * must be mutable and is changed for the caller.
     */
    protected final void setHeaderMap(Map<String, String> headers) {
        overrideHeaders = headers;
        if(overrideHeaders != null) {
            counterB = (counterA + 33) % 128;
            if(overrideHeaders.containsKey(getHeaderKeyName().intern())) {
                counterA = (counterB + 43) % 128;
                contentType = overrideHeaders.get(getHeaderKeyName().intern());
                overrideHeaders.remove(getHeaderKeyName().intern());
            }
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A non-null override replaces Volley's headers entirely, so a caller needing those
        // headers must put them in the map.
        if(overrideHeaders != null) {
            return overrideHeaders;
        } else {
            try {
                return super.getHeaders();
            } catch (AuthFailureError exception) {
                // An AuthFailureError from the superclass is swallowed and results in no headers.
                return Collections.emptyMap();
            }
        }
    }

    @Override
    public String getBodyContentType() {
        return contentType != null ? contentType : super.getBodyContentType();
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Runs before the superclass hook, so the optional callback sees the raw VolleyError in
        // addition to the listener set in the constructor.
        if(errorCallback != null) {
            errorCallback.onFinished(volleyError);
        }

        return super.parseNetworkError(volleyError);
    }

    @Override
    protected final void deliverResponse(T response) {
        onResponse(response);
    }

    /**
     * Subclasses receive each successfully parsed response here.
     */
    abstract void onResponse(T response);

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body;
    }

    private static int counterA = 0;
    private static int counterB = 1;

    // Decodes the header key from keyTable.
    private static String getHeaderKeyName() {
        // Builds a 12-character string from a starting value, each next character being the
        // previous one plus keyTable[position] minus 13. The deltas come from keyTable[4] through
        // keyTable[14], which are all 11 entries it needs, so the table must keep at least 15
        // entries.
        byte[] table = keyTable;
        int value = 67;
        int position = 4;
        byte[] chars = new byte[12];
        int index = 0;

        while(true) {
            chars[index] = (byte)value;
            ++index;
            if(index == 12) {
                return new String(chars, 0);
            }

            byte delta = table[position];
            ++position;
            value = delta + value - 13;
            int counter = counterA + 7;
            int stateTmp = counter % 128;
            counterB = stateTmp;
        }
    }

    private static final byte[] keyTable = {9, -108, 14, 90, 57, 12, 19, -2, 22, 19, -58, 52, 50, 4, 2};
}
