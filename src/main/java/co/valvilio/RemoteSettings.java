/*
 * Wraps the JSON object of server settings and reads named integer values from it.
 */
package co.valvilio;

import org.json.JSONObject;

/**
 * Settings the SDK's server sends: a JSON object of named values.
 */
final class RemoteSettings {
    private final JSONObject values;

    RemoteSettings(JSONObject values) {
        // A null response becomes an empty object, so contains returns false and getInteger throws
        // instead of failing on null.
        this.values = values != null ? values : new JSONObject();
    }

    boolean contains(String key) {
        return values.has(key);
    }

    /** The value as an Integer; throws when it is missing or not a number. */
    Integer getInteger(String key) {
        try {
            return Integer.valueOf(values.getInt(key));
        } catch (org.json.JSONException e) {
            // JSONException is checked on Android; wrapping it keeps getInteger free of a throws
            // clause.
            throw new IllegalArgumentException(e);
        }
    }
}
