/*
 * Copies a map's entries into a new JSONObject, turning keys into text and Date values into UTC
 * timestamps. The formatter is created on each call, because SimpleDateFormat is not thread-safe
 * and concurrent calls must not share one.
 */
package com.selnofen.core.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a map into a JSON object: dates as ISO-8601 text in UTC, null values as JSON null.
 */
public final class JsonHelper {
    private JsonHelper() {}

    public static JSONObject toJSON(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        // The Z is literal text, which is correct only because the zone is set to UTC next: a Date
        // at epoch 0 becomes 1970-01-01T00:00:00.000Z.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Date) value = iso.format((Date) value);
            // String.valueOf turns a null key into the text null, and later entries with equal key
            // text overwrite earlier ones.
            json.put(String.valueOf(entry.getKey()), value == null ? JSONObject.NULL : value);
        }
        return json;
    }
}
