package com.inqbarna.citypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TabHost;

import com.inqbarna.citypass.activities.MainMenuActivity;
import com.inqbarna.citypass.activities.SplashActivity;
import com.inqbarna.datasource.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs the app from its launcher under Robolectric against the stand-in server, which starts once
 * for all tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.OneTabChange.class)
public abstract class AppDriver {

	/** As on a device, selecting the tab already shown tells no listener. */
	@Implements(TabHost.class)
	public static class OneTabChange extends ShadowTabHost {
		@Implementation
		@Override
		protected void setCurrentTab(int index) {
			if (index != getCurrentTab()) super.setCurrentTab(index);
		}
	}

	/** The centre of the stand-in's made-up city. */
	public static final double LAT = 41.39, LNG = 2.17;

	protected static StandInServer server;

	/** The controllers of the activities that build() started, which a test may pause and bring back. */
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = StandInServer.start();
		}
		System.setProperty(StandInServer.MANAGER_PROPERTY, server.url("/ProjectManager/JSON/1/GetProjectInfo"));
		// As on a device, a spinner tells its listener of a selection at layout, not at once.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/** Lets the requests still in flight answer, so that none reaches the next test's app. */
	@After
	public void settle() throws Exception {
		Field executor = DataSource.class.getDeclaredField("executor");
		executor.setAccessible(true);
		ThreadPoolExecutor pool = (ThreadPoolExecutor) executor.get(DataSource.getInstance());
		waitFor("the requests in flight", () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		controllers.clear();
	}

	/** Runs the main looper until the condition holds, for 15 s at most. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(0);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the activity that from starts, checks its class and runs it. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		final Intent[] started = new Intent[1];
		waitFor(type.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return build(type, started[0]).get();
	}

	/** Runs the activity that intent starts, with a controller that coveredBy can find. */
	public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.put(controller.get(), controller);
		return controller;
	}

	/**
	 * As a phone does while another app's screen (Settings, a web page) covers the activity:
	 * pauses and stops it, lets there happen, then brings it back, with the cancelled result of
	 * forResult, the screen's intent when it was started for a result (else null).
	 */
	public static void coveredBy(Activity activity, Intent forResult, Runnable there) {
		ActivityController<?> controller = controllers.get(activity);
		controller.pause().stop();
		there.run();
		controller.restart();
		if (forResult != null) {
			shadowOf(activity).receiveResult(forResult, Activity.RESULT_CANCELED, null);
		}
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app at its launcher and follows it to the main menu. */
	public static MainMenuActivity startApp() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_DELAY));
		return next(splash, MainMenuActivity.class);
	}

	/** Starts the app and waits until the main menu's buttons are enabled by the configuration. */
	public static MainMenuActivity startAppConfigured() {
		MainMenuActivity menu = startApp();
		waitFor("configuration", () -> menu.findViewById(R.id.ezParkButton).isEnabled());
		return menu;
	}

	public static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Turns the device's location off. */
	public static void locationOff() {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	/** With location on, no fix comes in the 20 s that a location waits, and there is no last one to fall back on. */
	public static void noFixInTime() throws InterruptedException {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
		Thread.sleep(21000);
	}

	/** Answers the location-off prompt that activity shows: Settings, location turned on there, and back. */
	public static void locationOnFromThePrompt(Activity activity, AlertDialog prompt) {
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the settings", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
		coveredBy(activity, settings, () -> shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true));
	}

	/** Gives the device a GPS fix. */
	public static void fix(double lat, double lng) {
		LocationManager lm = locationManager();
		assertNotNull(lm);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(location);
	}
}
