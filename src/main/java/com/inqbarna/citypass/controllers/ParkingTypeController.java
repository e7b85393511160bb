/*
 * Singleton over shared preferences for parking types. Each type has two independent switches: a
 * show flag under its preference key and an enabled flag under its enabled key, both defaulting to
 * true. Auto-refresh defaults to false. The available list and the filter value are both derived
 * from the model's parking types, counting only those whose show flag is on.
 */
package com.inqbarna.citypass.controllers;

import com.inqbarna.citypass.model.ParkingType;

import java.util.ArrayList;
import java.util.List;

public class ParkingTypeController extends SharedPreferencesController {

    private static ParkingTypeController instance = null;

    public static synchronized ParkingTypeController getInstance() {
        if(instance == null) {
            instance = new ParkingTypeController();
        }

        return instance;
    }

    private ParkingTypeController() {
        // Exists only to defeat instantiation.
    }

    /**
     * Reads the preference key, not the enabled key that parkingTypeEnabled and enableParkingType
     * use.
     */
    public boolean showParkingType(ParkingType type) {
        return getBoolean(type.getPreferenceKey(), true);
    }

    public boolean parkingTypeEnabled(ParkingType type) {
        return getBoolean(type.getEnabledKey(), true);
    }

    public boolean isAutoRefreshEnabled() {
        return getBoolean("autorefresh", false);
    }

    public void enableParkingType(ParkingType type, boolean enable) {
        putInSharedPreferences(type.getEnabledKey(), enable);
    }

    public List<ParkingType> getParkingTypesAvaiables() {
        List<ParkingType> parkingsTypesAvaiables = new ArrayList<ParkingType>();
        List<ParkingType> allParkingTypes = ModelController.initInstance().getParkingTypes();
        // Keeps the model's order; the enabled flag plays no part here.
        for (ParkingType pt : allParkingTypes) {
            if (showParkingType(pt)) {
                parkingsTypesAvaiables.add(pt);
            }
        }
        return parkingsTypesAvaiables;
    }

    /**
     * Returns the value to be sent to the server to filter results
     */
    public int getFilterValue() {
        int res = 0;
        List<ParkingType> allParkingTypes = ModelController.initInstance().getParkingTypes();
        for (ParkingType pt : allParkingTypes) {
            if (showParkingType(pt)) {
                // Sums the ids of the shown types. With ids 1, 2 and 4 and only 1 and 4 shown, the
                // result is 5; with none shown it is 0.
                res += pt.getId();
            }
        }
        return res;
    }

}
