/*
 * Wraps the app's default SharedPreferences so that strings and string lists can be saved and read
 * by key. A list is stored as one string, with its items joined by a fixed three-character
 * separator, and is split on that same separator when it is read back.
 */
package com.brileno.irusb;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class PrefStore
{
    private SharedPreferences prefs;

    public PrefStore(final Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void checkKey(final String key) {
        Objects.requireNonNull(key);
    }

    public void checkValue(final String value) {
        Objects.requireNonNull(value);
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    public ArrayList<String> getList(final String key) {

        // A missing key yields an empty string, and TextUtils.split turns that into an empty list
        // rather than a list holding one empty item.
        return new ArrayList<>(Arrays.asList(TextUtils.split(prefs.getString(key, ""), "\u201a\u2017\u201a")));
    }

    public String getString(final String key) {
        return prefs.getString(key, "");
    }

    public void putList(final String key, final ArrayList<String> value) {
        checkKey(key);
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getList right after this already sees the new list.
        prefs.edit().putString(key, TextUtils.join("\u201a\u2017\u201a", value)).apply();
    }

    public void putString(final String key, final String value) {
        checkKey(key);
        checkValue(value);
        prefs.edit().putString(key, value).apply();
    }

}
