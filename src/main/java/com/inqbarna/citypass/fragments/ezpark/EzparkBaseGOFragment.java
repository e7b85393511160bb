/*
 * Lets the user search a list of places, pick one, and return it to the hosting activity. A
 * subclass hands its data to setPlaces, which wraps it in a filtering adapter and binds that
 * adapter to the list on the UI thread. Each edit to the search field refilters the list by the
 * typed text and the activity's current city id. A subclass's item click calls setAddress, which
 * swaps the search field for a result panel and enables the go button, and tapping that panel
 * returns to searching. onCreateView must run before setPlaces, setAddress or
 * setOnItemClickListener, because they use the views it looks up.
 */
package com.inqbarna.citypass.fragments.ezpark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.ezpark.EzparkGOActivity;
import com.inqbarna.citypass.controllers.ModelController;
import com.inqbarna.citypass.model.CPPOI;
import com.inqbarna.citypass.model.CPStreet;
import com.inqbarna.citypass.model.Place;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EzparkBaseGOFragment extends Fragment{
	/**
	 * Read only in onActivityCreated, to hide the progress bar when a non-empty list was set
	 * before that point.
	 */
	private List<? extends Place> places;
	private View result;
	private MyPlaceAdapter myAdapter;
	private EditText tv;
	/**
	 * Set by setAddress and returned by the go button; it stays null until an item is chosen.
	 */
	private Place place;
	private TextView address;	
	private TextView city;
	private ImageView goButton;
	
	public EzparkBaseGOFragment() {
		super();
	}
	
	/**
	 * The unchecked cast lets the list fit ArrayAdapter<Place>. The list view is bound on the UI
	 * thread, and the text already typed is applied at once, so the list matches the search field
	 * as soon as the data arrives.
	 */
	@SuppressWarnings("unchecked")
	public void setPlaces(List<? extends Place> places) {
		this.places = places;
		this.myAdapter = new MyPlaceAdapter(getActivity(), (List<Place>) places);
		getActivity().runOnUiThread( new Runnable() {
			@Override
			public void run() {
				ListView list = (ListView) EzparkBaseGOFragment.this.getView().
						findViewById(R.id.listView);
				list.setAdapter(myAdapter);
				myAdapter.filter(tv.
						getText().toString(), ((EzparkGOActivity)EzparkBaseGOFragment.this.
								getActivity()).getCityId());
			}
		});
	}
	
	
	/**
	 * Every text change refilters with the activity's city id. Only the IME "done" action is
	 * consumed, to hide the keyboard; any other action returns false so its default handling still
	 * runs.
	 */
	private void initEditText(View v) {
		tv = (EditText)v.findViewById(R.id.address_et);
		tv.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Before setPlaces creates the adapter, filter ignores the call.
				EzparkBaseGOFragment.this.filter(s, ((EzparkGOActivity)EzparkBaseGOFragment.this.
						getActivity()).getCityId()); 
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		tv.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if ( actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyboard();
					handled = true;
				}
				return handled;
			}
		});
	}
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ezpark_select_destination_fragment, container, false);
		city = (TextView)v.findViewById(R.id.city_txt);
		address = (TextView)v.findViewById(R.id.address);
		initEditText(v);
		
		result = v.findViewById(R.id.result);
		// Tapping the chosen result goes back to searching and disables the go button again; alpha
		// 128 is about half of the opaque value 255.
		result.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tv.setVisibility(View.VISIBLE);
				result.setVisibility(View.GONE);
				goButton.setEnabled(false);
				goButton.setAlpha(128);
			}
		});		
		
		goButton = (ImageView)v.findViewById(R.id.go_button);
		// The button stays dimmed and disabled until setAddress runs, so place is set whenever it
		// can be clicked.
		goButton.setAlpha(128);
		goButton.setEnabled(false);
		goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// The choice goes back to the caller under the key "Place" with RESULT_OK.
				i.putExtra("Place", place);
				getActivity().setResult(Activity.RESULT_OK,i);
				getActivity().finish();
			}
		});
		
		return v;
	}
	
	
	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
	    }
	
	
	/**
	 * NFD splits an accented letter into its base letter plus a combining mark, and the regex then
	 * deletes the mark, so "é" becomes "e".
	 */
	public String removeDiacriticalMarks(String string) {
		return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
	
	/**
	 * Does nothing until setPlaces has created the adapter.
	 */
	public void filter(CharSequence s, int cityId) {
		if(myAdapter!=null){
			myAdapter.filter(s, cityId);
		}
	}
	
	
	/**
	 * The views are updated before the city lookup. If the lookup throws MyException, the app goes
	 * back to MainMenuActivity and clears the activities above it.
	 */
	public void setAddress(Place place) {
		this.place=place;
		goButton.setAlpha(255);
		goButton.setEnabled(true);
		address.setText(place.getDestinationText());	
		result.setVisibility(View.VISIBLE);
		tv.setVisibility(View.GONE);
		try {
			city.setText(ModelController.getInstance().getCityById(place.getCityId()).getCityName());
		} catch (ModelController.MyException e) {
			Intent intent = new Intent(getActivity(), MainMenuActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			e.printStackTrace();
		}
	}
	
	/**
	 * original keeps the full list; the adapter's own copy is what is shown, and filter rebuilds
	 * it.
	 */
	private class MyPlaceAdapter extends ArrayAdapter<Place> {
		private List<Place> original;

		public MyPlaceAdapter(Context context,
				List<Place> objects) {
			super(context, R.layout.list_item, new ArrayList<Place>(objects));
			original = new ArrayList<Place>(objects);
		}
		
		public void filter(CharSequence s, int cityId) {
			String sPattern = s.toString();
			// Accents are stripped, what is neither letter nor digit is escaped so that "(" is
			// searched as typed, then each lowercase vowel becomes a class of accented
			// variants. "leon" becomes "l[eèéëê][oöóòô]n", which matches "León".
			sPattern = removeDiacriticalMarks(sPattern);
			sPattern = sPattern.replaceAll("[^\\p{L}\\p{N}]", "\\\\$0");
			// The order of these replacements matters. No inserted class contains a vowel that a
			// later step replaces, so no class gets rewritten, and the brackets come after
			// escaping, so they stay regex syntax.
			sPattern = sPattern.replaceAll("a", "[aåáàäæâ]");
			sPattern = sPattern.replaceAll("e", "[eèéëê]");
			sPattern = sPattern.replaceAll("i", "[iîïìí]");
			sPattern = sPattern.replaceAll("o", "[oöóòô]");
			sPattern = sPattern.replaceAll("u", "[uüúùû]");
			
			Pattern pattern;
			// matches() must cover the whole string, so the ".*" on each side turns this into a
			// substring search. Empty input gives ".*.*", which matches every place.
			pattern = Pattern.compile(".*" + sPattern + ".*", Pattern.CASE_INSENSITIVE);
	        Matcher m;
	        // Only the shown copy is cleared; original is untouched.
	        clear();

	        for (Place place : original) {
	        	// The match runs against toString, the same text the list item shows.
	        	String c = place.toString();
	            m = pattern.matcher(c);
	            // A place passes when its text matches and either it is a CPPOI or CPStreet in the
	            // requested city, or cityId is -1. For example, with cityId 3 a POI in city 3
	            // passes and a street in city 5 does not. Any other Place subtype passes only with
	            // -1.
	            if( m.matches() && 
	            		(place instanceof CPPOI &&  
		            	((CPPOI) place).getCityId() == cityId || 
		            	place instanceof CPStreet  &&  
		            	((CPStreet) place).getCityId() == cityId ||
		            	cityId == -1 ) ) {
	            	add(place);
	            }
	        }
	        notifyDataSetChanged();
		}
	}

	/**
	 * Needs the view from onCreateView, because getView() is used here.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		((ListView)getView().findViewById(R.id.listView)).setOnItemClickListener(listener);
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		// When places were already set, for example from a cache, the progress bar is hidden here;
		// otherwise the subclass hides it once data arrives.
		if(places!=null && places.size()>0) getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
	}

	public void setList() {
		myAdapter.notifyDataSetChanged();
	}
}
