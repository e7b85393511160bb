/*
 * Singleton storing an on/off switch for each incident category in shared preferences, keyed by
 * the category's enabled key. A category counts as enabled until it is switched off.
 */
package com.inqbarna.citypass.controllers;

import com.inqbarna.citypass.model.Category;

public class IncidentsController extends SharedPreferencesController {

    private static IncidentsController instance = null;

    public static synchronized IncidentsController getInstance() {
        if(instance == null) {
            instance = new IncidentsController();
        }

        return instance;
    }

    private IncidentsController() {
        // Exists only to defeat instantiation.
    }

    public boolean categoryEnabled(Category cat){
        return getBoolean(cat.getEnabledKey(), true);
    }

    public void enableCategory(Category cat, boolean enable) {
        putInSharedPreferences(cat.getEnabledKey(), enable);
    }
}
