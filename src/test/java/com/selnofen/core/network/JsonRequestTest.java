/*
 * Tests JsonNetworkRequest and RequestWrapper on Volley types, and SafStorage against the local
 * stub servers. The parse helper builds a Volley NetworkResponse with a JSON content type and an
 * optional Content-Encoding, then returns whatever parseNetworkResponse produced. With it the
 * tests decode plain, gzip, deflate and 304 bodies. Other tests check that a caller's header map
 * replaces the request headers, with its Content-Type becoming the body type, and that an error
 * status reaches both the request callback and the wrapper's error callback. The last test stores
 * reports, idles the main looper until they are sent, and checks that a body which isn't JSON
 * stays pending.
 */
package com.selnofen.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpHeaders;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;
import testinternet.speedtest.internetspeed.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class JsonRequestTest {
    /**
     * Every request here targets this URL; the storage test counts the reports that StubServers
     * records for it.
     */
    private static final String REPORTS = "http://sdk.valvilio.co/v1/reports";

    private static JSONObject parse(byte[] body, String encoding) throws Exception {
        return parse(body, encoding, false);
    }

    private static JSONObject parse(byte[] body, String encoding, boolean notModified) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put(HttpHeaders.CONTENT_TYPE, "application/json; charset=utf-8");
        // A null encoding adds no header, which is the plain-body case.
        if (encoding != null) headers.put(HttpHeaders.CONTENT_ENCODING, encoding);
        // The callback bodies are empty because only the parsed result matters, and null headers
        // means no header override.
        JsonNetworkRequest request = new JsonNetworkRequest(REPORTS, new byte[0], null, new NetworkCallback<JSONObject>() {
            public void onFinished(JSONObject result) {}

            public void onError(BaseNetworkError error) {}
        });
        // notModified selects status 304 and sets Volley's notModified flag while keeping the same
        // body; the 0 is the network time in milliseconds.
        Response<JSONObject> response = request.parseNetworkResponse(new NetworkResponse(notModified ? 304 : 200, body, notModified, 0, toList(headers)));
        // A parse failure yields an error Response whose result is null, so the callers'
        // getBoolean then throws NullPointerException.
        return response.result;
    }

    private static java.util.List<com.android.volley.Header> toList(Map<String, String> headers) {
        java.util.List<com.android.volley.Header> list = new java.util.ArrayList<>();
        // The headers are converted into Volley's list form; since they come from a HashMap, their
        // order is not fixed.
        for (Map.Entry<String, String> h : headers.entrySet()) list.add(new com.android.volley.Header(h.getKey(), h.getValue()));
        return list;
    }

    @Test
    public void parsesPlainGzipAndDeflateBodies() throws Exception {
        // The same bytes are compressed two ways; closing each stream through try-with-resources
        // writes the trailer before toByteArray reads it.
        byte[] json = "{\"stored\":true}".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(json);
        }
        ByteArrayOutputStream deflate = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflate)) {
            out.write(json);
        }
        assertTrue(parse(json, null).getBoolean("stored"));
        assertTrue(parse(gzip.toByteArray(), "gzip").getBoolean("stored"));
        assertTrue(parse(deflate.toByteArray(), "deflate").getBoolean("stored"));
        // a revalidated cache hit carries the cached body
        assertTrue(parse(json, null, true).getBoolean("stored"));
    }

    @Test
    public void aHeaderOverrideReplacesTheHeadersAndItsContentTypeTheBodyType() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Report", "1");
        headers.put(HttpHeaders.CONTENT_TYPE, "application/vnd.report+json");
        // The one map supplies the headers and, through its Content-Type entry, the body type; the
        // callback is null because nothing is sent.
        JsonNetworkRequest request = new JsonNetworkRequest(REPORTS, new byte[] {1}, headers, null);
        RequestWrapper<JSONObject> wrapper = new RequestWrapper<>(request);
        // A size of 1 shows that Content-Type is taken out of the header map and not sent twice.
        assertEquals(1, wrapper.getRequestHeaders().size());
        assertEquals("1", wrapper.getRequestHeaders().get("X-Report"));
        assertEquals("application/vnd.report+json", wrapper.getRequestBodyContentType());
    }

    @Test
    public void anErrorStatusReachesTheCallbackAndTheErrorCallback() {
        final BaseNetworkError[] error = new BaseNetworkError[1];
        final Exception[] finished = new Exception[1];
        JsonNetworkRequest request = new JsonNetworkRequest(REPORTS, new byte[0], null, new NetworkCallback<JSONObject>() {
            public void onFinished(JSONObject result) {}

            public void onError(BaseNetworkError e) {
                error[0] = e;
            }
        });
        // The wrapper is dropped right away, yet the final assertion expects its error callback to
        // be reached through the request.
        new RequestWrapper<JSONObject>(request).setErrorCallback(e -> finished[0] = e);
        // A VolleyError that carries a 400 response with an empty body.
        VolleyError refused = new VolleyError(new NetworkResponse(400, new byte[0], false, 0, new java.util.ArrayList<>()));
        // The error is parsed and then delivered, in the order Volley uses.
        request.deliverError(request.parseNetworkError(refused));
        assertEquals(400, error[0].getStatusCode());
        // Compared by identity: the error callback must get the original VolleyError object.
        assertTrue(finished[0] == refused);
    }

    @Test
    public void aStoredReportReachesTheServerAndARefusedOneStaysStored() throws Exception {
        // received is read first because the report list may already hold entries from other
        // tests.
        StubServers servers = StubServers.start();
        SafStorage storage = new SafStorage(RuntimeEnvironment.getApplication(), "reports");
        int received = servers.reports.size();
        storage.store("{\"crash\":\"one\"}", REPORTS);
        storage.store("{\"crash\":\"two\"}", REPORTS);
        // The wait ends once both files are gone; 100 bounds how long idleUntil keeps idling.
        MainLooper.idleUntil(() -> storage.getPending().length == 0, 100);
        assertEquals(0, storage.getPending().length);
        // A condition that never holds idles for the full bound, giving the server time to record
        // both posts.
        MainLooper.idleUntil(() -> false, 20);
        assertEquals(received + 2, servers.reports.size());
        Set<String> crashes = new HashSet<>();
        // Upload order is not asserted, so the two crashes are compared as a set.
        for (String report : servers.reports.subList(received, received + 2)) crashes.add(new JSONObject(report).getString("crash"));
        assertEquals(new HashSet<>(Arrays.asList("one", "two")), crashes);

        // A body that isn't JSON; the test expects it to stay pending and never to be counted
        // among the server's reports.
        storage.store("not a report", REPORTS);
        MainLooper.idleUntil(() -> false, 100);
        File[] pending = storage.getPending();
        assertEquals(1, pending.length);
        // The report count must not grow past the two earlier uploads.
        assertFalse(servers.reports.size() > received + 2);
    }
}
