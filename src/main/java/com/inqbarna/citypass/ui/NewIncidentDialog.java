/*
 * Lists incident categories. Tapping a row opens a NewIncidentTypeDialog for the id of the
 * category at that index, wired to the fragment as its close listener. photoAdded forwards a photo
 * to the type dialog opened most recently.
 */
package com.inqbarna.citypass.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.adapters.IncidentsAdapter;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.interfaces.OnDialogCloseListener;

public class NewIncidentDialog extends Dialog{
	protected Drawable mBackground=null;
	/**
	 * Null until a row is tapped, so photoAdded before any tap throws a NullPointerException.
	 */
	NewIncidentTypeDialog nit;
	
	public NewIncidentDialog(final Activity ac, final Fragment f) {
		super(ac, R.style.Animations_PopDownMenu_Left);
		setContentView(R.layout.pop_up_new_incident);
		this.initViews(ac, f);
		findViewById(R.id.cerrar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewIncidentDialog.this.dismiss();
			}
		});
	}
	
	private void initViews(final Activity ac, final Fragment f) {
		ListView lv = (ListView) findViewById(R.id.listview);
		IncidentsAdapter ia = new IncidentsAdapter(ac, true);
		lv.setAdapter(ia);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position is used as an index into getPublicCategories(), so row order must match
				// that list.
				nit = new NewIncidentTypeDialog(ac, ModelController.initInstance().getPublicCategories().get(position).getId(), f);
				// The fragment must implement OnDialogCloseListener, or this cast throws a
				// ClassCastException.
				nit.setCloseListener((OnDialogCloseListener) f);
				nit.show();
			}
		});
		
	}
	
	public void photoAdded(Uri photoUri) {
		nit.photoAdded(photoUri);
	}
}
