/*
 * Opens the address from the "photo_url" extra in the layout's WebView, with no action bar setup.
 */
package com.inqbarna.citypass.activities.ezpark;

import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.inqbarna.citypass.R;

public class EzparkShowPhotoActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.show_photo);
		
		WebView webView = (WebView)findViewById(R.id.wv);
		
		String url = this.getIntent().getStringExtra("photo_url");
		
		// The extra is passed to loadUrl as is, so the caller must supply a loadable address.
		webView.loadUrl(url);
		
	}	
}
