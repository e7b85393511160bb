package com.inqbarna.citypass.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.inqbarna.citypass.R;
import com.inqbarna.citypass.controllers.ModelController;

/**
 * Launcher screen, also opened by the parking alarm notification. It creates the ModelController
 * and, after SPLASH_DELAY, continues to MainMenuActivity, which fetches the configuration.
 */
public class SplashActivity extends Activity {

	/**
	 * How long the splash stays on screen, in milliseconds.
	 */
	public static final long SPLASH_DELAY = 1000;

	private Handler handler = new Handler();

	private Runnable goToMainMenu = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(SplashActivity.this, MainMenuActivity.class);
			startActivity(intent);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		ModelController.initInstance();

		handler.postDelayed(goToMainMenu, SPLASH_DELAY);
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash with back must not open the main menu afterwards.
		handler.removeCallbacks(goToMainMenu);
		super.onDestroy();
	}
}
