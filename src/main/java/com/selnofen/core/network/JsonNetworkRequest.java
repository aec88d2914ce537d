/*
 * Sends a JSON request through Volley and turns the network response into a JSONObject for a
 * NetworkCallback. parseNetworkResponse reads a compression header from the response and, when its
 * value matches one of two decoded strings, decompresses the body with gzip or with
 * CompressionLibrary's other routine. It then decodes the body with the charset from the headers
 * and parses it, attaching a cache entry built from the headers. onResponse delivers the result
 * and passes any exception the callback throws to CaughtExceptionManager. Header names and
 * compared values come from decodeText over a static table, which the static block fills when the
 * class loads.
 */
package com.selnofen.core.network;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.CompressionLibrary;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json Request
 * <br>
 * <br>- Supplies the HttpClient with a Json Request
 * <br>- converts the responce to jsonObject and sends the onfinished callback when the request is complete
 * <br>- Reports any errors as a BaseNetworkError
 *
 */
final class JsonNetworkRequest extends AbstractNetworkRequest
{
    private final NetworkCallback<JSONObject> callback;
    private boolean gzipEnabled;

    /**
     * POST constructor: the header map is applied through setHeaderMap, which may also set the
     * body content type.
     */
    JsonNetworkRequest(String url, byte[] requestBody, Map<String, String> headerMap, NetworkCallback<JSONObject> callback)
    {
        super(url, requestBody, callback);
        decodeText(185, (short) 32, (byte) -table[90]);
        this.callback = callback;
        this.gzipEnabled = false;
        setHeaderMap(headerMap);
    }

    /**
     * Any-method constructor: no header map is applied, so Volley's default headers and content
     * type are used.
     */
    JsonNetworkRequest(int method, String url, String requestBody, NetworkCallback<JSONObject> callback, boolean gzip)
    {
        super(method, url, requestBody, callback);
        decodeText(185, (short) 32, (byte) -table[90]);
        this.callback = callback;
        this.gzipEnabled = gzip;
    }

    @Override
    final void onResponse(Object jsonResponse) {
        // The parsed value is always a JSONObject because parseNetworkResponse only succeeds with
        // one or with null.
        JSONObject json = (JSONObject)jsonResponse;
        if (callback != null)
        {
            try
            {
                // Exceptions thrown by the callback are reported, not rethrown, so they do not
                // propagate out of Volley's delivery.
                callback.onFinished(json);
            }
            catch (Throwable e)
            {
                CaughtExceptionManager.handleException(e);
            }
            return;
        }
    }


    private static int stateA = 0;
    private static int stateB = 0;
    private static int stateC = 1;

    @Override
    protected final Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            decodeText(308, table[107], 34);
            // With no callback there is no one to deliver to, so parsing is skipped and a null
            // result with no cache entry is returned.
            if (this.callback == null) {
                decodeText(337, table[107], 28);
                return Response.success(null, null);
            }

            if (this.gzipEnabled) {
                stateC = (stateB + 65) % 128;
                decodeText(table[84], table[107], table[216]);
                return Response.success(null, null);
            }

            // A not-modified response carries the cached body, which is parsed below like a fresh
            // one.
            if (response.notModified) {
                decodeText((short) (stateA | 0x51), table[107], table[211]);
            }

            // Starts from the raw body and is replaced by the decompressed bytes when the header
            // names a supported encoding. Any other header value leaves the body unchanged.
            byte[] data = response.data;
            byte headerSeed = table[84];
            if (response.headers.containsKey(decodeText(107, headerSeed, (byte) (headerSeed | 0x30)))) {
                String headerValue = response.headers.get(decodeText(107, headerSeed, (byte) (headerSeed | 0x30)));
                // The seed depends on stateA, which initTable sets, so changing stateA changes
                // which header value selects gzip.
                byte valueSeed = (byte) (stateA & 0x7f);
                if (headerValue.equals(decodeText(211, valueSeed, (byte) (valueSeed | 0x18)))) {
                    stateB = (stateC + 71) % 128;
                    data = CompressionLibrary.decompressGzipToByteArray(data);
                    if (stateB % 2 == 0) {
                        stateC = (stateB + 107) % 128;
                    }
                } else if (headerValue.equals(decodeText(302, (short) 33, table[2]))) {
                    stateC = (stateB + 29) % 128;
                    data = CompressionLibrary.decompressToByteArray(data);
                }
            }

            // The charset comes from the Content-Type header, so a body in a different encoding
            // must be declared there.
            String charset = HttpHeaderParser.parseCharset(response.headers);
            String jsonString = new String(data, charset);
            // An empty body counts as success with a null result, not as a JSON parse error.
            if (jsonString.equals("")) {
                decodeText(308, table[107], 34);
                return Response.success(null, null);
            }

