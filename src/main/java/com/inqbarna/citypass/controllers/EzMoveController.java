/*
 * Singleton over shared preferences that decides whether a point of interest is filtered out.
 * Preference switches default to true when unset. Only points whose type id equals RENTAL_ID can
 * be filtered.
 */
package com.inqbarna.citypass.controllers;

import com.inqbarna.citypass.model.CPPOI;
import com.inqbarna.citypass.model.EDI;

import java.util.ArrayList;
import java.util.List;

public class EzMoveController extends SharedPreferencesController {

    private static EzMoveController instance = null;
    /**
     * Points of any other type id are never filtered by isFilteredPOI.
     */
    private static int RENTAL_ID = 7;

    public static synchronized EzMoveController getInstance() {
        if(instance == null) {
            instance = new EzMoveController();
        }

        return instance;
    }

    private EzMoveController() {
        // Exists only to defeat instantiation.
    }

    public boolean isPOITypeEnabled(String key) {
        return getBoolean(key, true);
    }

    /**
     * Returns a list with all POI's extra info that are Boolean
     */
    public List<EDI> getBooleanTypes(CPPOI poi) {
        List<EDI> booleanTypes = new ArrayList<EDI>();
        for (EDI edi : poi.getExtraInfo()) {
            // Keeps only extra-info entries with type id 5 and skips the rest.
            if (edi.getEDITypeId() == 5) {
                booleanTypes.add(edi);
            }
        }
        return booleanTypes;
    }

    public boolean isFilteredPOI(CPPOI poi) {
        // The first matching entry decides the result. Take an entry named X whose value is "1",
        // with X unset: the result is true only if the preference keyed by the POI's name is
        // switched off. If no entry matches, the rental POI is filtered.
        if (poi.getPOIType().getId() == RENTAL_ID) {
            List<EDI> booleanEdis = getBooleanTypes(poi);
            for (EDI edi : booleanEdis) {
                boolean carOrMotoActive = getBoolean(edi.getEDIName(), true);
                // Only the first value is read, so an entry with an empty values list throws here.
                boolean isCarOrMoto = edi.getValues().get(0).equals("1");
                if (carOrMotoActive && isCarOrMoto) {
                    return !getBoolean(poi.getName(), true);
                }
            }
            return true;
        }

        return false;
    }
}
