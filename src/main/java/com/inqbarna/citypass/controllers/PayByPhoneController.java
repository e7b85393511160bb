/*
 * Singleton reading pay-by-phone settings from shared preferences: user id, activation, three
 * alert flags, a saved alarms string and comma-separated car plates. Unset values fall back to
 * false or the empty string.
 */
package com.inqbarna.citypass.controllers;

public class PayByPhoneController extends SharedPreferencesController {

    private static PayByPhoneController instance = null;

    public static synchronized PayByPhoneController getInstance() {
        if(instance == null) {
            instance = new PayByPhoneController();
        }

        return instance;
    }

    private PayByPhoneController() {
        // Exists only to defeat instantiation.
    }

    public String getUserId() {
        // Removes every non-digit, so "AB-12 34" becomes "1234". An unset id gives "".
        return getString("user_id", "").replaceAll("[^0-9]","");
    }

    public boolean isActive() {
        return getBoolean("active", false);
    }

    public boolean alert5() { return getBoolean("alert_5", false); }

    public boolean alert10() { return getBoolean("alert_10", false); }

    public boolean alert15() { return getBoolean("alert_15", false); }

    public void setAlarms(String alarms) {
        putInSharedPreferences("alarms", alarms);
    }

    public String getAlarms() {
        return getString("alarms", "");
    }

    public String[] getCarPlates() {
        String string = getString("car_plate", "");
        // "A,B" gives [A, B] and trailing empty parts are dropped. An unset value gives a
        // one-element array holding "".
        return string.split(",");
    }

    public String getStringCarPlates() {
        return getString("car_plate", "");
    }
}