            byte textSeed = table[107];
            decodeText(214, textSeed, (byte) (textSeed & 0xf0));
            // Cache headers are parsed so Volley can store and revalidate this response.
            Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
            return Response.success(new JSONObject(jsonString), cacheEntry);
        } catch (UnsupportedEncodingException e) {
            CaughtExceptionManager.handleException(e);
            decodeText(table[1], table[107], table[84]);
            return Response.error(new ParseError(response));
        } catch (JSONException e) {
            CaughtExceptionManager.handleException(e);
            decodeText((short) (table[107] + 1), table[107], table[36]);
            return Response.error(new ParseError(response));
        }
    }

    // Decodes a message from table; each following character is the previous one minus the next table entry.
    private static String decodeText(int start, short seed, int sizeKey) {
        // Length is 64 minus sizeKey and reading starts at table[start + 4]. Callers must keep
        // that range within table and sizeKey below 64. The result is interned, so equal decodes
        // share one instance.
        byte[] source = table;
        int length = 64 - sizeKey;
        byte[] buffer = new byte[length];
        int value = seed + 67;
        int position = start + 4;
        int index = 0;

        while (true) {
            buffer[index] = (byte) value;
            index++;
            if (index == length) {
                return (new String(buffer, 0)).intern();
            }

            byte delta = source[position];
            stateB = (stateC + 75) % 128;
            position++;
            value -= delta;
        }
    }

    /**
     * Null until the static block runs initTable.
     */
    private static byte[] table;

    /**
     * Must run before any decodeText call, because table is null until then. The static block
     * calls it during class initialization.
     */
    private static void initTable(){
        table = new byte[]{119, 122, 57, -73, 15, -17, -1, 14, 23, -23, -15, -3, 8, -3, 7, 25, -19, -14, 3, 1, 1, -5, 14, 61, -1, 9, -13, 13, -83, 11, -7, -6, 9, 8, 68, -73, 2, -7, -1, -3, 13, 69, -82, 13, -14, 3, 1, 1, -5, 14, 15, -17, -1, 14, 23, -23, -15, -3, 8, -3, 7, 25, -19, -14, 3, 1, 1, -5, 14, 61, -1, 9, -13, 13, -80, 15, -17, -1, 10, -5, 7, 71, -69, -13, 0, 3, -3, 68, 14, -35, -37, 7, -17, -1, 14, -15, 84, -5, -78, 71, 12, -83, -1, 2, 9, -5, 7, 45, 26, -5, -78, -44, 1, -6, 15, -9, -6, 71, -24, -41, 11, -12, 11, -5, -5, 7, 15, -17, -1, 14, 23, -23, -15, -3, 8, -3, 7, 25, -19, -14, 3, 1, 1, -5, 14, 61, -1, 9, -13, 13, -80, 15, -17, -1, 10, -5, 7, 71, -69, -13, 0, 3, -3, 74, -77, 7, -5, -2, 5, 0, 1, -3, -2, 15, 1, 68, -69, -9, 11, -12, 11, -5, -5, 7, 45, 26, -5, -78, 74, -15, 13, 4, -19, 15, 69, -42, -41, 4, 1, 78, -82, 13, -12, -4, 16, -14, -1, 70, 14, -85, 3, 6, 50, 21, -78, -19, 17, -7, 15, -17, -1, 14, 23, -23, -15, -3, 8, -3, 7, 25, -19, -14, 3, 1, 1, -5, 14, 61, -1, 9, -13, 13, -74, -9, 4, 1, 52, 21, -78, 15, -17, -1, 14, 23, -23, -15, -3, 8, -3, 7, 25, -19, -14, 3, 1, 1, -5, 14, 61, -1, 9, -13, 13, -73, -11, 77, -76, 83, -19, 3, -4, 20, -82, 13, -14, 3, 1, 1, -5, 14, 69, -13, -17, 30, -82, 13, -15, -1, 3, 4, 78, -69, -13, 0, 3, -3, -1, -1, -6, 11, -19, 15, 15, -17, -1, 14, 23, -23, -15, -3, 8, -3, 7, 25, -19, -14, 3, 1, 1, -5, 14, 61, -1, 9, -13, 13, -83, -1, 19, -17, -2, 15, -17, -1, 14, 23, -23, -15, -3, 8, -3, 7, 25, -19, -14, 3, 1, 1, -5, 14, 61, -1, 9, -13, 13, -78, -1, 79, -67, 2, -11, 0, 10, 1, -2, -8};
        stateA = 164;
    }


    static {
        initTable();
        stateB = 0;
        stateC = 1;
        new Logger();
    }
}
