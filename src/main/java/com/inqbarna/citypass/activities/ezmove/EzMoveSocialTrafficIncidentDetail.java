/*
 * Shows one traffic incident that arrives as a serialized extra in the launching Intent. It fills
 * an icon, a title built from the category name and optional subcategory name, the distance, the
 * address and a relative time, then appends a comment view, a photo view, or both. All category
 * lookups go through the shared ModelController singleton. If the controller throws its
 * MyException, the activity starts the main menu with clear-top instead of finishing the screen.
 */
package com.inqbarna.citypass.activities.ezmove;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.Incident;
import com.inqbarna.citypass.model.SubCategory;
import com.squareup.picasso.Picasso;

public class EzMoveSocialTrafficIncidentDetail extends SherlockFragmentActivity {

	
	private ModelController modelController;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_traffic_incident_detail);
		try {
			modelController = ModelController.getInstance();
			// The caller must put an Incident under the key "incident"; the cast assumes that
			// type.
			Incident incident = (Incident) getIntent().getSerializableExtra("incident");
			
			ImageView iconView = (ImageView) findViewById(R.id.icon);
			
			String url;
			
			// The icon URL comes from the subcategory only when the incident has a subcategory id
			// and the controller finds it. Otherwise the category's URL is used.
			if (incident.getSubCategoryId()!= null && ModelController.getInstance().getSubCategoryById(incident.getCategoryId(),incident.getSubCategoryId()) != null) {
				
				url = ModelController.getInstance().getSubCategoryById(incident.getCategoryId(),incident.getSubCategoryId()).getURL();
				
			} else {
				url = ModelController.getInstance().getCategoryById(incident.getCategoryId()).getURL();
			}
			
			// Picasso shows the generic incident drawable until the remote icon loads.
			Picasso.with(this).load(url).placeholder(R.drawable.indicent_generic).into(iconView);
			
			SubCategory subCat = modelController.getSubCategoryById(incident.getCategoryId(), incident.getSubCategoryId());
			
			// For a category named Accident with a subcategory named Crash, the title reads
			// "Accident(Crash)", with no space before the bracket.
			if (subCat != null) {
				((TextView) findViewById(R.id.title)).setText(modelController.getCategoryById(incident.getCategoryId()).getName() + "(" + subCat.getName() + ")");
				
			} else{
				((TextView) findViewById(R.id.title)).setText(modelController.getCategoryById(incident.getCategoryId()).getName());
			}
			
			((TextView) findViewById(R.id.km)).setText(incident.getDistance());
			((TextView) findViewById(R.id.address)).setText(incident.getAddress());
						
			((TextView) findViewById(R.id.time_left)).setText(DateUtils.getRelativeTimeSpanString(incident.getTimeStamp(), System.currentTimeMillis(), 0));
			
			// Runs after the fixed fields are filled, so the optional views are appended below
			// what the layout already holds.
			inflatePhotoOrComment(incident);
			
			ActionBar actionBar = getSupportActionBar();
			
			actionBar.setTitle(getResources().getString(R.string.incident));
			
			actionBar.setIcon(R.drawable.logo2);
		
		} catch (ModelController.MyException e) {
			
			//We jump to the MainMenu Activity
			Intent intent = new Intent(this.getApplicationContext(), MainMenuActivity.class);
			// With clear-top, an existing MainMenuActivity in the task is brought forward and the
			// activities above it are closed.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(intent);
			
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds zero, one or two children to the root layout. The comment view is added before the
	 * photo view, so it comes first in child order.
	 */
	private void inflatePhotoOrComment(Incident incident) {
		LinearLayout rootLayout = ((LinearLayout) findViewById(R.id.root));
		
		// An empty comment string adds no comment view.
		if (incident.getComment().length() > 0) {
			
			// Inflating with a null parent means the layout root's own layout parameters are not
			// applied when addView attaches it.
			View commentView = getLayoutInflater().inflate(R.layout.social_traffic_comment, null);
			
			((TextView) commentView.findViewById(R.id.comment)).setText(incident.getComment());
			
			rootLayout.addView(commentView);
		}
		
		// The photo view is added only for a non-null file name, which Picasso then loads directly
		// as the image location.
		if (incident.getFileName() != null) {
			
			View photoView = getLayoutInflater().inflate(R.layout.social_traffic_photo, null);
			
			ImageView photo = (ImageView) photoView.findViewById(R.id.image);			
			
			Picasso.with(this).load(incident.getFileName()).placeholder(R.drawable.indicent_generic).into(photo);
			
			rootLayout.addView(photoView);
		}
	}
	
}
