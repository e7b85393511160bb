package com.inqbarna.citypass.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.model.FeeDetail;

import java.util.List;

/**
 * Adapter for the duration spinners of the pay by phone screens: one row per FeeDetail, showing
 * its description.
 */
public class DurationAdapter extends ArrayAdapter<FeeDetail> {

	private int layout;

	/**
	 * layout must hold a TextView with id telf (list_item).
	 */
	public DurationAdapter(Context context, int layout, List<FeeDetail> objects) {
		super(context, layout, objects);
		this.layout = layout;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent);
	}

	private View getCustomView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		((TextView) row.findViewById(R.id.telf)).setText(getItem(position).getDesc());
		return row;
	}
}
