package com.inqbarna.citypass.fragments.ezmove;

/**
 * Rental vehicles map (POI type from the host intent's "POITypeId" extra, 7 for rentals): the taxi
 * map, whose pins leave out the rental POIs that the rental settings (RentalCarSettingsActivity)
 * filter out (EzMoveMapFragment asks ModelController.isFilteredPOI); the host's reload calls
 * refresh.
 */
public class EzMoveRentalMapFragment extends EzMoveTaxiMapFragment {
}
