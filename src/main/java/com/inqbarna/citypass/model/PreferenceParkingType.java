/*
 * Keeps an ordered list of parking types, each paired with a selected flag. Every type starts
 * selected, lookups compare by identity, and the order can be rearranged by moving one entry.
 */
package com.inqbarna.citypass.model;

import java.util.ArrayList;
import java.util.List;

class PreferenceParkingType {
	private class Selection {
		final CPParkingType parkingType;
		boolean selected;

		Selection(CPParkingType parkingType, boolean selected) {
			this.parkingType = parkingType;
			this.selected = selected;
		}
	}

	private List<Selection> parkingTypes;

	PreferenceParkingType(List<CPParkingType> parkingsTypes) {
		parkingTypes = new ArrayList<>();

		for (CPParkingType pType : parkingsTypes) {
			parkingTypes.add(
					new Selection(pType, true));
		}
	}

	boolean isSelected(CPParkingType parkingType) {
		// Matching uses ==, so an equal but distinct instance counts as absent and yields false.
		for (Selection pair : parkingTypes)
			if (pair.parkingType == parkingType)
				return pair.selected;
		return false;
	}

	void setSelected(CPParkingType parkingType, boolean selected) {
		for (Selection pair : parkingTypes)
			if (pair.parkingType == parkingType)
				pair.selected = selected;
	}

	public void chageSelectedOrder(int from, int to) {
		// Removes first, then inserts into the shortened list, so with [A,B,C], from 0 to 2 gives
		// [B,C,A]; an index out of range throws.
		parkingTypes.add(to, parkingTypes.remove(from));
	}

	public List<CPParkingType> getListPreferenceParkingType() {
		List<CPParkingType> list = new ArrayList<>();
		for (Selection selection : parkingTypes)
			list.add(selection.parkingType);
		return list;
	}
}
