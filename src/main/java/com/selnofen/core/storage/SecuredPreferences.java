/*
 * Thin wrapper over a private SharedPreferences file that reads ints and writes ints and longs.
 */
package com.selnofen.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own values, in a preferences file that only this app can read.
 */
public class SecuredPreferences {
    private final SharedPreferences preferences;

    public SecuredPreferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putLong(String key, long value) {
        // commit writes synchronously and blocks the calling thread until the value is stored,
        // unlike apply.
        preferences.edit().putLong(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // Like putLong, each put makes its own editor and commits it at once, so separate puts are
        // not grouped together.
        preferences.edit().putInt(key, value).commit();
    }
}
