package com.inqbarna.citypass.controllers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.inqbarna.citypass.CityPassApplication;

/**
 * Base of the controllers that keep their settings in the app's default shared preferences, the
 * file the preference screens write to. The file is looked up on each call, so a controller made
 * before the application started still reads the right one.
 */
public abstract class SharedPreferencesController {

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(CityPassApplication.getInstance());
    }

    public String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public void putInSharedPreferences(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public void putInSharedPreferences(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }
}
