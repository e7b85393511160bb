/*
 * Lists the ezmove preference options; each constant holds a fixed lowercase string key set
 * through its constructor.
 */
package com.inqbarna.citypass.model;

/**
 * All needed stuff to manipulate ezmovePreferences
 */
public enum EzMovePrefs {
    trafficInformation("traffic_information"),
    ligneAzur("ligne_dazur"),
    taxi("taxi"),
    autoBleu("auto_bleu"),
    veloBleu("velo_bleu"),
    rentalCar("car_rental"),
    motorcycleRental("motorcycle_rental");

    public String key;

    EzMovePrefs(String key) {
        this.key = key;
    }
}
