/*
 * Wraps a Volley error as a checked exception and keeps the HTTP status code when a response
 * arrived.
 */
package com.selnofen.core.network;

import com.android.volley.VolleyError;

/**
 * A failed request, with the HTTP status when the server answered (0 when it did not).
 */
public class BaseNetworkError extends Exception {
    private final int statusCode;

    public BaseNetworkError(VolleyError error) {
        super(error);
        // A null error, or one with no networkResponse (for example, no connection), gives 0.
        statusCode = error != null && error.networkResponse != null ? error.networkResponse.statusCode : 0;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
