package com.inqbarna.citypass.model;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.utils.Utils;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class EDIDescription extends EDI{

	private static final long serialVersionUID = 1L;

	public EDIDescription(JSONObject ediJson) {
		super(ediJson);
	}

	@Override
	public void paintAndInitCard(Activity ac, LinearLayout ll) {
		
		View vi = ac.getLayoutInflater().inflate(R.layout.list_info, null);
		
		
		LinearLayout ficha = (LinearLayout) vi.findViewById(R.id.ficha);
		TextView title = (TextView) vi.findViewById(R.id.title);
		
		
		title.setText(getName());
		
		for(String stelf : getValues()){
			
			// Every link value targets the same icon view, so several links share one ImageView;
			// the app icon shows as a placeholder until loading ends.
			if(stelf.contains("http://")){
				ImageView iv = (ImageView) vi.findViewById(R.id.icon);
				Picasso.with(ac).load(stelf).transform(Utils.getTransformation(ac.getResources().getDisplayMetrics().densityDpi)).placeholder(R.drawable.app_icon).into(iv);
				iv.setVisibility(View.VISIBLE);
			}else{
				View telf = ac.getLayoutInflater().inflate(R.layout.telfs, null);
				
				TextView writeText = (TextView) telf.findViewById(R.id.telf);
				writeText.setText(stelf);
				
				ficha.addView(telf);
			}
		}	
		
		//Pintar disruptions
		if(getDisruptions()!=null){
			
			// The header is added whenever the disruptions list exists, even if it is empty. Each
			// disruption's values then become one row apiece, in list order.
			View disruption_header = ac.getLayoutInflater().inflate(R.layout.telfs, null);
			TextView writeText = (TextView) disruption_header.findViewById(R.id.telf);
			writeText.setText(ac.getResources().getString(R.string.disruptions));

			ficha.addView(disruption_header);
			
			for(Disruption d : getDisruptions()){
				for(String s: d.getValues()){
					
					View text = ac.getLayoutInflater().inflate(R.layout.telfs, null);
					TextView disText = (TextView) text.findViewById(R.id.telf);
					disText.setText(s);
					
					ficha.addView(text);	
				}
			}
		}
		
		ll.addView(vi);
		
	}
}
