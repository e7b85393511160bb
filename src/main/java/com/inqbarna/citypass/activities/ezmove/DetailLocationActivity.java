/*
 * Shows one CPPOI from the intent: its name, its extra info entries as cards and a logo image,
 * falling back to the image of the POI's type. returnLocationForPaintRoute chains two dialogs and
 * returns the POI location with the chosen mode and option as this activity's result.
 */
package com.inqbarna.citypass.activities.ezmove;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.CPPOI;
import com.inqbarna.citypass.model.EDI;
import com.inqbarna.citypass.model.EDILogo;
import com.inqbarna.citypass.model.POIType;
import com.inqbarna.citypass.ui.ButtonDialog;
import com.inqbarna.citypass.ui.ButtonDialogOpt;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DetailLocationActivity extends SherlockActivity{

	public static final int PAINT_ROUTE = 111;
	
	private CPPOI poi;
	private ModelController modelController;
	private POIType pt;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.poi_detail_info);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("");
		actionBar.setIcon(R.drawable.logo2);
		

		// The caller must put a serializable CPPOI under the "POI" extra; without it poi is null
		// and the next line throws.
		poi = (CPPOI) getIntent().getSerializableExtra("POI");

		TextView tv = (TextView) findViewById(R.id.name);
		tv.setText(poi.getName());
		
		
		// If the type list is not ready, ModelController throws MyException; the activity then
		// sends the user back to MainMenuActivity, clearing the activities above it, and returns
		// before painting.
		try {
			this.modelController = ModelController.getInstance();
			pt = modelController.getPOITypeById(poi.getType());
		} catch (ModelController.MyException e) {
			//TODO: la lista de tipos no esta inicializada
			Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			e.printStackTrace();
			return;
		}	
		paintInfo(poi.getExtraInfo());
	}

	/**
	 * Non-logo entries paint their own card into info_layout. An EDILogo whose description
	 * contains "Logo" loads its first value into the logo view; other EDILogo entries are dropped.
	 * When no such logo is found the POI type's image URL is used instead, and a null list paints
	 * nothing, not even that fallback.
	 */
	private void paintInfo(List<EDI> info) {
		boolean image = false;
		if (info != null){
			LinearLayout ll = (LinearLayout) findViewById(R.id.info_layout);
	        for (EDI edi : info){
	        	if (!(edi instanceof EDILogo))
	        		edi.paintAndInitCard(this,  ll);
	        	else if (((EDILogo)edi).getDescription().contains("Logo")){
	        		image = true;
	        		ImageView iv = (ImageView) findViewById(R.id.logo);
		        	Picasso.with(DetailLocationActivity.this)
		        		.load(edi.getValues().get(0))
		        		.placeholder(R.drawable.app_icon)
		        		.into(iv);
	        	}
	        }
			if (!image){
	        	ImageView iv = (ImageView) findViewById(R.id.logo);
	        	Picasso.with(DetailLocationActivity.this)
	        		.load(pt.getImageUrl())
	        		.placeholder(R.drawable.app_icon)
	        		.into(iv);
			}
		}
	}

	/**
	 * The mode from the first dialog is captured and joined with the option from the second;
	 * setResult and finish hand endPoint, mode and opt to the activity that started this one.
	 */
	public void returnLocationForPaintRoute() {
		ButtonDialog bd = new ButtonDialog(this);
		bd.setOnClickOkListener(new ButtonDialog.OnClickButtonListener(){

			@Override
			public void onClickOk(final String mode) {
				ButtonDialogOpt bdo = new ButtonDialogOpt(DetailLocationActivity.this);
				bdo.setOnClickOkListener(new ButtonDialogOpt.OnClickButtonListener(){
					@Override
					public void onClickOk(String opt) {
						Intent i = new Intent();
						i.putExtra("endPoint", poi.getLocation());
						i.putExtra("mode", mode);
						i.putExtra("opt", opt);

				        setResult(RESULT_OK, i);
				        finish();
						
					}
				});
				
				bdo.show();
				
			}	
			
		});                     
		bd.show();
	}
	
}
