package com.inqbarna.citypass;

/**
 * Contains a class that holds user defined new permissions
 */
public final class Manifest {
    
    /**
     * Holds the permission used to support Google Maps Android V2
     */
    public static final class permission {
        /**
         * This permission is required to use Google Maps Android API V2. A
         * protected custom permission should be created and assigned to this
         * constant.
         */
        public static final String MAPS_RECEIVE = "com.inqbarna.citypass.permission.MAPS_RECEIVE";
    }
}
