package com.inqbarna.citypass.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.adapters.SubcategoriesIncidentsAdapter;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.fragments.ezmove.EzMoveSocialMapTrafficFragment;
import com.inqbarna.citypass.interfaces.OnDialogCloseListener;
import com.inqbarna.citypass.interfaces.ReportIncident;
import com.inqbarna.citypass.model.SubCategory;
import com.squareup.picasso.Picasso;

/**
 * Second step of a new incident: the subcategory of the category chosen in NewIncidentDialog and
 * an optional photo. Reporting goes through the activity, which must implement ReportIncident.
 */
public class NewIncidentTypeDialog extends Dialog {

	private final Activity ac;
	private final int categoryId;
	private OnDialogCloseListener mCloseListener;
	private SubcategoriesIncidentsAdapter adapter;
	/**
	 * Stays null until a row is tapped, and the report button stays disabled until then.
	 */
	private SubCategory chosenSubCategory;
	/**
	 * Stays null when no photo was picked; the incident is then reported without one.
	 */
	private Uri photoUri;

	public NewIncidentTypeDialog(final Activity ac, int categoryId, final Fragment f) {
		super(ac, R.style.MyDialog);
		this.ac = ac;
		this.categoryId = categoryId;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pop_up_new_incident_type);
		this.initViews(f);
	}

	private void initViews(final Fragment f) {
		((TextView) findViewById(R.id.title)).setText(ModelController.initInstance().getCategoryById(categoryId).getName());

		ListView lv = (ListView) findViewById(R.id.listview);
		adapter = new SubcategoriesIncidentsAdapter(ac, categoryId);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chosenSubCategory = (SubCategory) adapter.getItem(position);
				// The adapter ticks the chosen row only when the rows are drawn again.
				adapter.setChosenSubCategory(chosenSubCategory.getId());
				adapter.notifyDataSetChanged();
				findViewById(R.id.report).setEnabled(true);
			}
		});

		findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picked image comes back to the fragment's onActivityResult, which hands it
				// to photoAdded through NewIncidentDialog.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				f.startActivityForResult(intent, EzMoveSocialMapTrafficFragment.TAKE_PHOTO);
			}
		});

		findViewById(R.id.report).setEnabled(false);
		findViewById(R.id.report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ReportIncident) ac).reportIncident(categoryId, chosenSubCategory.getId(), photoUri);
				NewIncidentTypeDialog.this.dismiss();
				// The listener closes the category dialog underneath.
				mCloseListener.onDialogClosed(chosenSubCategory.getName());
			}
		});

		findViewById(R.id.cerrar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewIncidentTypeDialog.this.dismiss();
			}
		});
	}

	public void setCloseListener(OnDialogCloseListener listener) {
		mCloseListener = listener;
	}

	/**
	 * Keeps the picked photo for the report and shows it in the dialog.
	 */
	public void photoAdded(Uri photoUri) {
		this.photoUri = photoUri;
		ImageView photo = (ImageView) findViewById(R.id.photo);
		photo.setVisibility(View.VISIBLE);
		Picasso.with(ac).load(photoUri).placeholder(R.drawable.take_photo).into(photo);
	}
}
