/*
 * An empty fragment type that adds no view or behaviour of its own.
 */
package com.inqbarna.citypass.fragments.ezpark;

import com.actionbarsherlock.app.SherlockFragment;

public class EzParkViewInfoFragment extends SherlockFragment {

	public EzParkViewInfoFragment() {}
}
